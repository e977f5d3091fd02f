package cgv.clustering;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;
import cgv.datastructures.Node;
import cgv.threading.SwingWorkerEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common part of the clusterings: each groups the children of one parent node into new cluster
 * nodes of its own node type.
 */
abstract class Clustering {
	protected final ClusteredGraph cg;
	protected final Node parent;

	Clustering(ClusteredGraph cg, Node parent) {
		this.cg = cg;
		this.parent = parent;
	}

	/**
	 * Creates a cluster node of the given type below the given node and moves the given nodes into
	 * it. The id is the prefix and a number, which keeps it unique and apart from the numbers of
	 * the graph's own nodes.
	 */
	protected Node createCluster(Node under, Node.NodeType type, String prefix, Collection<Node> members) {
		Node cluster = cg.createNode(type, prefix + "_" + cg.getNumberOfNodes());
		cluster.setParent(under);
		for (Node member : members) {
			member.setParent(cluster);
		}
		cluster.invalidateDepth();
		return cluster;
	}

	/**
	 * Returns the weighted graph among the current children of the parent: two children are
	 * joined if an edge joins two current leaves below them, with the summed weight of these
	 * edges.
	 */
	protected Map<Node, Map<Node, Float>> siblingGraph() {
		List<Node> children = parent.getChildren();
		HashMap<Node, Node> childOfLeaf = new HashMap<Node, Node>();
		for (Node child : children) {
			for (Node leaf : child.getCurrentLeafNodes()) {
				childOfLeaf.put(leaf, child);
			}
		}
		Map<Node, Map<Node, Float>> graph = new HashMap<Node, Map<Node, Float>>();
		for (Node child : children) {
			graph.put(child, new HashMap<Node, Float>());
		}
		for (Map.Entry<Node, Node> entry : childOfLeaf.entrySet()) {
			for (Edge e : entry.getKey().getEdgesToLeaves()) {
				Node other = childOfLeaf.get(e.getOpposite(entry.getKey()));
				if (other == null || other == entry.getValue()) {
					continue;
				}
				// each edge is seen from both of its ends, so each end adds it to its own side
				Map<Node, Float> neighbors = graph.get(entry.getValue());
				Float w = neighbors.get(other);
				neighbors.put(other, (w == null ? 0f : w) + Math.abs(e.getWeight()));
			}
		}
		return graph;
	}

	/** Reports progress (0..100) to the worker, if any, and tells whether it was cancelled. */
	protected static boolean progress(SwingWorkerEx<?, ?> sw, int done, int total) {
		if (sw == null) {
			return false;
		}
		sw.setProgressEx(Math.max(0, Math.min(100, total == 0 ? 100 : 100 * done / total)));
		return sw.isCancelled();
	}

	/** The children of the parent, copied, since moving nodes changes the parent's list. */
	protected List<Node> children() {
		return new ArrayList<Node>(parent.getChildren());
	}
}
