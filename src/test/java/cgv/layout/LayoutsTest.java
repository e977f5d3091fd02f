/*
 * Runs each layout style as a LayoutWorker queued on the scheduler from
 * SwingWorkerScheduler.getInstance and checks the positions left on the nodes. Most tests build
 * two six-node rings with chords, joined by one edge, and require finite, distinct positions with
 * a smaller mean distance inside a ring than between rings. Other tests call Layout.getNewInstance
 * directly: they check Walker's centring and rows, a Kamada-Kawai distance on a star, a
 * single-child stress layout and the AUTO choice. The last test runs the Barnes-Hut minimizer on
 * points that share one spot. JUnit makes a new instance for each test, so the group lists start
 * empty.
 */
package cgv.layout;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.threading.SwingWorkerScheduler;
import cgv.visualcomponents.TreeViewPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Point2f;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each layout style run as the views run it: a LayoutWorker on the scheduler. */
public class LayoutsTest
{
	private ClusteredGraph cg;
	private final List<Node> groupA = new ArrayList<Node>(), groupB = new ArrayList<Node>();

	/** Twelve nodes under the root: two groups of six, each a ring with chords, joined by one edge. */
	private void twoGroups()
	{
		cg = new ClusteredGraph();
		for (List<Node> group : List.of(groupA, groupB))
		{
			for (int i = 0; i < 6; i++)
			{
				Node n = cg.createNode(Node.NodeType.Plain, (group == groupA ? "a" : "b") + i);
				n.setParent(cg.getRoot());
				group.add(n);
			}
			for (int i = 0; i < 6; i++)
			{
				// Edges from i to (i + 1) % 6 close the ring, and for i < 3 chords join opposite
				// nodes i and i + 3.
				cg.createEdge(group.get(i), group.get((i + 1) % 6), false);
				if (i < 3) cg.createEdge(group.get(i), group.get(i + 3), false);
			}
		}
		// The single edge between a0 and b0 keeps the two groups in one component, joined by one
		// bridge.
		cg.createEdge(groupA.get(0), groupB.get(0), false);
		cg.initialize(null);
	}

	private void layOut(Node node, Layout.LayoutStyle style) throws Exception
	{
		// The latch counts down when the worker calls its callback; the await caps the wait at 60
		// seconds before the status check.
		java.util.concurrent.CountDownLatch copied = new java.util.concurrent.CountDownLatch(1);
		LayoutWorker lw = new LayoutWorker(node, new TreeViewPanel(), style, copied::countDown);
		SwingWorkerScheduler.getInstance().enqueueTask(lw);
		assertTrue(copied.await(60, TimeUnit.SECONDS));
		assertEquals(Layout.LayoutStatus.LAYOUT_DONE, node.getLayoutStatus());
	}

	private void assertPlacedApart(List<Node> nodes)
	{
		for (Node n : nodes)
		{
			Point2f p = n.getRelativeLocation();
			assertTrue(n.id + " at " + p, Float.isFinite(p.x) && Float.isFinite(p.y));
			for (Node m : nodes)
				if (m != n) assertTrue(n.id + " on " + m.id, p.distance(m.getRelativeLocation()) > 1e-3);
		}
	}

	private double meanDistance(List<Node> from, List<Node> to)
	{
		double sum = 0;
		int count = 0;
		for (Node n : from)
			for (Node m : to)
				if (n != m)
				{
					sum += n.getRelativeLocation().distance(m.getRelativeLocation());
					count++;
				}
		// For a group against itself, n != m skips the 6 self-pairs and leaves 30 ordered pairs;
		// an empty list would give 0 / 0, which is NaN.
		return sum / count;
	}

