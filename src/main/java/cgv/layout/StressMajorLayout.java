package cgv.layout;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;
import cgv.datastructures.Node;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.vecmath.Point2f;

/**
 * StressMajorLayout implements a layout based on stress majorization.
 * 
 * See: Gansner, Emden R., Yehuda Koren, and Stephen C. North.
 * "Graph drawing by stress majorization."
 * 
 * The initial layout is placed randomly.
 * 
 * Criticism:
 * This algorithm has high spatial complexity O(n^2),
 * therefore it is limited in terms of graph size.
 *
 */
public class StressMajorLayout extends Layout {
	/** The computed layout. */
	private HashMap<Node, Point2f> layout = null;

	/** The child nodes to be laid out. */
	private Node[] nodes = null;

	/** Computed layout positions. */
	private double[][] bigX = null;

	/** Temporary variable for computed layout positions. */
	private double[][] bigXTemp = null;

	/** The right-hand side vector for the global optimization. */
	private double[] rSide = null;

	/** The graph Laplacian matrix. */
	private float[][] laplacian = null;

	/** Edge distance matrix for the dissimilarities. */
	private float[][] distance = null;

	/** Stop threshold for the error of subsequent layouts. */
	private static final double EPSILON = 0.0001f;

	/** Max number of iterations. */
	private static final int MAX_ITERATIONS = 2000;

	/** Distance assigned to adjacent nodes and linked connected components. */
	private static final float DEFAULT_DISTANCE = 20;

	/** Init layout radially ( -- true, random -- false). */
	private static final boolean RADIAL_INIT_LAYOUT = false;

	/** Use localized optimization instead of global optimization. */
	private static final boolean LOCALIZED_OPTIMIZATION = true;

	/**
	 * @see {@link cgv.layout.Layout#Layout(Node layoutRootNode)}
	 * 
	 * @param layoutRootNode
	 *            -
	 * @param lw
	 *            -
	 */
	public StressMajorLayout(Node layoutRootNode, LayoutWorker lw) {
		super(layoutRootNode, lw);
	}

	/* --- Overridden methods from Layout --- */

	/* (non-Javadoc)
	 * @see cgv.layout.Layout#computeLayout()
	 */
	@Override
	public Map<Node, Point2f> computeLayout() {
		// Only direct children of layoutRootNode are positioned; their index in this array is
		// their row and column in every matrix below.
		nodes = layoutRootNode.getChildren().toArray(
				new Node[0]);

		// An empty cluster returns an empty map before any n-by-n matrix is allocated.
		if (nodes.length == 0) {
			layout = new HashMap<Node, Point2f>(1);
			return layout;
		}

		// Row 0 holds x and row 1 holds y, indexed like nodes.
		bigX = new double[2][nodes.length];
		// The two n-by-n float matrices make memory grow with n squared; 1000 children need about
		// 8 MB for them.
		laplacian = new float[nodes.length][nodes.length];
		distance = new float[nodes.length][nodes.length];
		// The order matters: direct distances first, then Floyd-Warshall closes them, and only
		// then can the Laplacian read the final distances.
		fillDistanceArray();
		floydWarshall();
		fillLaplacian();

		// random initial layout
		float FLShalf = FIXEDLAYOUTSIZE / 2;
		for (int i = 0; i < nodes.length; i++) {
			// Start positions are uniform in [-500, 500) on both axes, so each run gives a
			// different layout.
			bigX[0][i] = (Math.random() * FIXEDLAYOUTSIZE) - FLShalf;
			bigX[1][i] = (Math.random() * FIXEDLAYOUTSIZE) - FLShalf;
		}

		boolean converged = false;
		int iterations = 0;
		bigXTemp = new double[2][nodes.length];
		// The post-increment makes the first pass see iterations == 1, so the odd-iteration check
		// runs on the first pass and there are at most MAX_ITERATIONS passes.
		while (!converged && iterations++ < MAX_ITERATIONS) {
			// compute stress to compare to next iteration
			double oldStress = computeStress(bigX);
			// reset
			bigXTemp = new double[2][nodes.length];

			// This replaces bigX with bigXTemp, which is why bigXTemp is reallocated on every pass
			// above; reusing it would let bigX and bigXTemp share one array.
			localizedOptimization();
			// check for convergence after every odd iteration
			if ((iterations & 1) > 0) {
				// compute stress and check if we converged
				double newStress = computeStress(bigX);
				// Relative stress change; 1e-10 keeps the division finite when stress reaches 0.
				// Example: 100 to 99.995 gives 0.00005 < 0.0001, so the loop stops.
				converged = Math.abs(newStress - oldStress) / (newStress + 1e-10) < EPSILON;
				// update
				oldStress = newStress;
			}
		}

		// free resources
		laplacian = null;
		// The matrices are dropped once the positions are known, so computeStress and the
		// optimizers cannot run again until computeLayout rebuilds them.
		distance = null;
		bigXTemp = null;
		rSide = null;

		layout = new HashMap<Node, Point2f>(nodes.length);

		for (int i = 0; i < nodes.length; i++) {
			layout.put(nodes[i], new Point2f((float) bigX[0][i],
					(float) bigX[1][i]));
		}

		return layout;
	}

