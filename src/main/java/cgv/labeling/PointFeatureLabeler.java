package cgv.labeling;

import java.util.Vector;

/**
 * Places the labels of point features without overlap. Until it is filled in, labels stay where
 * their features put them.
 */
public class PointFeatureLabeler {
	public void loadDataPriority(Vector<Vector<PointFeature>> features, int left, int right, int top, int bottom) {
	}

	public void label_StandardPipelineAll() {
	}
}
