package cgv.clustering;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.threading.SwingWorkerEx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Groups the tree-like fringe of the children of a node, the children with a PEEL value of 1 (see
 * ClusteredGraph.computePEEL), into one SubTree node per tree hanging off the rest.
 */
public class PeelOneClustering extends Clustering {

	public PeelOneClustering(ClusteredGraph cg, Node parent) {
		super(cg, parent);
	}

	public void cluster(SwingWorkerEx<?, ?> sw) {
		HashSet<Node> fringe = new HashSet<Node>();
		for (Node child : parent.getChildren()) {
			if (child.hasAttribute(Node.N_PEEL) && child.getFloatAttributeValue(Node.N_PEEL) <= 1f) {
				fringe.add(child);
			}
		}
		// a node made of fringe alone is a tree itself and stays as it is
		if (fringe.size() == parent.getChildCount()) {
			return;
		}
		Map<Node, Map<Node, Float>> graph = siblingGraph();
		int total = fringe.size();
		while (!fringe.isEmpty()) {
			if (progress(sw, total - fringe.size(), total)) {
				return;
			}
			List<Node> tree = new ArrayList<Node>();
			Stack<Node> stack = new Stack<Node>();
			Node start = fringe.iterator().next();
			fringe.remove(start);
			stack.push(start);
			while (!stack.isEmpty()) {
				Node n = stack.pop();
				tree.add(n);
				for (Node neighbor : graph.get(n).keySet()) {
					if (fringe.remove(neighbor)) {
						stack.push(neighbor);
					}
				}
			}
			// a single pendant node is as small as its cluster would be
			if (tree.size() > 1) {
				createCluster(parent, Node.NodeType.SubTree, "SUBTREE", tree);
			}
		}
	}
}