	private void assertGroupsApart(Layout.LayoutStyle style) throws Exception
	{
		twoGroups();
		layOut(cg.getRoot(), style);
		assertPlacedApart(cg.getRoot().getChildren());
		double within = (meanDistance(groupA, groupA) + meanDistance(groupB, groupB)) / 2;
		// Passes only when the within-ring average is below the between-ring average.
		assertTrue(style + ": within " + within + ", between " + meanDistance(groupA, groupB), within < meanDistance(groupA, groupB));
	}

	@Test
	public void linLogKeepsTheGroupsApart() throws Exception
	{
		assertGroupsApart(Layout.LayoutStyle.LINLOG);
	}

	@Test
	public void springEmbedderKeepsTheGroupsApart() throws Exception
	{
		assertGroupsApart(Layout.LayoutStyle.SPRING_EMBEDDER);
	}

	@Test
	public void kamadaKawaiKeepsTheGroupsApart() throws Exception
	{
		assertGroupsApart(Layout.LayoutStyle.KAMADA_KAWAI);
	}

	@Test
	public void stressMajorizationKeepsTheGroupsApart() throws Exception
	{
		assertGroupsApart(Layout.LayoutStyle.STRESS_MAJOR);
	}

	@Test
	public void randomPlacesEveryNode() throws Exception
	{
		twoGroups();
		layOut(cg.getRoot(), Layout.LayoutStyle.RANDOM);
		assertPlacedApart(cg.getRoot().getChildren());
	}

	@Test
	public void squarifiedTreeMapPlacesTheNodesInsideTheParent() throws Exception
	{
		twoGroups();
		layOut(cg.getRoot(), Layout.LayoutStyle.SQUARIFIED_TREEMAP);
		assertPlacedApart(cg.getRoot().getChildren());
		for (Node n : cg.getRoot().getChildren())
			assertTrue(cg.getRoot().getBounds().contains(n.getAbsoluteLocation().x, n.getAbsoluteLocation().y));
	}

	@Test
	public void walkerDrawsATidyTree() throws Exception
	{
		cg = new ClusteredGraph();
		Node a = child(cg.getRoot(), "a"), b = child(cg.getRoot(), "b");
		for (String id : new String[] {"a1", "a2", "a3"}) child(a, id);
		child(child(b, "b1"), "b11");
		child(b, "b2");
		cg.initialize(null);
		layOut(cg.getRoot(), Layout.LayoutStyle.WALKER);

		for (Node parent : List.of(cg.getRoot(), a, b))
		{
			float left = parent.getLeftMostChild().getAbsoluteLocation().x, right = parent.getRightMostChild().getAbsoluteLocation().x;
			assertEquals(parent.id + " centred", (left + right) / 2, parent.getAbsoluteLocation().x, 1e-3);
		}
		// one row per depth, equally spaced
		float row = a.getAbsoluteLocation().y, step = cg.findNode("a1").getAbsoluteLocation().y - row;
		assertTrue(step > 0);
		for (Node n : cg.getRoot().getDescendants())
			assertEquals(n.id + " on its row", row + (n.getDepth() - 1) * step, n.getAbsoluteLocation().y, 1e-2);
		assertPlacedApart(a.getChildren());
		// a3 is a's last child and b11 lies under b, so a's subtree must stay left of b's.
		assertTrue(cg.findNode("a3").getAbsoluteLocation().x < cg.findNode("b11").getAbsoluteLocation().x);
		assertEquals(Layout.LayoutStatus.LAYOUT_DONE, b.getLayoutStatus());
	}

	private Node child(Node parent, String id)
	{
		Node n = cg.createNode(Node.NodeType.Plain, id);
		n.setParent(parent);
		return n;
	}

