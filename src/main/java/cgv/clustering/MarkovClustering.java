package cgv.clustering;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.threading.SwingWorkerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Markov clustering (MCL) of the children of a node on the weighted graph among them: a random
 * walk matrix is expanded (squared), inflated (entries squared, columns normalised) and pruned
 * until it settles; the nodes that flow to one attractor form an MCLCluster node. While the node
 * still has more than MAX_CHILDREN children, the clusters are contracted: MCL runs again on the
 * graph among them and groups them into ContractionCluster nodes.
 */
public class MarkovClustering extends Clustering {
	static final int MAX_CHILDREN = 16;
	private static final int MAX_ITERATIONS = 100;
	private static final float PRUNE = 1e-4f;
	private static final float EPSILON = 1e-5f;

	public MarkovClustering(ClusteredGraph cg, Node parent) {
		super(cg, parent);
	}

	public void cluster(SwingWorkerEx<?, ?> sw) {
		if (parent.getChildCount() <= 3) {
			return;
		}
		Node.NodeType type = Node.NodeType.MCLCluster;
		String prefix = "MCL";
		do {
			List<List<Node>> clusters = markovClusters(sw);
			// no clusters if cancelled, all in one or each alone
			if (clusters == null || clusters.size() <= 1 || clusters.size() == parent.getChildCount()) {
				return;
			}
			for (List<Node> members : clusters) {
				if (members.size() > 1) {
					createCluster(parent, type, prefix, members);
				}
			}
			type = Node.NodeType.ContractionCluster;
			prefix = "CONTRACTION";
		} while (parent.getChildCount() > MAX_CHILDREN);
	}

	/** Runs MCL on the children of the parent and returns the groups found, or null if cancelled. */
	private List<List<Node>> markovClusters(SwingWorkerEx<?, ?> sw) {
		Map<Node, Map<Node, Float>> graph = siblingGraph();
		List<Node> nodes = children();
		int n = nodes.size();
		HashMap<Node, Integer> index = new HashMap<Node, Integer>();
		for (int i = 0; i < n; i++) {
			index.put(nodes.get(i), i);
		}
		// column j holds the probabilities of a step from node j; each node gets a loop as heavy as its heaviest edge
		List<Map<Integer, Float>> m = new ArrayList<Map<Integer, Float>>();
		for (int j = 0; j < n; j++) {
			Map<Integer, Float> column = new HashMap<Integer, Float>();
			float max = 1e-6f;
			for (Map.Entry<Node, Float> e : graph.get(nodes.get(j)).entrySet()) {
				column.put(index.get(e.getKey()), e.getValue());
				max = Math.max(max, e.getValue());
			}
			column.put(j, max);
			m.add(normalize(column));
		}
		for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
			if (progress(sw, iteration, MAX_ITERATIONS)) {
				return null;
			}
			float change = 0;
			List<Map<Integer, Float>> next = new ArrayList<Map<Integer, Float>>();
			for (int j = 0; j < n; j++) {
				// expansion: column j of m * m, then inflation and pruning
				Map<Integer, Float> column = new HashMap<Integer, Float>();
				for (Map.Entry<Integer, Float> kj : m.get(j).entrySet()) {
					for (Map.Entry<Integer, Float> ik : m.get(kj.getKey()).entrySet()) {
						Float v = column.get(ik.getKey());
						column.put(ik.getKey(), (v == null ? 0 : v) + ik.getValue() * kj.getValue());
					}
				}
				for (Map.Entry<Integer, Float> e : column.entrySet()) {
					e.setValue(e.getValue() * e.getValue());
				}
				normalize(column);
				for (Iterator<Float> it = column.values().iterator(); it.hasNext();) {
					if (it.next() < PRUNE) {
						it.remove();
					}
				}
				normalize(column);
				for (Map.Entry<Integer, Float> e : column.entrySet()) {
					Float old = m.get(j).get(e.getKey());
					change = Math.max(change, Math.abs(e.getValue() - (old == null ? 0 : old)));
				}
				for (Map.Entry<Integer, Float> e : m.get(j).entrySet()) {
					if (!column.containsKey(e.getKey())) {
						change = Math.max(change, e.getValue());
					}
				}
				next.add(column);
			}
			m = next;
			if (change < EPSILON) {
				break;
			}
		}
		// each node joins the attractor it flows to most; flows within PRUNE of each other tie, and the smallest index wins
		LinkedHashMap<Integer, List<Node>> clusters = new LinkedHashMap<Integer, List<Node>>();
		for (int j = 0; j < n; j++) {
			int attractor = j;
			float best = -1;
			for (Map.Entry<Integer, Float> e : m.get(j).entrySet()) {
				if (e.getValue() > best + PRUNE || (e.getValue() >= best - PRUNE && e.getKey() < attractor)) {
					best = e.getValue();
					attractor = e.getKey();
				}
			}
			if (!clusters.containsKey(attractor)) {
				clusters.put(attractor, new ArrayList<Node>());
			}
			clusters.get(attractor).add(nodes.get(j));
		}
		return new ArrayList<List<Node>>(clusters.values());
	}

	private static Map<Integer, Float> normalize(Map<Integer, Float> column) {
		float sum = 0;
		for (float v : column.values()) {
			sum += v;
		}
		if (sum > 0) {
			for (Map.Entry<Integer, Float> e : column.entrySet()) {
				e.setValue(e.getValue() / sum);
			}
		}
		return column;
	}
}
