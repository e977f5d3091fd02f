/*
 * Builds the ICD-10 Explorer's ACMViews on a bundled tabular XML file, whose URL is passed in a
 * system property. It then finds the tree, search and graph panels and the graph they share. The
 * tests drive the views with clicks, keys and typed text and check the effects: colours on screen,
 * and a double click opening a chapter in every view. They also check that a click makes a node
 * active and that keys toggle the grid and the nodes, that the tree's expand box opens a chapter,
 * and that a search selection opens the hit's ancestors.
 */
package cgv.visualcomponents;

import cgv.Gui;
import cgv.applications.ICD10Explorer;
import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;

import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.vecmath.Point2f;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The tree, search and graph views as the ICD-10 Explorer joins them, driven with mouse and keys. */
public class ICD10ExplorerViewsTest
{
	private JFrame frame;
	private TreeViewPanel tree;
	private SearchViewPanel search;
	private GraphViewPanel graph;
	private ClusteredGraph cg;

	@Before
	public void showTheProgramsViews() throws Exception
	{
		URL data = getClass().getResource("/data/ICD-10/icd10cm_tabular_2011.xml");
		// The resource URL is put in the property before the views are created.
		System.setProperty("cgv.icd10.url", data.toString());
		ICD10Explorer.ACMViews views = Gui.onEdt(() -> new ICD10Explorer.ACMViews());
		frame = Gui.show(views);
		tree = Gui.find(views, TreeViewPanel.class);
		search = Gui.find(views, SearchViewPanel.class);
		graph = Gui.find(views, GraphViewPanel.class);
		cg = graph.getClusteredGraph();
		waitUntilDrawn(cg.getRoot());
	}

	@After
	public void close() throws Exception
	{
		Gui.onEdt(() -> { frame.dispose(); return null; });
	}

	private void waitUntilDrawn(final Node parent) throws Exception
	{
		// drawn where they stay: the view port and expand animations have run out
		Gui.waitFor("children of " + parent.id + " drawn", () -> {
			// (-1, -1) marks a child not yet placed; unlike the other graph view tests, the root's
			// layout status is not checked here.
			for (Node child : parent.getChildren())
				if (child.actualLocation.x == -1 && child.actualLocation.y == -1) return false;
			return graph.currentAnimation() == null;
		});
	}

	private Point2f onScreen(final Node node) throws Exception
	{
		return Gui.onEdt(() -> {
			Point2f p = new Point2f(node.actualLocation);
			graph.worldToView(p);
			return p;
		});
	}

	@Test
	public void theGraphViewDrawsTheChaptersWithTheirLabels() throws Exception
	{
		java.awt.Rectangle area = Gui.onEdt(() -> new java.awt.Rectangle(graph.getLocationOnScreen(), graph.getSize()));
		java.awt.image.BufferedImage shot = new java.awt.Robot().createScreenCapture(area);
		int green = 0, dark = 0, light = 0;
		for (int px = 0; px < shot.getWidth(); px++)
			for (int py = 0; py < shot.getHeight(); py++)
			{
				java.awt.Color c = new java.awt.Color(shot.getRGB(px, py));
				// The tests run in order and each pixel lands in at most one class: green when G
				// exceeds R by more than 40 and B by more than 20, dark when the channel sum is
				// under 200, light when it is over 700. For example (250,250,250) sums to 750 and
				// counts as light.
				if (c.getGreen() > c.getRed() + 40 && c.getGreen() > c.getBlue() + 20) green++;
				else if (c.getRed() + c.getGreen() + c.getBlue() < 200) dark++;
				else if (c.getRed() + c.getGreen() + c.getBlue() > 700) light++;
			}
		assertTrue("nodes drawn: " + green, green > 500);
		assertTrue("labels drawn: " + dark, dark > 200);
		assertTrue("white background: " + light, light > area.width * area.height / 2);
	}

	@Test
	public void doubleClickInTheGraphViewOpensTheNodeInEveryView() throws Exception
	{
		// Node "4" is chapter IV; the click count of 2 makes a double click at its centre.
		final Node chapter = cg.findNode("4");
		Point2f p = onScreen(chapter);
		Gui.click(graph, (int) p.x, (int) p.y, 2);
		Gui.waitFor("chapter IV opened", () -> chapter.isExpanded());
		waitUntilDrawn(chapter);
		assertTrue(tree.isShowing());
		// The point lies in the third row, where the first section of chapter IV, [E00-E07], is
		// expected.
		Gui.waitFor("sections listed in the tree", () -> tree.getElementAt(new java.awt.Point(5, 2 * tree.getRowHeight() + 2)) == cg.findNode("[E00-E07]"));
	}

	@Test
	public void clickInTheGraphViewFocusesAndKeysChangeTheView() throws Exception
	{
		Node chapter = cg.findNode("9");
		Point2f p = onScreen(chapter);
		Gui.click(graph, (int) p.x, (int) p.y, 1);
		Gui.waitFor("chapter IX active", () -> cg.getActiveNode() == chapter);
		boolean grid = graph.isShowGrid(), nodes = graph.isShowNodes();
		// G and N are compared against the values read before the keys, so each key must flip its
		// setting whatever the setting was.
		Gui.type(KeyEvent.VK_G, KeyEvent.VK_N);
		Gui.waitFor("grid and nodes toggled", () -> graph.isShowGrid() != grid && graph.isShowNodes() != nodes);
	}

	@Test
	public void theTreesExpandBoxOpensAChapter() throws Exception
	{
		final Node chapter = cg.findNode("9");
		int row = cg.getRoot().getChildren().indexOf(chapter);
		// Rows follow the root's children in order while they are collapsed. x 8 is over the
		// expand box, and y is the middle of the row: index 8 with rows 20 high gives 170.
		Gui.click(tree, 8, row * tree.getRowHeight() + tree.getRowHeight() / 2, 1);
		Gui.waitFor("chapter IX opened", () -> chapter.isExpanded());
		waitUntilDrawn(chapter);
	}

	@Test
	public void typingSearchesAndPickingAHitOpensItsAncestors() throws Exception
	{
		final JTextField field = Gui.find(search, JTextField.class);
		final JList<?> hits = Gui.find(search, JList.class);
		Gui.onEdt(() -> { field.setText("HEART"); return null; });
		// "HEART" gives four hits in this data file.
		Gui.waitFor("four hits", () -> hits.getModel().getSize() == 4);
		final Node code = cg.findNode("I11.9");
		Gui.onEdt(() -> { hits.setSelectedValue(code, false); return null; });
		// Selecting a hit makes it active and opens I11, [I10-I15] and chapter 9 by the time the
		// EDT call returns. Chapter 4 stays closed, and the hit count stays at 4.
		assertSame(code, cg.getActiveNode());
		assertTrue(cg.findNode("I11").isExpanded() && cg.findNode("[I10-I15]").isExpanded() && cg.findNode("9").isExpanded());
		assertFalse(cg.findNode("4").isExpanded());
		assertEquals(4, hits.getModel().getSize());
	}
}
