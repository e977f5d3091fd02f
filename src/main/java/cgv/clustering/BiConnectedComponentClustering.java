package cgv.clustering;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.threading.SwingWorkerEx;

public class BiConnectedComponentClustering {
	private final ClusteredGraph cg;
	private final Node parent;

	public BiConnectedComponentClustering(ClusteredGraph cg, Node parent) {
		this.cg = cg;
		this.parent = parent;
	}

	public int cluster(SwingWorkerEx<?, ?> sw) {
		return 1;
	}
}
