package cgv.clustering;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.layout.Layout;
import cgv.threading.SwingWorkerEx;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2f;

/**
 * Builds a hierarchy below a node by recursive quadrant subdivision of the absolute positions of
 * its children: a square holding more than CAPACITY nodes is split into four, and each quadrant
 * with more than one node becomes a Bucket node at the centre of its nodes. All nodes keep their
 * absolute positions, and the new nodes count as laid out.
 */
public class QuadTreeClustering extends Clustering {
	static final int CAPACITY = 8;
	private static final int MAX_DEPTH = 16;
	private SwingWorkerEx<?, ?> sw = null;

	public QuadTreeClustering(ClusteredGraph cg, Node parent) {
		super(cg, parent);
	}

	public void cluster(SwingWorkerEx<?, ?> sw) {
		this.sw = sw;
		List<Node> nodes = children();
		float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
		for (Node n : nodes) {
			Point2f p = n.getAbsoluteLocation();
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
		}
		split(parent, nodes, minX, minY, Math.max(maxX - minX, maxY - minY), 0);
	}

	private void split(Node cell, List<Node> nodes, float x, float y, float size, int depth) {
		if (nodes.size() <= CAPACITY || depth >= MAX_DEPTH || size <= 0 || (sw != null && sw.isCancelled())) {
			return;
		}
		float half = size / 2;
		for (int q = 0; q < 4; q++) {
			float qx = x + (q % 2) * half, qy = y + (q / 2) * half;
			List<Node> inside = new ArrayList<Node>();
			for (Node n : nodes) {
				Point2f p = n.getAbsoluteLocation();
				if ((p.x >= x + half) == (q % 2 == 1) && (p.y >= y + half) == (q / 2 == 1)) {
					inside.add(n);
				}
			}
			if (inside.size() < 2) {
				continue;
			}
			List<Point2f> positions = new ArrayList<Point2f>();
			Point2f center = new Point2f();
			for (Node n : inside) {
				positions.add(new Point2f(n.getAbsoluteLocation()));
				center.add(n.getAbsoluteLocation());
			}
			center.scale(1f / inside.size());
			Node quadrant = createCluster(cell, Node.NodeType.Bucket, "QUAD", new ArrayList<Node>());
			quadrant.setAbsoluteLocation(center);
			quadrant.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
			for (int i = 0; i < inside.size(); i++) {
				inside.get(i).setParent(quadrant);
				inside.get(i).setAbsoluteLocation(positions.get(i));
			}
			quadrant.invalidateDepth();
			split(quadrant, inside, qx, qy, half, depth + 1);
		}
	}
}
