package cgv.layout;

/**
 * Minimizes the LinLog energy of a weighted graph: each edge attracts its ends with its weight
 * times their distance, and each pair of nodes repulses with the product of their repulsion
 * weights times the logarithm of their distance. The repulsion is approximated by a Barnes-Hut
 * quadtree; theta is the largest ratio of cell size to distance for which a cell counts as one
 * point. Positions are moved in place, one node at a time.
 */
public class MinimizerBarnesHut {
	private final int[][] attrIndexes;
	private final float[][] attrWeights;
	private final float[] repuWeights;
	private final float theta;
	private final float minimumAmplitude;
	private final float baryCenterStrength;
	private final float[][] positions;
	private final int n;

	/**
	 * @param attrIndexes for each node the indexes of the nodes it is joined to
	 * @param attrWeights for each node the weights of these edges, in the same order
	 * @param repuWeights the repulsion weight of each node
	 * @param theta Barnes-Hut accuracy, smaller is more exact
	 * @param minimumAmplitude a node moves only if its step is longer than this
	 * @param baryCenterStrength strength of the pull of each node towards the barycenter
	 * @param positions the x and y coordinate of each node, changed in place
	 */
	public MinimizerBarnesHut(int[][] attrIndexes, float[][] attrWeights, float[] repuWeights, float theta,
			float minimumAmplitude, float baryCenterStrength, float[][] positions) {
		this.attrIndexes = attrIndexes;
		this.attrWeights = attrWeights;
		this.repuWeights = repuWeights;
		this.theta = theta;
		this.minimumAmplitude = minimumAmplitude;
		this.baryCenterStrength = baryCenterStrength;
		this.positions = positions;
		this.n = positions.length;
	}

	/**
	 * Runs the given number of iterations. Polls lw for cancellation and reports progress to
	 * it; lw may be null.
	 */
	public void minimizeEnergy(int nrIterations, LayoutWorker lw) {
		if (n == 0) return;
		float[] force = new float[2];
		for (int iter = 0; iter < nrIterations; iter++) {
			if (lw != null) {
				if (lw.isCancelled()) return;
				lw.setProgressEx(Math.min(100, 100 * iter / nrIterations));
			}
			float baryX = 0, baryY = 0, repuSum = 0;
			for (int i = 0; i < n; i++) {
				baryX += repuWeights[i] * positions[i][0];
				baryY += repuWeights[i] * positions[i][1];
				repuSum += repuWeights[i];
			}
			if (repuSum > 0) {
				baryX /= repuSum;
				baryY /= repuSum;
			}
			QuadTree tree = buildTree();
			for (int i = 0; i < n; i++) {
				float[] p = positions[i];
				force[0] = 0;
				force[1] = 0;
				// the curvature of the node's energy scales its step
				float curvature = 0;
				for (int k = 0; k < attrIndexes[i].length; k++) {
					float[] q = positions[attrIndexes[i][k]];
					float dx = q[0] - p[0], dy = q[1] - p[1];
					float dist = (float) Math.sqrt(dx * dx + dy * dy);
					if (dist == 0) continue;
					force[0] += attrWeights[i][k] * dx / dist;
					force[1] += attrWeights[i][k] * dy / dist;
					curvature += attrWeights[i][k] / dist;
				}
				if (repuWeights[i] > 0 && tree != null)
					curvature += tree.addRepulsion(i, p[0], p[1], repuWeights[i], force);
				if (baryCenterStrength > 0) {
					force[0] += baryCenterStrength * repuWeights[i] * (baryX - p[0]);
					force[1] += baryCenterStrength * repuWeights[i] * (baryY - p[1]);
					curvature += baryCenterStrength * repuWeights[i];
				}
				if (curvature <= 0) continue;
				float stepX = force[0] / curvature, stepY = force[1] / curvature;
				if (Float.isNaN(stepX) || Float.isNaN(stepY) || Float.isInfinite(stepX) || Float.isInfinite(stepY)) continue;
				if (Math.sqrt(stepX * stepX + stepY * stepY) <= minimumAmplitude) continue;
				p[0] += stepX;
				p[1] += stepY;
			}
		}
		if (lw != null) lw.setProgressEx(100);
	}

	/** Builds the quadtree of all nodes with a repulsion weight, or null if there are none. */
	private QuadTree buildTree() {
		float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++) {
			if (repuWeights[i] <= 0) continue;
			minX = Math.min(minX, positions[i][0]);
			minY = Math.min(minY, positions[i][1]);
			maxX = Math.max(maxX, positions[i][0]);
			maxY = Math.max(maxY, positions[i][1]);
		}
		if (minX > maxX) return null;
		QuadTree tree = new QuadTree(minX, minY, Math.max(maxX - minX, maxY - minY), 0);
		for (int i = 0; i < n; i++)
			if (repuWeights[i] > 0) tree.add(i);
		return tree;
	}

	/** A cell of the Barnes-Hut quadtree, with the summed weight and the weighted center of its nodes. */
	private class QuadTree {
		private static final int MAX_DEPTH = 20;
		private final float minX, minY, size;
		private final int depth;
		private float weight = 0, centerX = 0, centerY = 0;
		/** the node of a leaf cell, or -1 */
		private int index = -1;
		private QuadTree[] children = null;

		QuadTree(float minX, float minY, float size, int depth) {
			this.minX = minX;
			this.minY = minY;
			this.size = size;
			this.depth = depth;
		}

		void add(int i) {
			float w = repuWeights[i], x = positions[i][0], y = positions[i][1];
			boolean wasEmpty = weight == 0;
			centerX = (centerX * weight + x * w) / (weight + w);
			centerY = (centerY * weight + y * w) / (weight + w);
			weight += w;
			if (wasEmpty) {
				index = i;
				return;
			}
			// coincident nodes and too deep cells stay together as one point
			if (depth >= MAX_DEPTH || size == 0) {
				index = -1;
				return;
			}
			if (children == null) {
				children = new QuadTree[4];
				if (index >= 0) {
					addToChild(index);
					index = -1;
				}
			}
			addToChild(i);
		}

		private void addToChild(int i) {
			float half = size / 2;
			int qx = positions[i][0] >= minX + half ? 1 : 0;
			int qy = positions[i][1] >= minY + half ? 1 : 0;
			int q = qx + 2 * qy;
			if (children[q] == null)
				children[q] = new QuadTree(minX + qx * half, minY + qy * half, half, depth + 1);
			children[q].add(i);
		}

		/**
		 * Adds the repulsion of the nodes in this cell on node i at (x,y) to force and returns
		 * its curvature. Node i itself and nodes at the same place are skipped.
		 */
		float addRepulsion(int i, float x, float y, float w, float[] force) {
			if (weight == 0 || index == i) return 0;
			float dx = x - centerX, dy = y - centerY;
			float dist2 = dx * dx + dy * dy;
			if (children == null || (dist2 > 0 && size * size < theta * theta * dist2)) {
				if (dist2 == 0) return 0;
				float cellWeight = weight;
				// a cell that holds node i itself (as a too-deep leaf) repulses with the others only
				if (children == null && index < 0 && contains(i)) cellWeight -= w;
				if (cellWeight <= 0) return 0;
				float f = w * cellWeight / dist2;
				force[0] += f * dx;
				force[1] += f * dy;
				return f;
			}
			float curvature = 0;
			for (QuadTree child : children)
				if (child != null) curvature += child.addRepulsion(i, x, y, w, force);
			return curvature;
		}

		private boolean contains(int i) {
			float px = positions[i][0], py = positions[i][1];
			return px >= minX && py >= minY && px <= minX + size && py <= minY + size;
		}
	}
}
