package cgv.labeling;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Places the labels of point features so that no two labels overlap and no label covers a point
 * feature. Features come in levels of priority (outer index 0 first); each level runs through the
 * stages of the pipeline before the next one starts: greedy on the four corner positions, then
 * the four side positions, then a slider along the sides, then a spiral around the point. The
 * points, their extents and the placed labels are kept as particles in a ParticleStore, each
 * standing for the rectangle it belongs to.
 */
public class PointFeatureLabeler {
	/** size of the cells of the particle grid, in pixels */
	private static final int CELL_SIZE = 16;
	/** gap between a point's extent and its label */
	private static final float GAP = 0.1f;
	private static final int SLIDER_STEPS = 8;
	private static final int SPIRAL_STEPS = 64;

	private Vector<Vector<PointFeature>> features = new Vector<Vector<PointFeature>>();
	private int left, right, top, bottom;
	private ParticleStore particles = null;
	private int storeWidth = -1, storeHeight = -1;
	/** the rectangle (left, top, right, bottom) of each particle, by particle id */
	private final List<float[]> rectangles = new ArrayList<float[]>();
	/** the largest rectangle stored, to know how far to look for particles */
	private float maxWidth, maxHeight;

	/**
	 * Loads the features to label, by priority, and the area (in pixels, y down) the labels must
	 * lie in. The points and their extents become particles.
	 */
	public void loadDataPriority(Vector<Vector<PointFeature>> features, int left, int right, int top, int bottom) {
		this.features = features;
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		int width = Math.max(1, right - left), height = Math.max(1, bottom - top);
		// the store is large, so it is made again only when the area changes size
		if (particles == null || width != storeWidth || height != storeHeight) {
			particles = new ParticleStore(width, height, CELL_SIZE, CELL_SIZE);
			storeWidth = width;
			storeHeight = height;
		} else {
			particles.reset();
		}
		rectangles.clear();
		maxWidth = 0;
		maxHeight = 0;
		for (Vector<PointFeature> level : features) {
			for (PointFeature pf : level) {
				pf.labeled = pf.labeled_greedy1_4 = pf.labeled_greedy5_8 = pf.labeled_greedySlider = pf.labeled_greedySpiral = false;
				pf.enabledForLabeling = true;
				pf.particleId = addRectangle(pf.posX - pf.horizontalExtent / 2, pf.posY - pf.verticalExtent / 2,
						pf.posX + pf.horizontalExtent / 2, pf.posY + pf.verticalExtent / 2);
			}
		}
	}

	/** Runs every stage on every level of priority, the first level first. */
	public void label_StandardPipelineAll() {
		for (Vector<PointFeature> level : features) {
			for (PointFeature pf : level) {
				pf.labeled_greedy1_4 = place(pf, cornerPositions(pf));
				pf.labeled = pf.labeled_greedy1_4;
			}
			for (PointFeature pf : level) {
				if (!pf.labeled) {
					pf.labeled_greedy5_8 = place(pf, sidePositions(pf));
					pf.labeled = pf.labeled_greedy5_8;
				}
			}
			for (PointFeature pf : level) {
				if (!pf.labeled) {
					pf.labeled_greedySlider = place(pf, sliderPositions(pf));
					pf.labeled = pf.labeled_greedySlider;
				}
			}
			for (PointFeature pf : level) {
				if (!pf.labeled) {
					pf.labeled_greedySpiral = place(pf, spiralPositions(pf));
					pf.labeled = pf.labeled_greedySpiral;
				}
			}
		}
	}

	/** Corner positions, as the label's left and bottom: upper right, upper left, lower left, lower right. */
	private static List<float[]> cornerPositions(PointFeature pf) {
		float l = pf.posX + pf.horizontalExtent / 2 + GAP, r = pf.posX - pf.horizontalExtent / 2 - GAP - pf.labelWidth;
		float above = pf.posY - pf.verticalExtent / 2 - GAP, below = pf.posY + pf.verticalExtent / 2 + GAP + pf.labelHeight;
		List<float[]> positions = new ArrayList<float[]>();
		positions.add(new float[] {l, above});
		positions.add(new float[] {r, above});
		positions.add(new float[] {r, below});
		positions.add(new float[] {l, below});
		return positions;
	}

