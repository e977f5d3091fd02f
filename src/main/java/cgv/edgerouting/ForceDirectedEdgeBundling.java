package cgv.edgerouting;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;
import cgv.threading.SwingWorkerEx;
import cgv.threading.SwingWorkerScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point2f;

/**
 * Force-directed edge bundling. Each edge is divided by subdivision points; springs pull the
 * points of an edge towards their neighbours on it, and the points of compatible edges (judged
 * by angle, scale, position and visibility) attract each other. The computation runs in cycles,
 * each with twice the points and half the step of the one before, in the background, so that
 * no frame waits for it.
 */
public class ForceDirectedEdgeBundling {
	/** edges less compatible than this do not attract each other */
	private static final float COMPATIBILITY_THRESHOLD = 0.6f;
	private static final int CYCLES = 6;
	private static final int FIRST_ITERATIONS = 50;
	/** first step, as a share of the size of the drawing */
	private static final float FIRST_STEP = 0.04f;
	/** spring constant */
	private static final float K = 0.1f;

	private List<Edge> edges = new ArrayList<Edge>();
	private Map<Edge, Point2f[]> edgePoints = new HashMap<Edge, Point2f[]>();
	private boolean valid = false;
	/** counts the changes, so that a run that was started before one is not taken as valid */
	private int generation = 0;
	private SwingWorkerEx<Map<Edge, Point2f[]>, Void> worker = null;

	/** Takes a copy of the edges to bundle; the bundles are computed anew. */
	public synchronized void update(List<Edge> edges, ClusteredGraph cg) {
		this.edges = new ArrayList<Edge>(edges);
		setValid(false);
	}

	public synchronized void setValid(boolean valid) {
		if (!valid) {
			generation++;
		}
		this.valid = valid;
	}

	public synchronized boolean isValid() {
		return valid;
	}

	/**
	 * Returns at once. Unless the bundles are valid or being computed, starts their computation
	 * in the background; when it is done, the bundles are valid and whenDone runs.
	 */
	public synchronized void bundle(final Runnable whenDone) {
		if (valid || (worker != null && !worker.isDone())) {
			return;
		}
		final int startedAt = generation;
		final List<Edge> toBundle = new ArrayList<Edge>(edges);
		final float[][] ends = new float[toBundle.size()][];
		for (int i = 0; i < ends.length; i++) {
			Point2f s = toBundle.get(i).getSource().getAbsoluteLocation(), t = toBundle.get(i).getTarget().getAbsoluteLocation();
			ends[i] = new float[] {s.x, s.y, t.x, t.y};
		}
		worker = new SwingWorkerEx<Map<Edge, Point2f[]>, Void>() {
			@Override
			protected Map<Edge, Point2f[]> doInBackground() {
				setMessage("Bundling edges");
				return compute(toBundle, ends, this);
			}

			@Override
			protected void done() {
				synchronized (ForceDirectedEdgeBundling.this) {
					if (isCancelled() || startedAt != generation) {
						return;
					}
					try {
						edgePoints = get();
					} catch (Exception e) {
						Logger.getLogger("cgv").log(Level.SEVERE, "Bundling edges failed.", e);
						return;
					}
					valid = true;
				}
				if (whenDone != null) {
					whenDone.run();
				}
			}
		};
		SwingWorkerScheduler.getInstance().executeTask(worker);
	}

	/**
	 * Returns the inner points of the bundled edge in world coordinates, from source to target,
	 * or null for an edge that was not bundled.
	 */
	public synchronized Point2f[] getEdgePoints(Edge e) {
		return edgePoints.get(e);
	}

	/** Computes the subdivision points of the edges whose ends are given as {sx, sy, tx, ty}. */
	static Map<Edge, Point2f[]> compute(List<Edge> edges, float[][] ends, SwingWorkerEx<?, ?> sw) {
		Map<Edge, Point2f[]> result = new HashMap<Edge, Point2f[]>();
		// edges of no length are left straight
		List<Integer> used = new ArrayList<Integer>();
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, size = 0;
		for (int i = 0; i < ends.length; i++) {
			if (ends[i][0] != ends[i][2] || ends[i][1] != ends[i][3]) {
				used.add(i);
				minX = Math.min(minX, Math.min(ends[i][0], ends[i][2]));
				minY = Math.min(minY, Math.min(ends[i][1], ends[i][3]));
			}
		}
		for (int i : used) {
			size = Math.max(size, Math.max(Math.max(ends[i][0], ends[i][2]) - minX, Math.max(ends[i][1], ends[i][3]) - minY));
		}
		int n = used.size();
		if (n == 0) {
			return result;
		}
		// coordinates are taken to the unit square, so that the constants fit any drawing
		float[][] e = new float[n][];
		for (int k = 0; k < n; k++) {
			float[] v = ends[used.get(k)];
			e[k] = new float[] {(v[0] - minX) / size, (v[1] - minY) / size, (v[2] - minX) / size, (v[3] - minY) / size};
		}
		// compatible partners of each edge, with their compatibility; a negative one means the partner runs the other way
		List<List<int[]>> partners = new ArrayList<List<int[]>>();
		List<List<Float>> weights = new ArrayList<List<Float>>();
		for (int p = 0; p < n; p++) {
			partners.add(new ArrayList<int[]>());
			weights.add(new ArrayList<Float>());
		}
		for (int p = 0; p < n; p++) {
			for (int q = p + 1; q < n; q++) {
				float c = compatibility(e[p], e[q]);
				if (c >= COMPATIBILITY_THRESHOLD) {
					boolean reversed = (e[p][2] - e[p][0]) * (e[q][2] - e[q][0]) + (e[p][3] - e[p][1]) * (e[q][3] - e[q][1]) < 0;
					partners.get(p).add(new int[] {q, reversed ? 1 : 0});
					weights.get(p).add(c);
					partners.get(q).add(new int[] {p, reversed ? 1 : 0});
					weights.get(q).add(c);
				}
			}
			if (sw != null && sw.isCancelled()) {
				return result;
			}
		}
		// points[p] holds the ends and the subdivision points of edge p, as x, y pairs
		float[][] points = new float[n][];
		for (int p = 0; p < n; p++) {
			points[p] = new float[] {e[p][0], e[p][1], (e[p][0] + e[p][2]) / 2, (e[p][1] + e[p][3]) / 2, e[p][2], e[p][3]};
		}
		float step = FIRST_STEP;
		int iterations = FIRST_ITERATIONS;
		for (int cycle = 0; cycle < CYCLES; cycle++) {
			if (cycle > 0) {
				for (int p = 0; p < n; p++) {
					points[p] = subdivide(points[p]);
				}
				step /= 2;
				iterations = iterations * 2 / 3;
			}
			for (int it = 0; it < iterations; it++) {
				if (sw != null) {
					if (sw.isCancelled()) {
						return result;
					}
					sw.setProgressEx(Math.min(100, (100 * cycle + 100 * it / Math.max(1, iterations)) / CYCLES));
				}
				float[][] next = new float[n][];
				for (int p = 0; p < n; p++) {
					next[p] = move(p, points, e, partners.get(p), weights.get(p), step);
				}
				points = next;
			}
		}
		for (int k = 0; k < n; k++) {
			int inner = points[k].length / 2 - 2;
			Point2f[] world = new Point2f[inner];
			for (int i = 0; i < inner; i++) {
				world[i] = new Point2f(points[k][2 * i + 2] * size + minX, points[k][2 * i + 3] * size + minY);
			}
			result.put(edges.get(used.get(k)), world);
		}
		return result;
	}

