package cgv.clustering;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.threading.SwingWorkerEx;

public class QuadTreeClustering {
	private final ClusteredGraph cg;
	private final Node parent;

	public QuadTreeClustering(ClusteredGraph cg, Node parent) {
		this.cg = cg;
		this.parent = parent;
	}

	public void cluster(SwingWorkerEx<?, ?> sw) {
	}
}
