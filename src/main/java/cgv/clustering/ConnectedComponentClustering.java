package cgv.clustering;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.threading.SwingWorkerEx;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Groups the children of a node into one ConnectedComponent node per connected component of the
 * graph among them.
 */
public class ConnectedComponentClustering extends Clustering {

	public ConnectedComponentClustering(ClusteredGraph cg, Node parent) {
		super(cg, parent);
	}

	public void cluster(SwingWorkerEx<?, ?> sw) {
		if (parent.getChildCount() == 0) {
			return;
		}
		LinkedHashMap<Integer, HashSet<Node>> components = ClusteredGraph.computeConnectedComponents(children(), sw);
		int done = 0;
		for (HashSet<Node> component : components.values()) {
			if (progress(sw, done++, components.size())) {
				return;
			}
			createCluster(parent, Node.NodeType.ConnectedComponent, "CC", component);
		}
	}
}