	/* --- Private specific methods to the Algorithm --- */

	/**
	 * Localized optimization computes two-dimensional coordinates: position_X
	 * and position_Y.
	 */
	private void localizedOptimization() {
		// New coordinates are written to bigXTemp and read only from bigX, so every node moves
		// based on the previous positions, and y is updated with the old x still in place.
		for (int dim = 0; dim < 2; dim++) {
			for (int i = 0; i < nodes.length; i++) {
				double degree = 0;
				double tmp = 0;
				for (int k = 0; k < nodes.length; k++) {
					if (i != k) {
						degree += getW(i, k);
						tmp += getW(i, k)
								* (bigX[dim][k] + distance[i][k]
										* (bigX[dim][i] - bigX[dim][k])
										/ getDistance(bigX, i, k));
					}
				}
				// With all weights equal to 1, degree is n - 1, so the new position is the mean
				// over all other nodes of their proposed positions. A node without others stays.
				bigXTemp[dim][i] = degree > 0 ? (tmp / degree) : bigX[dim][i];
			}
		}
		bigX = bigXTemp;
	}

	/**
	 * Global optimization computes the right-hand side b and then resolves the
	 * system of linear equations given by the Laplacian A: A * X = b.
	 */
	@SuppressWarnings("unused")
	private void globalOptimization() {
		for (int dim = 0; dim < 2; dim++) {
			for (int i = 0; i < nodes.length; i++) {
				double degree = 0.0; // sum of weights
				rSide[i] = 0.0;
				for (int j = 0; j < nodes.length; j++) {
					if (j != i) {
						double dist_ij = getDistance(bigX, i, j);
						if (dist_ij > 0) {
							// The weight is 1 / (current distance * graph distance); pairs that
							// currently coincide are skipped to avoid dividing by zero.
							double L_ij = -1.0
									/ (dist_ij * distance[i][j]);
							degree -= L_ij;
							rSide[i] += L_ij * bigX[dim][j];
						}
					}
				}
				rSide[i] += degree * bigX[dim][i];
			}
			// get new position
			conjugateGradient(laplacian, bigX[dim], rSide,
											  EPSILON, nodes.length, false);
		}
	}

