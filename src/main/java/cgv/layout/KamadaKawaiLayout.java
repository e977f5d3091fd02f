package cgv.layout;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;
import cgv.datastructures.Node;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.vecmath.Point2f;

/**
 * Kamada and Kawai's spring embedder. Graph-theoretic distances between all pairs of nodes
 * are used as ideal spring lengths, and the node with the largest energy gradient is moved
 * iteratively until the energy is locally minimized.
 */
public class KamadaKawaiLayout extends Layout {
	
	/**
	 * final layout
	 */
	private HashMap<Node, Point2f> layout = null;
	
	/**
	 * layout nodes
	 */
	private Node[] nodes = null;
	
	/**
	 * temporary maps nodes to indices to ease intial distance calculation
	 */
	private HashMap<Node,Integer> nodeToIndex = null;
	
	/**
	 * distance matrix d_ij from each node i to every other node j
	 */
	private float[][] distance = null;
	
	// largest finite shortest-path distance between any two nodes
	private float diameter = 0;
	
	// ideal length of an edge of distance 1
	private float L;
	
	private final static float K = 1.0f;
	/**
	 * Gradient size below which the Newton steps on one node stop. The outer loop does not use it:
	 * it ends only when no gradient is above 0 or after MAX_CYCLES.
	 */
	private final static float EPSILON = 0.1f;
	private final static int MAX_CYCLES = 2000;
	
	protected KamadaKawaiLayout(Node node, LayoutWorker lw) {
		super(node, lw);		
	}
	
	public Map<Node, Point2f> computeLayout() {
		// The order of this array fixes every index used in distance and nodeToIndex.
		nodes = layoutRootNode.getChildren().toArray(new Node[0]);
		layout = new HashMap<Node, Point2f>(nodes.length);
		distance = new float[nodes.length][nodes.length];
		nodeToIndex = new HashMap<Node,Integer>(nodes.length);

		for (int i = 0; i < nodes.length; i++) nodeToIndex.put(nodes[i], i);
		
		// compute the all-pairs shortest path distances
		fillDistanceArray();
		// Needs nodeToIndex and the edge entries written by fillDistanceArray. It also sets
		// diameter, which the next line divides by.
		floydWarshall();
		
		// Example: if the longest shortest path has 4 edges, L = 1000 / 4 = 250, so the graph's
		// extent maps onto the layout size.
		L = FIXEDLAYOUTSIZE / diameter;
		
		// initial placement of the nodes on a circle
		float FLShalf = (float) (FIXEDLAYOUTSIZE / 2.0);		
		// Nodes start evenly spaced on a circle of radius 500 around the origin. With 4 nodes,
		// arcStep is pi/2.
		double arcStep = 2.0 * Math.PI / nodes.length;
		double arc = 0.0;
		
		for (int i = 0; i < nodes.length; i++) {			
			layout.put(nodes[i], new Point2f((float) (Math.cos(arc) * FLShalf), (float) (Math.sin(arc) * FLShalf)));
			arc += arcStep;			
		}
				
		int index = findMaxDeltaMNodeIndex();
		double deltaM = 0;
		Point2f pm = null;
		double [] deltaXY = null;
		int cycles = 0;
								
		while (index >= 0 && cycles < MAX_CYCLES) {			
			cycles++;			
			deltaM = calcDeltaM(index);
			pm = layout.get(nodes[index]);		
			
			int i = 0;
					
			// At most 100 Newton steps on the same node before the most stressed node is picked
			// again.
			while (i++ < 100) {
				deltaXY = calcDeltaXY(index);
				pm.x += deltaXY[0];
				pm.y += deltaXY[1];
				deltaM = calcDeltaM(index);				
				if (deltaM < EPSILON) break;
			}
			
			if (lw != null) {
				// determine percentage of remaining cycles as progress 
				lw.setProgressEx(100 * (MAX_CYCLES - cycles) / MAX_CYCLES);
				if (lw.isCancelled()) break;

				HashMap<Node, Point2f> copy = new HashMap<Node, Point2f>();				
				// Points are cloned because pm is moved in place, so the published map must not
				// share objects with the running layout.
				for (Node n : layout.keySet()) copy.put(n, (Point2f)layout.get(n).clone());
				lw.publishIntermediateResults(copy);
				Thread.yield();
			}
			
			// find next vertex
			index = findMaxDeltaMNodeIndex();
		}				
		// release class variables to be used again.
		nodes = null;
		distance = null;
		nodeToIndex.clear();
		return layout;
	}	
	
	/**
	 * Returns the index of the largest gradient, or -1 when no gradient is above 0. NaN never
	 * compares greater, so a node with a NaN gradient is never chosen.
	 */
	private int findMaxDeltaMNodeIndex() {
		double maxDeltaM = 0;
		int index = -1;
		
		// find node m that is most stressed
		for (int i = 0; i < nodes.length; i++) {
			double deltaM = calcDeltaM(i);
			if (deltaM > maxDeltaM) {
				maxDeltaM = deltaM;
				index = i;
			}
		}				
		return index;
	}