	/** New positions of the subdivision points of edge p after one step. */
	private static float[] move(int p, float[][] points, float[][] e, List<int[]> partners, List<Float> weights, float step) {
		float[] pts = points[p];
		float[] moved = pts.clone();
		int count = pts.length / 2;
		float length = (float) Math.hypot(e[p][2] - e[p][0], e[p][3] - e[p][1]);
		// the spring stays weak enough not to overshoot on very short edges
		float kp = Math.min(K / (length * (count - 1)), 0.25f / step);
		for (int i = 1; i < count - 1; i++) {
			float x = pts[2 * i], y = pts[2 * i + 1];
			float fx = kp * (pts[2 * i - 2] - x + pts[2 * i + 2] - x);
			float fy = kp * (pts[2 * i - 1] - y + pts[2 * i + 3] - y);
			for (int k = 0; k < partners.size(); k++) {
				int[] q = partners.get(k);
				int j = q[1] == 1 ? count - 1 - i : i;
				float dx = points[q[0]][2 * j] - x, dy = points[q[0]][2 * j + 1] - y;
				float d = (float) Math.hypot(dx, dy);
				if (d > 1e-6f) {
					fx += weights.get(k) * dx / d;
					fy += weights.get(k) * dy / d;
				}
			}
			moved[2 * i] = x + step * fx;
			moved[2 * i + 1] = y + step * fy;
		}
		return moved;
	}

	/** Doubles the number of segments: a new point in the middle of each. */
	private static float[] subdivide(float[] pts) {
		int count = pts.length / 2;
		float[] more = new float[(2 * count - 1) * 2];
		for (int i = 0; i < count; i++) {
			more[4 * i] = pts[2 * i];
			more[4 * i + 1] = pts[2 * i + 1];
			if (i + 1 < count) {
				more[4 * i + 2] = (pts[2 * i] + pts[2 * i + 2]) / 2;
				more[4 * i + 3] = (pts[2 * i + 1] + pts[2 * i + 3]) / 2;
			}
		}
		return more;
	}

	/** Compatibility of two edges in 0..1: the product of angle, scale, position and visibility. */
	static float compatibility(float[] p, float[] q) {
		float px = p[2] - p[0], py = p[3] - p[1], qx = q[2] - q[0], qy = q[3] - q[1];
		float lp = (float) Math.hypot(px, py), lq = (float) Math.hypot(qx, qy);
		float angle = Math.abs((px * qx + py * qy) / (lp * lq));
		float avg = (lp + lq) / 2;
		float scale = 2 / (avg / Math.min(lp, lq) + Math.max(lp, lq) / avg);
		float mx = (p[0] + p[2]) / 2 - (q[0] + q[2]) / 2, my = (p[1] + p[3]) / 2 - (q[1] + q[3]) / 2;
		float position = avg / (avg + (float) Math.hypot(mx, my));
		float visibility = Math.min(visibility(p, q), visibility(q, p));
		return angle * scale * position * visibility;
	}

	/** How much of q, projected on the line of p, overlaps p's middle. */
	private static float visibility(float[] p, float[] q) {
		float px = p[2] - p[0], py = p[3] - p[1];
		float len2 = px * px + py * py;
		float t0 = ((q[0] - p[0]) * px + (q[1] - p[1]) * py) / len2;
		float t1 = ((q[2] - p[0]) * px + (q[3] - p[1]) * py) / len2;
		float ix = p[0] + t0 * px, iy = p[1] + t0 * py, jx = p[0] + t1 * px, jy = p[1] + t1 * py;
		float il = (float) Math.hypot(jx - ix, jy - iy);
		if (il == 0) {
			return 0;
		}
		float mx = (p[0] + p[2]) / 2 - (ix + jx) / 2, my = (p[1] + p[3]) / 2 - (iy + jy) / 2;
		return Math.max(0, 1 - 2 * (float) Math.hypot(mx, my) / il);
	}
}
