/*
 * Exercises force-directed edge bundling on edges whose ends are placed by hand, and in a graph
 * view that bundles again after a cluster is opened. update hands over the edges and leaves the
 * bundling invalid; bundle works and calls back when done, after which getEdgePoints gives each
 * bundled edge's control points. A ControlPath built directly from bundling data must keep its
 * length shares, colours and widths finite even when the path has zero length.
 */
package cgv.edgerouting;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;
import cgv.datastructures.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Point2f;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EdgeBundlingTest
{
	/**
	 * JUnit 4 makes a new instance for each test, so each test gets its own graph.
	 */
	private ClusteredGraph cg = new ClusteredGraph();

	private Edge edge(String id, float x1, float y1, float x2, float y2)
	{
		// Every edge gets two new nodes named after it, so no two edges share an endpoint.
		Node s = cg.createNode(Node.NodeType.Plain, id + "s"), t = cg.createNode(Node.NodeType.Plain, id + "t");
		s.setParent(cg.getRoot());
		t.setParent(cg.getRoot());
		s.setAbsoluteLocation(new Point2f(x1, y1));
		t.setAbsoluteLocation(new Point2f(x2, y2));
		return cg.createEdge(s, t, false);
	}

	/** The middle points of the edges' paths, each the one halfway along. */
	private static float spreadOfMiddles(List<Edge> edges, ForceDirectedEdgeBundling bundling, boolean vertical)
	{
		// The maximum starts at -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive
		// float, not the most negative.
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (Edge e : edges)
		{
			Point2f[] points = bundling.getEdgePoints(e);
			// length / 2 picks index 2 for five points and also for four, the upper of the two
			// middle points.
			Point2f middle = points[points.length / 2];
			// Spread is measured across each edge's direction: x for vertical edges, y for
			// horizontal ones.
			float v = vertical ? middle.x : middle.y;
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		return max - min;
	}

	@Test
	public void parallelEdgesAreDrawnTogetherInTheirGroup() throws Exception
	{
		List<Edge> horizontal = new ArrayList<Edge>(), vertical = new ArrayList<Edge>(), all = new ArrayList<Edge>();
		for (int i = 0; i < 5; i++)
		{
			// Horizontal edges run from x 0 to 400 at y 0 to 40; vertical ones run from y 0 to 400
			// at x 700 to 740, far from the first group.
			horizontal.add(edge("h" + i, 0, 10 * i, 400, 10 * i));
			vertical.add(edge("v" + i, 700 + 10 * i, 0, 700 + 10 * i, 400));
		}
		// A self-loop on the first horizontal edge's source.
		Edge loop = cg.createEdge(horizontal.get(0).getSource(), horizontal.get(0).getSource(), false);
		all.addAll(horizontal);
		all.addAll(vertical);
		all.add(loop);

		ForceDirectedEdgeBundling bundling = new ForceDirectedEdgeBundling();
		bundling.update(all, cg);
		assertFalse(bundling.isValid());
		CountDownLatch done = new CountDownLatch(1);
		// bundle calls the callback when it finishes; the latch lets the test wait for it, for at
		// most 60 seconds.
		bundling.bundle(done::countDown);
		assertTrue(done.await(60, TimeUnit.SECONDS));
		assertTrue(bundling.isValid());

		// straight, the middles are 40 apart in each group
		assertTrue(spreadOfMiddles(horizontal, bundling, false) < 20);
		assertTrue(spreadOfMiddles(vertical, bundling, true) < 20);
		// the points run from source to target and stay between the groups' ends
		Point2f[] points = bundling.getEdgePoints(horizontal.get(4));
		assertTrue(points[0].x < points[points.length - 1].x);
		assertTrue(points[0].x > 0 && points[points.length - 1].x < 400);
		// the groups do not mix: their middles stay apart
		assertTrue(bundling.getEdgePoints(vertical.get(0))[points.length / 2].x > 600);
		// a self-loop is not bundled and stays straight
		assertNull(bundling.getEdgePoints(loop));
	}

	@Test
	public void aZeroLengthPathHasFiniteSharesColoursAndWidths()
	{
		Edge loop = edge("self", 5, 5, 5, 5);
		ControlPath path = ControlPath.fromFDBundling(loop, new float[] {1, 0, 0, 1}, new float[] {0, 0, 1, 1}, 2, 4,
				new Point2f[] {new Point2f(5, 5), new Point2f(5, 5)}, 1);
		// With zero length the shares fall back to even steps over the four points, 0, 1/3, 2/3
		// and 1, instead of dividing by zero.
		float[] shares = path.getNormalizedPathLength();
		assertEquals(0, shares[0], 0);
		assertEquals(1f / 3, shares[1], 1e-6);
		assertEquals(1, shares[3], 0);
		for (int i = 0; i < shares.length; i++)
		{
			assertFalse(Float.isNaN(path.getWidths()[i]));
			for (float c : path.getColors()[i]) assertFalse(Float.isNaN(c));
		}
		// 8/3 is 2 + (4 − 2) / 3, the value one third of the way from the 2 to the 4 passed to
		// fromFDBundling.
		assertEquals(8f / 3, path.getWidths()[1], 1e-5);
	}

	@Test
	public void theBundlesFollowTheLayoutOfAnOpenedNode() throws Exception
	{
		Node cluster = cg.createNode(Node.NodeType.Plain, "cluster");
		cluster.setParent(cg.getRoot());
		List<Node> members = new ArrayList<Node>();
		for (int i = 0; i < 8; i++)
		{
			Node n = cg.createNode(Node.NodeType.Plain, "m" + i);
			n.setParent(cluster);
			members.add(n);
		}
		for (int i = 0; i < 8; i++)
			cg.createEdge(members.get(i), members.get((i + 1) % 8), false);
		Node other = cg.createNode(Node.NodeType.Plain, "other");
		other.setParent(cg.getRoot());
		// One edge leaves the cluster, so it also shows while the cluster is closed.
		cg.createEdge(other, members.get(0), false);
		cg.initialize(null);

		final cgv.visualcomponents.GraphViewPanel view = cgv.Gui.onEdt(() -> new cgv.visualcomponents.GraphViewPanel());
		javax.swing.JFrame frame = cgv.Gui.show(view);
		try
		{
			cgv.Gui.onEdt(() -> {
				view.setClusteredGraph(cg);
				view.setEdgeRoutingMode(cgv.visualcomponents.GraphViewPanel.EdgeRoutingMode.Bundled);
				return null;
			});
			// The root must be laid out before the cluster is opened.
			cgv.Gui.waitFor("root laid out", () -> cg.getRoot().getLayoutStatus() == cgv.layout.Layout.LayoutStatus.LAYOUT_DONE);
			cgv.Gui.onEdt(() -> cg.createExpandCollapseCommand(view, cluster));
			// The view's bundling object is read from its private edgeBundling field by
			// reflection.
			java.lang.reflect.Field field = cgv.visualcomponents.GraphViewPanel.class.getDeclaredField("edgeBundling");
			field.setAccessible(true);
			final ForceDirectedEdgeBundling bundling = (ForceDirectedEdgeBundling) field.get(view);
			final Edge inner = members.get(2).getEdgeTo(members.get(3));
			// bundled again once the layout has placed the members
			cgv.Gui.waitFor("bundles at the laid out members", () -> {
				if (cluster.getLayoutStatus() != cgv.layout.Layout.LayoutStatus.LAYOUT_DONE || !bundling.isValid()) return false;
				Point2f[] points = bundling.getEdgePoints(inner);
				Point2f s = inner.getSource().getAbsoluteLocation(), t = inner.getTarget().getAbsoluteLocation();
				// The path must start nearer the edge's source than its target, so it follows
				// where the layout now places the members.
				return points != null && points[0].distance(s) < points[0].distance(t);
			});
		}
		finally
		{
			frame.dispose();
		}
	}
}
