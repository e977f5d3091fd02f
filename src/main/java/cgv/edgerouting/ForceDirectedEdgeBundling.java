package cgv.edgerouting;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;

import java.util.List;

import javax.vecmath.Point2f;

/**
 * Force-directed edge bundling. Until it is filled in, every edge keeps its straight path.
 */
public class ForceDirectedEdgeBundling {
	private boolean valid = false;

	public void update(List<Edge> edges, ClusteredGraph cg) {
		valid = false;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}

	public void bundle(Runnable whenDone) {
	}

	public Point2f[] getEdgePoints(Edge e) {
		return null;
	}
}
