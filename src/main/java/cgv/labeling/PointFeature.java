package cgv.labeling;

/**
 * Defines a point feature - a position in 2D space with an abstract text element
 * attached to it.
 */
public class PointFeature {
	
	/**
	 * The particle id of this point feature
	 */
	public int particleId = -1;
	/**
	 * The id of this point feature
	 */
	public int pointFeatureId;
	
	/**
	 * The position of this point feature
	 */
	public float posX, posY;
	/**
	 * The size of the label
	 */
	public float labelWidth = 0, labelHeight = 0;
	/**
	 * The resulting position of the label
	 */
	public float labelResultLeft = 0, labelResultBottom = 0, 
		labelResultTop = 0, labelResultRight = 0;
	
	/**
	 * The point feature's extensions to each side
	 */
	public float horizontalExtent = 0, verticalExtent = 0, radialExtent = 0;
	
	/**
	 * The label which should be shown at the point feature's position
	 */
	public String label;
	
	/**
	 * Flag which indicates whether this point feature will be labeled or not
	 */
	public boolean enabledForLabeling = false;
	
	/**
	 * Flag whether this point feature is labeled by all algorithms
	 */
	public boolean labeled = false;
	/**
	 * Flag whether this point feature is labeled by greedy1_4
	 */
	public boolean labeled_greedy1_4 = false;
	/**
	 * Flag whether this point feature is labeled by greedy5_8
	 */
	public boolean labeled_greedy5_8 = false;
	/**
	 * Flag whether this point feature is labeled by greedySlider
	 */
	public boolean labeled_greedySlider = false;
	/**
	 * Flag whether this point feature is labeled by greedySpiral
	 */
	public boolean labeled_greedySpiral = false;
	
	/**
	 * Creates a new point feature just with its position and its label
	 * @param x - position x  
	 * @param y - position y  
	 */
	public PointFeature(String label, int id, float x, float y) {
		this(label, id, x, y, 0, 0, 0, 0);
	}
	
	/**
	 * Creates a new point feature just with its position, its label and its label size
	 * @param x - position x 
	 * @param y - position y
	 * @param w - label width 
	 * @param h - label height
	 */
	public PointFeature(String label, int id, float x, float y, float w, float h) {
		this(label, id, x, y, w, h, 0, 0);
	}

	/**
	 * Creates a new point feature with its position, its label, its label size
	 * and the point feature's extension
	 * @param label
	 * @param id
	 * @param x - position x 
	 * @param y - position y 
	 * @param w - label width 
	 * @param h - label height 
	 * @param horizontalExtent - point feature's extension to the horizontal sides 
	 * @param verticalExtent - point feature's extension to the vertical sides 
	 */
	public PointFeature(String label, int id, float x, float y, float w, float h, float horizontalExtent, float verticalExtent) {
		this.label = label;
		this.pointFeatureId = id;
		this.posX = x;
		this.posY = y;
		this.labelWidth = w;
		this.labelHeight = h;
		this.horizontalExtent = horizontalExtent;
		this.verticalExtent = verticalExtent;
		this.radialExtent = Math.max(verticalExtent, horizontalExtent);
		labelResultLeft = x + (horizontalExtent / 2) + 0.1f;
		labelResultRight = labelResultLeft + w;
		labelResultBottom = y - (verticalExtent / 2) - 0.1f;
		labelResultTop = labelResultBottom - h;
	}
		
}
