/*
 * Opens a tree view and a graph view on the same graph, side by side. It checks graph view
 * features through keys, clicks, screen captures and reflection on private fields: poster tiles
 * written on key X, a background image, and the lens fading only what lies outside it. It also
 * covers tooltips turned off, focusing a leaf, ported edge routing with a wheel-adjusted edge
 * group, and history undo, redo and home. Most tests call show, which waits until the root's
 * children are placed, the root's layout is done and no animation runs. close disposes the frame
 * after each test.
 */
package cgv.visualcomponents;

import cgv.Gui;
import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.edgerouting.EdgeGroup;
import cgv.edgerouting.Port;
import cgv.edgerouting.PortBasedRouting;
import cgv.interaction.History;
import cgv.layout.Layout;
import cgv.util.GeomUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.media.opengl.GLJPanel;
import javax.swing.JFrame;
import javax.vecmath.Point2f;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rest of the graph view: poster, background, tooltips, focus, ported routing, history. */
public class GraphViewExtrasTest
{
	/**
	 * Set by show and shared by the helpers; stays null in a test that never calls show.
	 */
	private JFrame frame;
	private GraphViewPanel graph;
	private TreeViewPanel tree;
	private ClusteredGraph cg;

	private void show(final ClusteredGraph g) throws Exception
	{
		cg = g;
		frame = Gui.show(Gui.onEdt(() -> {
			javax.swing.JPanel both = new javax.swing.JPanel(new java.awt.GridLayout(1, 2));
			tree = new TreeViewPanel();
			tree.setClusteredGraph(cg);
			graph = new GraphViewPanel();
			graph.setClusteredGraph(cg);
			both.add(tree);
			both.add(graph);
			return both;
		}));
		waitUntilDrawn(cg.getRoot());
	}

	private void waitUntilDrawn(final Node parent) throws Exception
	{
		Gui.waitFor("drawn", () -> {
			for (Node n : parent.getChildren())
				if (n.actualLocation.x == -1 && n.actualLocation.y == -1) return false;
			// and the view port and expand animations have run out
			return parent.getLayoutStatus() == cgv.layout.Layout.LayoutStatus.LAYOUT_DONE && graph.currentAnimation() == null;
		});
	}

	@After
	public void close() throws Exception
	{
		// frame is null when a test never shows a view, as in the focus test.
		if (frame != null) Gui.onEdt(() -> { frame.dispose(); return null; });
	}

	private Point2f onScreen(final Point2f world) throws Exception
	{
		return Gui.onEdt(() -> {
			// A copy of the world point is mapped so the caller's point is left unchanged.
			Point2f p = new Point2f(world);
			graph.worldToView(p);
			return p;
		});
	}