	/** Side positions: above, right, below, left, each centred on the point. */
	private static List<float[]> sidePositions(PointFeature pf) {
		float centreX = pf.posX - pf.labelWidth / 2, centreBottom = pf.posY + pf.labelHeight / 2;
		List<float[]> positions = new ArrayList<float[]>();
		positions.add(new float[] {centreX, pf.posY - pf.verticalExtent / 2 - GAP});
		positions.add(new float[] {pf.posX + pf.horizontalExtent / 2 + GAP, centreBottom});
		positions.add(new float[] {centreX, pf.posY + pf.verticalExtent / 2 + GAP + pf.labelHeight});
		positions.add(new float[] {pf.posX - pf.horizontalExtent / 2 - GAP - pf.labelWidth, centreBottom});
		return positions;
	}

	/** Positions sliding along the four sides of the point's extent, touching it. */
	private static List<float[]> sliderPositions(PointFeature pf) {
		float he = pf.horizontalExtent / 2 + GAP, ve = pf.verticalExtent / 2 + GAP;
		List<float[]> positions = new ArrayList<float[]>();
		for (int i = 1; i < SLIDER_STEPS; i++) {
			float s = (float) i / SLIDER_STEPS;
			float x = pf.posX - he - pf.labelWidth + s * (pf.labelWidth + 2 * he);
			float y = pf.posY - ve + s * (pf.labelHeight + 2 * ve);
			positions.add(new float[] {x, pf.posY - ve});
			positions.add(new float[] {x, pf.posY + ve + pf.labelHeight});
			positions.add(new float[] {pf.posX + he, y});
			positions.add(new float[] {pf.posX - he - pf.labelWidth, y});
		}
		return positions;
	}

	/** Positions with the label centred on a spiral around the point, further out step by step. */
	private static List<float[]> spiralPositions(PointFeature pf) {
		float step = Math.max(pf.labelHeight, 1) / 2;
		float start = Math.max(pf.radialExtent / 2, 0) + pf.labelHeight;
		List<float[]> positions = new ArrayList<float[]>();
		for (int i = 0; i < SPIRAL_STEPS; i++) {
			double angle = i * 0.7;
			float radius = start + step * i / 4f;
			float cx = pf.posX + (float) Math.cos(angle) * (radius + pf.labelWidth / 2);
			float cy = pf.posY - (float) Math.sin(angle) * radius;
			positions.add(new float[] {cx - pf.labelWidth / 2, cy + pf.labelHeight / 2});
		}
		return positions;
	}

	/** Puts the label at the first free position, as left and bottom; false if none is free. */
	private boolean place(PointFeature pf, List<float[]> positions) {
		for (float[] p : positions) {
			float l = p[0], b = p[1], r = l + pf.labelWidth, t = b - pf.labelHeight;
			if (l < left || r > right || t < top || b > bottom || !isFree(l, t, r, b)) {
				continue;
			}
			pf.labelResultLeft = l;
			pf.labelResultRight = r;
			pf.labelResultBottom = b;
			pf.labelResultTop = t;
			addRectangle(l, t, r, b);
			return true;
		}
		return false;
	}

	/** Whether no stored rectangle overlaps the given one. */
	private boolean isFree(float l, float t, float r, float b) {
		float[][] near = particles.getParticlesForRectangle(l - maxWidth - left, t - maxHeight - top, r + maxWidth - left, b + maxHeight - top);
		for (float[] particle : near) {
			float[] o = rectangles.get((int) particle[0]);
			if (l < o[2] && o[0] < r && t < o[3] && o[1] < b) {
				return false;
			}
		}
		return true;
	}

	/** Stores the rectangle as a particle inside the area; returns its id, or -1 if it lies outside. */
	private int addRectangle(float l, float t, float r, float b) {
		if (r < left || l > right || b < top || t > bottom) {
			return -1;
		}
		float x = Math.max(left, Math.min(right, (l + r) / 2)), y = Math.max(top, Math.min(bottom, (t + b) / 2));
		int id = particles.addParticle(x - left, y - top);
		if (id >= 0) {
			while (rectangles.size() <= id) {
				rectangles.add(null);
			}
			rectangles.set(id, new float[] {l, t, r, b});
			maxWidth = Math.max(maxWidth, r - l);
			maxHeight = Math.max(maxHeight, b - t);
		}
		return id;
	}
}
