package cgv.clustering;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.threading.SwingWorkerEx;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Caps the number of children of a node: while it has more than MAX_CHILDREN, its children, the
 * largest first, are put into Bucket nodes of up to MAX_CHILDREN each.
 */
public class BucketClustering extends Clustering {
	static final int MAX_CHILDREN = 16;

	public BucketClustering(ClusteredGraph cg, Node parent) {
		super(cg, parent);
	}

	public void cluster(SwingWorkerEx<?, ?> sw) {
		while (parent.getChildCount() > MAX_CHILDREN) {
			List<Node> nodes = children();
			final HashMap<Node, Integer> size = new HashMap<Node, Integer>();
			for (Node n : nodes) {
				size.put(n, n.getCurrentSize());
			}
			Collections.sort(nodes, new Comparator<Node>() {
				public int compare(Node a, Node b) {
					return size.get(b) - size.get(a);
				}
			});
			for (int from = 0; from < nodes.size(); from += MAX_CHILDREN) {
				if (progress(sw, from, nodes.size())) {
					return;
				}
				List<Node> bucket = nodes.subList(from, Math.min(nodes.size(), from + MAX_CHILDREN));
				if (bucket.size() > 1) {
					createCluster(parent, Node.NodeType.Bucket, "BUCKET", bucket);
				}
			}
		}
	}
}