	@Test
	public void kamadaKawaiWeakensTheSpringsOfDistantPairs() throws Exception
	{
		// a star of three: the leaves cannot be 2 L apart with the centre at L, and the springs
		// between leaves, at graph distance 2, pull with a quarter of the strength
		cg = new ClusteredGraph();
		Node centre = child(cg.getRoot(), "centre");
		for (String id : new String[] {"l1", "l2", "l3"}) cg.createEdge(centre, child(cg.getRoot(), id), false);
		cg.initialize(null);
		java.util.Map<Node, Point2f> layout = Layout.getNewInstance(Layout.LayoutStyle.KAMADA_KAWAI, cg.getRoot(), null).computeLayout();
		// With L = FIXEDLAYOUTSIZE / 2, the expected distance from centre to leaf is L (1 + sqrt 3
		// / 2) / 1.75, about 1.066 L, within 5 units.
		float l = Layout.FIXEDLAYOUTSIZE / 2;
		for (String id : new String[] {"l1", "l2", "l3"})
			assertEquals(id, l * (1 + Math.sqrt(3) / 2) / 1.75, layout.get(centre).distance(layout.get(cg.findNode(id))), 5);
	}

	@Test
	public void stressMajorizationOfASingleChildIsFinite() throws Exception
	{
		cg = new ClusteredGraph();
		Node only = child(cg.getRoot(), "only");
		cg.initialize(null);
		Point2f p = Layout.getNewInstance(Layout.LayoutStyle.STRESS_MAJOR, cg.getRoot(), null).doLayout().get(only);
		assertTrue(Float.isFinite(p.x) && Float.isFinite(p.y));
	}

	@Test
	public void autoChoosesByTheNumberOfChildrenAndEdges()
	{
		twoGroups();
		// Twelve children with edges get the spring embedder, while a0, which has no children,
		// gets the treemap.
		assertTrue(Layout.getNewInstance(Layout.LayoutStyle.AUTO, cg.getRoot(), null) instanceof SpringEmbedderLayout);
		assertTrue(Layout.getNewInstance(Layout.LayoutStyle.AUTO, groupA.get(0), null) instanceof SquarifiedTreeMapLayout);

		ClusteredGraph flat = new ClusteredGraph();
		for (int i = 0; i < 300; i++) flat.createNode(Node.NodeType.Plain, "" + i).setParent(flat.getRoot());
		flat.initialize(null);
		// With 300 children and no edges AUTO picks the treemap; the single edge added next
		// switches it to LinLog without another initialize.
		assertTrue("no edges", Layout.getNewInstance(Layout.LayoutStyle.AUTO, flat.getRoot(), null) instanceof SquarifiedTreeMapLayout);
		flat.createEdge(flat.findNode("1"), flat.findNode("2"), false);
		assertTrue(Layout.getNewInstance(Layout.LayoutStyle.AUTO, flat.getRoot(), null) instanceof LinLogLayout);
	}

	@Test
	public void minimizerSeparatesCoincidentPointsWithoutNaN()
	{
		// three points on one spot, joined in a path, and a lone point without weight
		int[][] attrIndexes = {{1}, {0, 2}, {1}, {}};
		float[][] attrWeights = {{1}, {1, 1}, {1}, {}};
		float[] repuWeights = {1, 2, 1, 0};
		float[][] positions = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {5, 5, 0}};
		new MinimizerBarnesHut(attrIndexes, attrWeights, repuWeights, 1f, 0f, 0f, positions).minimizeEnergy(20, null);
		for (float[] p : positions)
			assertFalse(Float.isNaN(p[0]) || Float.isNaN(p[1]));
		// Point 3 has no edges and repulsion weight 0, so it must stay exactly at x = 5.
		assertEquals(5f, positions[3][0], 0);

		positions = new float[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {5, 5, 0}};
		new MinimizerBarnesHut(attrIndexes, attrWeights, repuWeights, 1f, 0f, 0f, positions).minimizeEnergy(50, null);
		// the path's ends repel each other and are pulled to the middle
		float d01 = dist(positions[0], positions[1]), d02 = dist(positions[0], positions[2]);
		assertTrue(d01 > 0 && d02 > d01);
	}

	private static float dist(float[] p, float[] q)
	{
		return (float) Math.hypot(p[0] - q[0], p[1] - q[1]);
	}
}