	private static int count(BufferedImage image, Color color)
	{
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
			{
				Color c = new Color(image.getRGB(x, y));
				// Looser than a near-exact match: against white, (240,240,240) differs by 45 and
				// counts, while (230,230,230) differs by 75 and does not.
				if (Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen()) + Math.abs(c.getBlue() - color.getBlue()) < 60) n++;
			}
		return n;
	}

	@Test
	public void keyXWritesThePosterTilesInTheWorkingFolder() throws Exception
	{
		show(cgv.io.Reader.readTulipGraph());
		// With the grid hidden, the non-white pixels in the tiles come from the graph rather than
		// from grid lines.
		Gui.onEdt(() -> { graph.setShowGrid(false); return null; });
		// Tiles from earlier runs are deleted first, because the test counts matching files in the
		// working folder.
		for (File old : new File(".").listFiles((d, name) -> name.startsWith("poster.tile"))) old.delete();
		final int width = graph.getWidth();
		// The click comes before the key press, so the key goes to the view.
		Gui.click(graph, 20, 300, 1);
		Gui.type(KeyEvent.VK_X);
		Gui.waitFor("twelve tiles", () -> new File(".").listFiles((d, name) -> name.startsWith("poster.tile")).length == 12);
		// All twelve names can exist before the last file is fully written, so there is a short
		// pause before the tiles are read.
		Thread.sleep(500);
		int ink = 0;
		for (File tile : new File(".").listFiles((d, name) -> name.startsWith("poster.tile")))
		{
			BufferedImage image = ImageIO.read(tile);
			assertEquals(1024, image.getWidth());
			// Ink is the number of pixels not near white, summed over all the tiles.
			ink += image.getWidth() * image.getHeight() - count(image, Color.WHITE);
		}
		assertTrue("the graph on the poster: " + ink, ink > 2000);
		assertTrue(new File("poster.tile02x03.png").exists());
		// the view keeps its own size and still draws
		assertEquals(width, graph.getWidth());
		BufferedImage view = new Robot().createScreenCapture(Gui.onEdt(() -> new Rectangle(graph.getLocationOnScreen(), graph.getSize())));
		// At least one pixel of the view must be other than white.
		assertTrue(count(view, Color.WHITE) < view.getWidth() * view.getHeight());
	}

	@Test
	public void aBackgroundImageShowsBehindTheGraph() throws Exception
	{
		show(ClusteredGraph.createRandomGraph());
		BufferedImage blue = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = blue.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		File file = new File(Files.createTempDirectory("bg").toFile(), "blue.png");
		ImageIO.write(blue, "png", file);
		Gui.onEdt(() -> { graph.setBackground(file.toURI().toURL()); graph.repaint(); return null; });
		final Rectangle area = Gui.onEdt(() -> new Rectangle(graph.getLocationOnScreen(), graph.getSize()));
		final Robot robot = new Robot();
		// Polled until more than a tenth of the view's area is near blue.
		Gui.waitFor("blue behind the graph", () -> count(robot.createScreenCapture(area), Color.BLUE) > area.width * area.height / 10);
	}

	@Test
	public void theLensFadesOnlyWhatLiesOutsideIt() throws Exception
	{
		ClusteredGraph two = new ClusteredGraph();
		for (String id : new String[] {"a", "b"}) two.createNode(Node.NodeType.Plain, id).setParent(two.getRoot());
		two.createEdge(two.findNode("a"), two.findNode("b"), false);
		two.initialize(null);
		show(two);
		final Rectangle area = Gui.onEdt(() -> new Rectangle(graph.getLocationOnScreen(), graph.getSize()));
		final Robot robot = new Robot();
		final BufferedImage before = robot.createScreenCapture(area);
		// the lens over the grid in the top left corner, away from the two nodes
		final int r = graph.getLensRadius(), cx = r + 10, cy = r + 10;
		Gui.onEdt(() -> { graph.setShowLens(true); graph.setLensLocation(cx, cy); return null; });
		final int[] inside = new int[1];
		Gui.waitFor("the grid outside the lens faded", () -> {
			BufferedImage after = robot.createScreenCapture(area);
			int outside = 0;
			inside[0] = 0;
			for (int x = 0; x < area.width; x++)
				for (int y = 0; y < area.height / 2; y++)
				{
					double d = Math.hypot(x - cx, y - cy);
					// Unchanged pixels are skipped, and so is a band within 5 pixels of the rim,
					// so the lens's own outline counts neither inside nor outside.
					if (before.getRGB(x, y) == after.getRGB(x, y) || Math.abs(d - r) < 5) continue;
					if (d < r) inside[0]++;
					else outside++;
				}
			return outside > 100;
		});
		// Fewer than 10 changed pixels inside the lens, while more than 100 changed outside it.
		assertTrue("changed inside the lens: " + inside[0], inside[0] < 10);
	}

	@Test
	public void tooltipsStayHiddenOnceTurnedOff() throws Exception
	{
		show(ClusteredGraph.createRandomGraph());
		final GLJPanel glPanel = Gui.find(graph, GLJPanel.class);
		Gui.onEdt(() -> { graph.setShowToolTips(true); return null; });
		Node a = cg.findNode("1"), b = cg.findNode("2");
		Point2f p = onScreen(a.actualLocation);
		Gui.click(graph, (int) p.x, (int) p.y, 0);
		Gui.waitFor("a tooltip", () -> glPanel.getToolTipText() != null);
		Gui.onEdt(() -> { graph.setShowToolTips(false); return null; });
		// Turning tooltips off clears the current text at once, and moving over node 2 afterwards
		// sets none.
		assertNull(glPanel.getToolTipText());
		p = onScreen(b.actualLocation);
		Gui.click(graph, (int) p.x, (int) p.y, 0);
		assertNull(glPanel.getToolTipText());
	}

	@Test
	public void focusingALeafLeavesItsParentsBounds() throws Exception
	{
		ClusteredGraph g = cgv.io.Reader.readTulipGraph();
		Node leaf = g.findNode("4");
		Rectangle2D.Float before = new Rectangle2D.Float();
		// The bounds are copied first, so the comparison still holds if the same rectangle object
		// is changed in place.
		before.setFrame(leaf.getParent().getBounds());
		assertNotNull(GeomUtil.computeViewPortForNodes(800, 600, List.of(leaf)));
		assertEquals(before, leaf.getParent().getBounds());
	}

	/** Two clusters of six directly under the root, four edges between them and a leaf joined to both, at fixed places. */
	private static ClusteredGraph twoClustersUnderTheRoot()
	{
		ClusteredGraph g = new ClusteredGraph();
		Node[][] members = new Node[2][6];
		for (int c = 0; c < 2; c++)
		{
			Node cluster = g.createNode(Node.NodeType.Plain, c == 0 ? "west" : "east");
			cluster.setParent(g.getRoot());
			// Clusters sit at x -200 and x 200, with members on a circle of radius 60 at angles of
			// 0 to 5 radians.
			cluster.setRelativeLocation(c == 0 ? -200 : 200, 0);
			cluster.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
			for (int i = 0; i < 6; i++)
			{
				members[c][i] = g.createNode(Node.NodeType.Plain, cluster.getLabel() + i);
				members[c][i].setParent(cluster);
				members[c][i].setRelativeLocation(60 * (float) Math.cos(i), 60 * (float) Math.sin(i));
				// Each cluster's six members form a chain of five edges; four cross edges and the
				// hub's two edges bring the total to 16.
				if (i > 0) g.createEdge(members[c][i - 1], members[c][i], false);
			}
		}
		for (int i = 0; i < 4; i++) g.createEdge(members[0][i], members[1][i], false);
		Node hub = g.createNode(Node.NodeType.Plain, "hub");
		hub.setParent(g.getRoot());
		hub.setRelativeLocation(0, 200);
		g.createEdge(hub, members[0][5], false);
		g.createEdge(hub, members[1][5], false);
		g.getRoot().setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
		g.initialize(null);
		return g;
	}

	@Test
	public void portedRoutingPutsPortsOnTheClustersAndCtrlWheelBendsTheGroup() throws Exception
	{
		show(twoClustersUnderTheRoot());
		final Node west = cg.findNode("west"), east = cg.findNode("east");
		// A single command expands both clusters, after which each one's children must be placed.
		Gui.onEdt(() -> { cg.createExpandCollapseCommand(graph, List.of(west, east)); return null; });
		waitUntilDrawn(west);
		waitUntilDrawn(east);
		Gui.click(graph, graph.getWidth() / 2, graph.getHeight() - 20, 1);
		// the click counts as a single click once the double-click delay is over; until then a
		// pointer moved on would take it where it goes
		java.lang.reflect.Field clickTimer = AbstractViewPanel.class.getDeclaredField("clickTimer");
		clickTimer.setAccessible(true);
		final javax.swing.Timer timer = (javax.swing.Timer) clickTimer.get(graph);
		Gui.waitFor("the single click handled", () -> !timer.isRunning());
		Robot keys = new Robot();
		// Shift is held down through a Robot while E is pressed and released.
		keys.keyPress(KeyEvent.VK_SHIFT);
		keys.keyPress(KeyEvent.VK_E);
		keys.keyRelease(KeyEvent.VK_E);
		keys.keyRelease(KeyEvent.VK_SHIFT);
		keys.waitForIdle();
		Gui.waitFor("ported routing", () -> graph.getEdgeRoutingMode() == GraphViewPanel.EdgeRoutingMode.Ported);
		java.lang.reflect.Field field = GraphViewPanel.class.getDeclaredField("portBasedRouting");
		field.setAccessible(true);
		final PortBasedRouting routing = (PortBasedRouting) field.get(graph);
		// Positions are checked only after each of the four ports and its edge group are valid.
		Gui.waitFor("ports placed", () -> {
			for (Port port : routing.getPorts()) if (!port.isValid() || !port.getEdgeGroup().isValid()) return false;
			return routing.getPorts().size() == 4;
		});
		for (Port port : routing.getPorts())
		{
			// west is at x -200 and east at x 200, so a port facing the other cluster lies nearer
			// x 0, with |x| under 200.
			Node cluster = port.getClusterNode();
			assertTrue(port + " on a cluster", cluster == west || cluster == east);
			// on the side of its cluster that faces the other cluster
			assertTrue(port.toString(), Math.abs(port.getLocation().x) < Math.abs(cluster.getAbsoluteLocation().x));
		}
		Port port = routing.getPorts().get(0);
		Point2f p = onScreen(port.getLocation());
		Gui.click(graph, (int) p.x, (int) p.y, 0);
		Gui.waitFor("the port active", () -> routing.getActivePort() != null);
		EdgeGroup group = routing.getActivePort().getEdgeGroup();
		float beta = group.getBeta();
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_CONTROL);
		// Three wheel notches with Control held; only a change in beta is checked, not its
		// direction.
		robot.mouseWheel(-3);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		robot.waitForIdle();
		Gui.waitFor("the beta changed", () -> group.getBeta() != beta);
	}

	@Test
	public void undoRedoAndHomeBringBackTheEarlierState() throws Exception
	{
		show(cgv.io.Reader.readTulipGraph());
		final Node cc = cg.getRoot().getChildren().get(0);
		// home is called before the commands, so the later home returns to a state in which cc is
		// collapsed.
		Gui.onEdt(() -> { History.getInstance().home(); cg.createExpandCollapseCommand(graph, cc); return null; });
		assertTrue(cc.isExpanded());
		waitUntilDrawn(cc);
		Gui.onEdt(() -> { cg.createSelectCommand(graph, cc.getChildren().get(0)); return null; });

		// Undo reverses the commands in order: first the select, then the expand.
		Gui.onEdt(() -> { History.getInstance().undo(); return null; });
		assertFalse(cc.getChildren().get(0).isSelected());
		Gui.onEdt(() -> { History.getInstance().undo(); return null; });
		assertFalse(cc.isExpanded());
		// A collapsed cc is back in the antichain, and redoing the expand takes it out again.
		assertTrue(cg.getAntichainNodes().contains(cc));
		Gui.onEdt(() -> { History.getInstance().redo(); return null; });
		assertTrue(cc.isExpanded());
		assertFalse(cg.getAntichainNodes().contains(cc));
		// the tree lists the opened node's children below it
		Gui.waitFor("the children listed", () -> tree.getElementAt(new java.awt.Point(5, tree.getRowHeight() + 2)) != null
				&& ((Node) tree.getElementAt(new java.awt.Point(5, tree.getRowHeight() + 2))).getParent() == cc);
		Gui.onEdt(() -> { History.getInstance().home(); return null; });
		assertFalse(cc.isExpanded());
	}
}
