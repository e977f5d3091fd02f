package cgv.clustering;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;
import cgv.datastructures.Node;
import cgv.threading.SwingWorkerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Groups the children of a node into one BiConnectedComponent node per biconnected component of
 * the graph among them. A cut vertex stays in its first component; each other component it
 * belongs to gets a clone of it, joined to the same neighbours. Pendant children (one neighbour)
 * join the component of their neighbour.
 */
public class BiConnectedComponentClustering extends Clustering {

	public BiConnectedComponentClustering(ClusteredGraph cg, Node parent) {
		super(cg, parent);
	}

	/**
	 * @return the number of biconnected components; with one or none the children stay as they are
	 */
	public int cluster(SwingWorkerEx<?, ?> sw) {
		Map<Node, Map<Node, Float>> graph = siblingGraph();
		HashSet<Node> core = new LinkedHashSet<Node>(parent.getChildren());
		List<Node> pendants = new ArrayList<Node>();
		for (Node n : parent.getChildren()) {
			if (graph.get(n).size() == 1 && graph.get(graph.get(n).keySet().iterator().next()).size() > 1) {
				pendants.add(n);
				core.remove(n);
			}
		}
		List<LinkedHashSet<Node>> components = biconnectedComponents(graph, core);
		if (components.size() <= 1 || (sw != null && sw.isCancelled())) {
			return components.size();
		}

		// the first component of each node keeps the node itself
		HashMap<Node, Integer> home = new HashMap<Node, Integer>();
		for (int i = 0; i < components.size(); i++) {
			for (Node n : components.get(i)) {
				if (!home.containsKey(n)) {
					home.put(n, i);
				}
			}
		}
		for (Node p : pendants) {
			components.get(home.get(graph.get(p).keySet().iterator().next())).add(p);
		}
		for (int i = 0; i < components.size(); i++) {
			if (progress(sw, i, components.size())) {
				break;
			}
			List<Node> members = new ArrayList<Node>();
			for (Node n : components.get(i)) {
				members.add(home.containsKey(n) && home.get(n) != i ? cloneInto(n, i + 1, components.get(i)) : n);
			}
			createCluster(parent, Node.NodeType.BiConnectedComponent, "BCC", members);
		}
		return components.size();
	}

	/** A clone of the cut vertex v for component number cn, with v's edges into the component. */
	private Node cloneInto(Node v, int cn, HashSet<Node> component) {
		Node clone = cg.cloneNode(v, cn);
		for (int k = 0; k < v.getKeywordCount(); k++) {
			clone.addKeyword(v.getKeyword(k));
		}
		if (v.isCurrentLeaf()) {
			for (Edge e : new ArrayList<Edge>(v.getEdgesToLeaves())) {
				Node u = e.getOpposite(v);
				Node member = u;
				while (member != null && member.getParent() != parent) {
					member = member.getParent();
				}
				if (member != null && component.contains(member)) {
					cg.createEdge(clone, u, e.isDirected()).setWeight(e.getWeight());
				}
			}
		}
		return clone;
	}

	/** Biconnected components of the graph restricted to the given nodes (Hopcroft-Tarjan, without recursion). */
	private static List<LinkedHashSet<Node>> biconnectedComponents(Map<Node, Map<Node, Float>> graph, HashSet<Node> nodes) {
		List<LinkedHashSet<Node>> components = new ArrayList<LinkedHashSet<Node>>();
		HashMap<Node, Integer> disc = new HashMap<Node, Integer>(), low = new HashMap<Node, Integer>();
		Stack<Node[]> edges = new Stack<Node[]>();
		int time = 0;
		for (Node root : nodes) {
			if (disc.containsKey(root)) {
				continue;
			}
			disc.put(root, time);
			low.put(root, time++);
			Stack<Node> path = new Stack<Node>();
			Stack<Iterator<Node>> next = new Stack<Iterator<Node>>();
			path.push(root);
			next.push(graph.get(root).keySet().iterator());
			boolean isolated = true;
			while (!path.isEmpty()) {
				Node v = path.peek();
				Node up = path.size() > 1 ? path.get(path.size() - 2) : null;
				if (next.peek().hasNext()) {
					Node w = next.peek().next();
					if (!nodes.contains(w) || w == up) {
						continue;
					}
					isolated = false;
					if (!disc.containsKey(w)) {
						edges.push(new Node[] {v, w});
						disc.put(w, time);
						low.put(w, time++);
						path.push(w);
						next.push(graph.get(w).keySet().iterator());
					} else if (disc.get(w) < disc.get(v)) {
						edges.push(new Node[] {v, w});
						low.put(v, Math.min(low.get(v), disc.get(w)));
					}
				} else {
					path.pop();
					next.pop();
					if (up != null) {
						low.put(up, Math.min(low.get(up), low.get(v)));
						if (low.get(v) >= disc.get(up)) {
							LinkedHashSet<Node> component = new LinkedHashSet<Node>();
							Node[] e;
							do {
								e = edges.pop();
								component.add(e[0]);
								component.add(e[1]);
							} while (e[0] != up || e[1] != v);
							components.add(component);
						}
					}
				}
			}
			if (isolated) {
				LinkedHashSet<Node> single = new LinkedHashSet<Node>();
				single.add(root);
				components.add(single);
			}
		}
		return components;
	}
}
