/*
 * Lays out the children of the root node by a LinLog energy model, or on a circle when there are
 * three or fewer children. For larger sets, the sibling edges become a weighted adjacency map.
 * That map is flattened into id-indexed arrays and handed with random start positions to a
 * Barnes-Hut minimizer. After minimizing, the same positions array is read back by id.
 */
package cgv.layout;

import cgv.datastructures.Edge;
import cgv.datastructures.Node;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.vecmath.Point2f;

public class LinLogLayout extends Layout {

	protected LinLogLayout(Node node, LayoutWorker lw) {
		super(node, lw);		
	}

	/**
	 * Ids run from 0 to size-1 in the map's key iteration order, and every array built below is
	 * indexed by them.
	 */
	private static Map<Node, Integer> makeIds(final Map<Node, Map<Node, Float>> graph) {
		final Map<Node, Integer> result = new HashMap<Node, Integer>();
		int cnt = 0;
		for (final Node node : graph.keySet()) {
			result.put(node, cnt);
			cnt++;
		}
		return result;
	}

	/**
	 * Each row holds x and y drawn uniformly from [-0.5, 0.5) and a third coordinate fixed at 0.
	 */
	private static float[][] makeInitialPositions(final Map<Node, Map<Node, Float>> graph) {
		final float[][] result = new float[graph.size()][3];
		for (int i = 0; i < result.length; i++) {			
			result[i][0] = (float) (Math.random() - .5);
			result[i][1] = (float) (Math.random() - .5);
			result[i][2] = 0;
		}
		return result;
	}

	/**
	 * Weights are filled in the inner map's values() order, which matches the keySet() order used
	 * in makeAttrIndexes, so slot cnt of both arrays describes the same edge.
	 */
	private static float[][] makeAttrWeights(final Map<Node, Map<Node, Float>> graph, final Map<Node, Integer> nodeToId) {
		final float[][] result = new float[graph.size()][];
		for (final Map.Entry<Node, Map<Node, Float>> sourceEntry : graph.entrySet()) {
			final int sourceId = nodeToId.get(sourceEntry.getKey());
			result[sourceId] = new float[sourceEntry.getValue().size()];
			int cnt = 0;
			for (final Float targetWeight : sourceEntry.getValue().values()) {
				result[sourceId][cnt] = targetWeight;
				cnt++;
			}
		}
		return result;
	}

	private static int[][] makeAttrIndexes(final Map<Node, Map<Node, Float>> graph, final Map<Node, Integer> nodeToId) {
		final int[][] result = new int[graph.size()][];
		for (final Map.Entry<Node, Map<Node, Float>> entry : graph.entrySet()) {
			final int sourceId = nodeToId.get(entry.getKey());
			result[sourceId] = new int[entry.getValue().size()];
			int cnt = 0;
			for (final Node target : graph.get(entry.getKey()).keySet()) {
				result[sourceId][cnt] = nodeToId.get(target);
				cnt++;
			}
		}
		return result;
	}
	
	/**
	 * Repulsion weight of a node is the sum of its sibling edge weights, so a node with no sibling
	 * edges gets 0.
	 */
	private static float[] makeRepuWeights(final Map<Node, Map<Node, Float>> graph, final Map<Node, Integer> nodeToId) {
		final float[] result = new float[graph.size()];
		for (final Map.Entry<Node, Map<Node, Float>> sourceEntry : graph.entrySet()) {
			final int sourceId = nodeToId.get(sourceEntry.getKey());
			result[sourceId] = 0;
			for (final Float weight : sourceEntry.getValue().values())
				result[sourceId] += weight;
		}
		return result;
	}

	/**
	 * Edges to nodes with a different parent are skipped, and a second edge to the same neighbour
	 * overwrites the first weight.
	 */
	private static Map<Node, Map<Node, Float>> nodeToGraph(Node n) {
		final Map<Node, Map<Node, Float>> result = new HashMap<Node, Map<Node, Float>>();
		for (Node c : n.getChildren()) {
			final Map<Node, Float> edges = new HashMap<Node, Float>();
			result.put(c, edges);
			for (Edge e : c.getEdges()) {
				Node edgeNode = e.getOpposite(c);
				if (c.getParent() != edgeNode.getParent()) continue;
				edges.put(edgeNode, e.getWeight());
			}
		}
		return result;
	}

	public Map<Node, Point2f> computeLayout() {
		
		HashMap<Node,Point2f> layout = new HashMap<Node, Point2f>(); 
		// The fixed seed makes the circle's starting angle the same on every run.
		Random rand = new Random(); rand.setSeed(0);
		
		if (layoutRootNode.getChildCount() > 3){		
			Map<Node,Map<Node,Float>> graph = nodeToGraph(layoutRootNode);			
			
			final Map<Node,Integer> nodeToId = makeIds(graph);

			final float[][] positions = makeInitialPositions(graph);

			final MinimizerBarnesHut minimizer = new MinimizerBarnesHut(
					//attrIndexes
					makeAttrIndexes(graph,nodeToId), 
					//attrWeights
					makeAttrWeights(graph,nodeToId), 
					//repuWeights
					makeRepuWeights(graph,nodeToId), 
					//theta
					1.0f, 
					//minimumAmplitude
					0.0f, 
					//baryCenterStrength 
					0.0f, 
					//positions
					positions);

			minimizer.minimizeEnergy(50,lw);
			// A cancelled worker yields null instead of a partial layout.
			if (lw != null && lw.isCancelled()) return null;

			for (final Map.Entry<Node, Integer> entry : nodeToId.entrySet()) {
				final float[] p = positions[entry.getValue()];
				layout.put(entry.getKey(), new Point2f(p[0], p[1]));
			}
			graph.clear();
			nodeToId.clear();			
		} else {
			// put them in a circle
			int numSubChild = 0;
			// Each child claims max(1, childCount) slots, e.g. child counts 0, 2, 1 give 1 + 2 + 1
			// = 4 slots.
			for (Node c : layoutRootNode.getChildren()){
				numSubChild += Math.max(1, c.getChildCount());
			}			
			
			float angle = rand.nextFloat();
			float angleStep = 0;
			for (Node c : layoutRootNode.getChildren()){
				// With 4 slots, those children get arcs of pi/2, pi and pi/2, and each is placed
				// on the unit circle at the middle of its arc.
				angleStep = (float) (((float)Math.max(1, c.getChildCount())/(float)numSubChild) * Math.PI * 2);
				layout.put(c, new Point2f((float)Math.cos(angle + angleStep / 2), (float)Math.sin(angle + angleStep / 2)));
				angle += angleStep;
			}
		}
		return layout;
	}
}