	/**
	 * Conjugate gradient method that solves the system of linear
	 * equations A * x = b. The solution is written into x.
	 */
	private void conjugateGradient(float[][] matrix, double[] x, double[] b, double tolerance,
							int max_iterations, boolean ortho1) {
		
		double[] r = new double[matrix.length]; // residual
		double[] d = new double[matrix.length]; // search direction
		
		// temporary storage:
		double[] Ad      = new double[matrix.length];
		double[] Ax      = new double[matrix.length];
		double[] alphaD  = new double[matrix.length];
		
		// b is cloned so that orthog1 does not change the caller's array.
		double[] orth_b = b.clone();
        
        // if orthog1 is set, orthogonalize solution and vector b
        if(ortho1){
        	orthog1(orth_b);
        	orthog1(x);
        }
        
        rightMultWithVector(matrix, x, Ax);
        // r = b - A * x
        vectorsSubtraction(orth_b, Ax, r);
        // assign r to d (search direction)
        d = r.clone();
        // compute inner_product r*r
        double r_r = vectorsInnerProduct(r, r);
        
		// tolerance is compared with the squared residual norm r·r, not with its length.
		for (int i = 0; i < max_iterations && r_r > tolerance; i++) {
			// compute A*d
			rightMultWithVector(matrix, d, Ad);
			// compute alpha
			double d_Ad = vectorsInnerProduct(d, Ad);
			// Zero curvature along d would make alpha divide by zero, so the solve stops here.
			if (d_Ad == 0) {
				break;
			}
			
			double alpha = r_r / d_Ad;
			
			// d *alpha --> aD
			vectorsScalarMult(d, alpha, alphaD);
			
			// Every step vector alpha*d is written to standard output on each iteration.
			for ( int waldo = 0; waldo < alphaD.length; waldo++)
				System.out.print(alphaD[waldo] + ", ");
		
			System.out.println();
			
			// x + D --> X
			vectorsAddition(x, alphaD, x);
			if (i < max_iterations - 1) {
				// Every 50 iterations the residual is recomputed from x, which limits drift from
				// the cheaper recursive update.
				if (i % 50 == 0) {
					// r = b - A * x;
					
					rightMultWithVector(matrix, x, Ax);
					vectorsSubtraction(b, Ax, r);
					
				} else {
					// r -= alpha * A * d;
					
					// vector * scalar -> Ad
					vectorsScalarMult(Ad, alpha, Ad);
					// (r - Ad) --> r
					vectorsSubtraction(r, Ad, r);
				}
				// r_new * r_new
				double r_r_new = vectorsInnerProduct(r, r);
				if (r_r == 0) {
					try {
						throw new Exception("Abort: conjugateGradient");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// beta is the ratio of the new to the old squared residual norm.
				double beta = r_r_new / r_r;
				r_r = r_r_new;
				
				// direction d_new = r_new + beta*d_old;
				vectorsScalarMult(d, beta, d);
				vectorsAddition(r, d, d);
			}
		}
	}

	/**
	 * @param vec
	 * @param alpha
	 * @param result
	 */
	private void vectorsScalarMult(double[] vec, double alpha, double[] result) {
		for (int i = 0; i < vec.length; i++) {
			result[i] = vec[i] * alpha;
		}
	}

	/**
	 * @param vec
	 * @return
	 */
	@SuppressWarnings("unused")
	private double maxAbs(double[] vec) {
		// An empty vector returns negative infinity.
		double max = Double.NEGATIVE_INFINITY;
		
		
		for(int i = 0; i < vec.length; i++) {
			if(Math.abs(vec[i]) > max) {
				max = Math.abs(vec[i]);
			}
		}
		return max;
	}

	/**
	 * @param matrix
	 * @param vector
	 * @param result
	 */
	private void rightMultWithVector(float[][] matrix, double[] vector, double[] result) {
		// The matrix must be square. result must be a different array from vector, because entries
		// of result are written while vector is still being read.
		for (int i = 0; i < matrix.length; i++) {
			double res = 0;
			for (int k = 0; k < matrix.length; k++) {
				res += matrix[i][k] * vector[k];
			}
			result[i] = res;
		}
	}

	/**
	 * @param vec1
	 * @param vec2
	 * @param result
	 */
	private void vectorsAddition(double vec1[], double vec2[],
									   double[] result) {
		for (int i = 0; i < vec1.length; i++) {
			result[i] = vec1[i] + vec2[i];
		}
	}
	
	private void vectorsSubtraction(double vec1[], double vec2[],
			   double[] result) {
		for (int i = 0; i < vec1.length; i++) {
			result[i] = vec1[i] - vec2[i];
		}
	}

	/**
	 * @param vec1
	 * @param vec2
	 * @return
	 */
	private double vectorsInnerProduct(double[] vec1, double[] vec2) {
		double retVal = 0;
		for (int i = 0; i < vec1.length; i++) {
			retVal += vec1[i] * vec2[i];
		}
		return retVal;
	}

	/**
	 * @param vec
	 */
	private void orthog1(double[] vec){
		double sum = 0;
		for(int i = 0; i < vec.length; i++) {
			sum += vec[i];
		}
		// The mean is subtracted so the entries sum to zero; an empty vector divides by zero but
		// no element is changed.
		sum /= vec.length;
		for(int i = 0; i < vec.length; i++){
			vec[i] -= sum;
		}
	}
	
	/** Euclidean distance between the positions of nodes i and k. */
	private double getDistance(double[][] pos, int i, int k) {
		return Math.sqrt(((pos[0][i] - pos[0][k]) *
		                  (pos[0][i] - pos[0][k])) +
		                 ((pos[1][i] - pos[1][k]) *
     		              (pos[1][i] - pos[1][k])));
	}
	
	/**
	 * @param i
	 * @param j
	 * @return weight w_ij.
	 */
	private float getW(int i, int j) {
		// The product equals 1 for any finite nonzero distance, so all pairs carry the same
		// weight.
		return (1 / distance[i][j]) * distance[i][j];
	}

	/**
	 * Compute the layout stress value.
	 *
	 * @param xPos
	 * @return stress.
	 */
	private double computeStress(double[][] xPos) {
		double retVal = 0;
		double dist = 0;
		
		for (int i = 0; i < xPos[0].length - 1; i++) {
			for (int k = i + 1; k < xPos[0].length; k++) {
				dist = Math.sqrt(((xPos[0][i] - xPos[0][k]) *
						          (xPos[0][i] - xPos[0][k])) +
						         ((xPos[1][i] - xPos[1][k]) *
					              (xPos[1][i] - xPos[1][k])));
				// Each pair counts once because k > i. Example: nodes 30 apart whose graph
				// distance is 20 add (30 - 20)^2 * 1 = 100.
				dist -= distance[i][k];
				dist *= dist; // ^2
				// weighted by w_ij = -L_ij
				dist *= -laplacian[i][k];
				
				retVal += dist;
			}
		}

		return retVal;
	}

	/**
	 * Fill layout laplacian.
	 */
	private void fillLaplacian() {
		for (int i = 0; i < nodes.length; i++) {

			float diagEntry = 0.0f;
			for (int k = 0; k < nodes.length; k++) {
				if (i != k) {
					// Mij = -w_ij
					laplacian [i][k] = -getW (i, k);
					// Off-diagonal entries are negative, so negating their sum gives a positive
					// diagonal and every row sums to zero; with unit weights the diagonal is n -
					// 1.
					diagEntry += laplacian[i][k];
				}
			}
			// Mii = SUM -Mij for j <> i
			laplacian[i][i] = -diagEntry;
		}
	}

	/**
	 * Constructs the all-pairs edge distance matrix for use with layout
	 * algorithms. Firstly, distances between connected nodes are filled in,
	 * then the distances between connected components; all other distances
	 * are computed afterwards by floydWarshall().
	 */
	private void fillDistanceArray() {

		HashMap<Node, Integer> nodeToIndex = new HashMap<Node, Integer>(nodes.length);

		int counter = 0;
		for (int	i = 0; i < nodes.length; i++) {
			// for reverse find
			nodeToIndex.put(nodes[i], counter++);
		}
		
		// The diagonal keeps Java's default 0 and every other pair starts unreachable.
		for (int i = 0; i < distance.length; i++) {
			for (int k = 0; k < distance.length; k++) {
				if (i != k) {
					distance[i][k] = Float.POSITIVE_INFINITY;
				}
			}
		}
		
		
		Node oppNode = null;
		int nodeIndex = -1;
		int oppNodeIndex = -1;
		
		// 1.) Compute distances among adjacent nodes:

		for (int i = 0; i < nodes.length; i++) {
			for (Edge e : nodes[i].getEdges()) {
				oppNode = e.getOpposite(
						nodes[i]);
				// only edges within the same parent cluster
				if (nodes[i].getParent() == oppNode.getParent()) {
					// The opposite node has the same parent as a child of layoutRootNode, so it is
					// also in nodes and the lookup finds it.
					oppNodeIndex = nodeToIndex.get(oppNode);
					distance[i][oppNodeIndex] = DEFAULT_DISTANCE;
					distance[oppNodeIndex][i] = DEFAULT_DISTANCE;
				}
			}
		}

		// 2. ) Link consecutive connected components of the cluster.
		HashMap<Integer, HashSet<Node>> connectedComponents;
		connectedComponents = ClusteredGraph.computeConnectedComponents(
		                                   layoutRootNode.getChildren(), lw);
		int ccCount = 0;
		// Each component is linked to the component with the next key, chaining all of them so
		// that Floyd-Warshall leaves no pair at infinity. The keys must be consecutive integers,
		// and the count guard skips the last key visited.
		for (int cc : connectedComponents.keySet()) {
			if (ccCount < connectedComponents.size() - 1) {
				Node n = connectedComponents.get(cc).iterator().next();
				Node m = connectedComponents.get(cc + 1).iterator().next();
				nodeIndex = nodeToIndex.get(n);
				oppNodeIndex = nodeToIndex.get(m);

				distance[nodeIndex][oppNodeIndex] = DEFAULT_DISTANCE;
				distance[oppNodeIndex][nodeIndex] = DEFAULT_DISTANCE;
			}
			ccCount++;
		}
	}

	/** Floyd-Warshall method. */
	private void floydWarshall() {
		// build matrix for all-pairs edge-distance
		for (int k = 0; k < nodes.length; k++) {
			// k must be the outer loop; infinity plus a finite value stays infinity, so pairs that
			// cannot be reached are never lowered. The cost is O(n^3).
			for (int i = 0; i < nodes.length; i++) {
				for (int j = 0; j < nodes.length; j++) {
					// dist(i,j) = min(dist(i,j), dist(i,k) + dist(k,j))
					distance[i][j] = Math.min(distance[i][j], (distance[i][k]
							+ distance[k][j]));
				}
			}
		}
	}

}