	/**
	 * Calculates delta_m, the magnitude of the energy gradient at node m.
	 * 
	 * @param	m	the index of the node in the nodes array
	 * 
	 * @return the magnitude of the energy gradient at node m
	 */
	private double calcDeltaM(int m) {
		double dxm = 0;
		double dym = 0;
		Point2f pm = layout.get(nodes[m]);		
		for(int i = 0; i < nodes.length; i++) {			
			if (i == m) continue;
			Point2f pi = layout.get(nodes[i]);
			double xDiff = pm.x - pi.x;
			double yDiff = pm.y - pi.y;			
			// Ideal distance between m and i is L times their graph distance.
			double length = L * distance[m][i];
			double strength = K / (distance[m][i] * distance[m][i]);
			double square = Math.sqrt(xDiff * xDiff + yDiff * yDiff);				
			dxm += strength * (xDiff - length * xDiff / square);
			dym += strength * (yDiff - length * yDiff / square) ;
		}
		return Math.sqrt(dxm * dxm + dym * dym);
	}

	/**
	 * Calculates the movement of node m by solving the linear equations built from the
	 * first and second partial derivatives of the energy (Newton-Raphson step).
	 * 
	 * @param m	the index of the node in the nodes array
	 * @return the movement {dx, dy} of node m
	 */
	private double[] calcDeltaXY(int m) {
		double dEdX = 0;
		double dEdY = 0;
		double ddEdX2 = 0;
		double ddEdY2 = 0;
		double ddEdXdY = 0;
		Point2f pm = layout.get(nodes[m]);		
		for (int i = 0; i < nodes.length; i++) {			
			if (i == m) continue;
			Point2f pi = layout.get(nodes[i]);		
			double xDiff = pm.x - pi.x;			
			double yDiff = pm.y - pi.y;
			double xDiff2 = xDiff * xDiff;
			double yDiff2 = yDiff * yDiff;
			
			double length = L * distance[m][i];
			double strength = K / (distance[m][i] * distance[m][i]);
			double square = Math.sqrt(xDiff2 + yDiff2);			
			double square3 = square * square * square;				
			dEdX += strength * (xDiff - length * xDiff / square);
			dEdY += strength * (yDiff - length * yDiff / square);
			ddEdX2 += strength * (1 - length * yDiff2 / square3);
			ddEdY2 += strength * (1 - length * xDiff2 / square3);
			ddEdXdY += strength * length * xDiff * yDiff / square3;
		}
		// Solves the 2x2 Newton system [ddEdX2 ddEdXdY; ddEdXdY ddEdY2] * (dx, dy) = -(dEdX, dEdY)
		// by Cramer's rule.
		double denominator =  ddEdX2 * ddEdY2 - ddEdXdY * ddEdXdY;			
		double dx = (ddEdXdY * dEdY - ddEdY2 * dEdX) / denominator;
		double dy = (ddEdXdY * dEdX - ddEdX2 * dEdY) / denominator;
		return new double[] {dx, dy};		
	}

	private void fillDistanceArray() {
		for (int i = 0; i < distance.length; i++) {
			for (int k = 0; k < distance.length; k++) {
				// The diagonal keeps its default 0, and every other pair starts unreachable.
				if (i != k) distance[i][k] = Float.POSITIVE_INFINITY;
		    }
		}

		Node oppNode = null;
		int nodeIndex = -1;
		int oppNodeIndex = -1;
						
		for (int i = 0; i < nodes.length; i++) {
			for (Edge e : nodes[i].getEdges()) {
				oppNode = e.getOpposite(nodes[i]);				
				// consider only edges between siblings
				if (nodes[i].getParent() == oppNode.getParent()){
					oppNodeIndex = nodeToIndex.get(oppNode);
					distance[i][oppNodeIndex] = 1; 
					distance[oppNodeIndex][i] = 1;
				} 
			}			
		}
		
		HashMap<Integer,HashSet<Node>> connectedComponents = ClusteredGraph.computeConnectedComponents(layoutRootNode.getChildren(), lw);

		// link each connected component to the next one so that the graph becomes connected
		int ccCount = 0;
		// Keys are used as consecutive integers: each component is joined by one distance-1 pair
		// to the component keyed cc + 1. The counter stops before the last one.
		for (int cc : connectedComponents.keySet()) {
			if (ccCount < connectedComponents.size() - 1) {
				Node n = connectedComponents.get(cc).iterator().next();
				Node m = connectedComponents.get(cc + 1).iterator().next();
				nodeIndex = nodeToIndex.get(n);
				oppNodeIndex = nodeToIndex.get(m);
				distance[nodeIndex][oppNodeIndex] = 1;
				distance[oppNodeIndex][nodeIndex] = 1;
			}
			ccCount++;
		}
	}

	
	private void floydWarshall() {
		for (int k = 0; k < nodes.length; k++) {
			for (int i = 0; i < nodes.length; i++) {
				for (int j = 0; j < nodes.length; j++) {
					// find minimum
					distance[i][j] = Math.min(distance[i][j], distance[i][k] + distance[k][j]);					
					// keep track of what is the furthest distance
					diameter = Math.max(diameter, (Float.isInfinite(distance[i][j]) ? 0.0f : distance[i][j]));
				}
			}
		}
	}
}
