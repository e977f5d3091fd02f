/*
 * Tests that the ICD-10 explorer shows a tree view, a search view and a graph view that share one
 * clustered graph read from the bundled XML data, whether it is started through main, hosted as an
 * applet or built as a bare views panel over a stream. The system property is set once before all
 * tests, so every launch path starts with it in place. Each test then finds the three panels in
 * the displayed content and checks their titled borders, the chapter keywords, the ancestry of one
 * code, the graph view's settings and that the chapters get drawn. Frames are disposed in finally
 * blocks, so a failing assertion leaves no window open.
 */
package cgv.applications;

import cgv.Gui;
import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.visualcomponents.GraphViewPanel;
import cgv.visualcomponents.SearchViewPanel;
import cgv.visualcomponents.TreeViewPanel;

import java.awt.Container;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.border.TitledBorder;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ICD10ExplorerTest
{
	/**
	 * getResource returns null when the file is not on the test classpath, so the setup's toString
	 * call would then throw before any test runs.
	 */
	static final URL DATA = ICD10ExplorerTest.class.getResource("/data/ICD-10/icd10cm_tabular_2011.xml");

	@BeforeClass
	public static void pointTheProgramAtTheBundledData()
	{
		System.setProperty("cgv.icd10.url", DATA.toString());
	}

	@Test
	public void mainShowsTheThreeViewsOnTheIcd10Graph() throws Exception
	{
		ICD10Explorer.main(new String[0]);
		// main returns void and hands back no frame, so the test looks the window up by its exact
		// title.
		JFrame frame = Gui.waitForFrame("ICD-10 Explorer (powered by CGV)");
		try
		{
			assertViewsShowTheIcd10Graph(frame.getContentPane());
		}
		finally
		{
			frame.dispose();
		}
	}

	@Test
	public void appletBuildsTheSameContentForItsHost() throws Exception
	{
		// The applet is constructed on the event dispatch thread, then driven through init and
		// start in the order a host calls them.
		final ICD10Explorer applet = Gui.onEdt(() -> new ICD10Explorer());
		applet.init();
		applet.start();
		JFrame frame = Gui.show(applet);
		try
		{
			assertViewsShowTheIcd10Graph(applet.getContentPane());
		}
		finally
		{
			// Teardown runs stop before destroy, the reverse of start and init, and only then
			// disposes the frame.
			applet.stop();
			applet.destroy();
			frame.dispose();
		}
	}

	@Test
	public void icd10ViewsShowTheGraphOfTheGivenStream() throws Exception
	{
		// openStream gives this constructor a fresh stream of the same data, so this path does not
		// go through the system property.
		ICD10Explorer.ICD10Views views = Gui.onEdt(() -> new ICD10Explorer.ICD10Views(DATA.openStream()));
		JFrame frame = Gui.show(views);
		try
		{
			assertViewsShowTheIcd10Graph(views);
		}
		finally
		{
			frame.dispose();
		}
	}

	@Test
	public void anUnreachableUrlGivesTheRootAlone() throws Exception
	{
		// Nothing listens on port 1 of localhost, so the read fails; the reader still returns a
		// graph, with only a root and no children, rather than throwing.
		ClusteredGraph cg = cgv.io.Reader.readICD10(new URL("http://localhost:1/missing.xml"));
		assertEquals(0, cg.getRoot().getChildCount());
	}

	private static void assertViewsShowTheIcd10Graph(final Container content) throws Exception
	{
		// The panels are looked up on the event dispatch thread, because walking the component
		// tree reads Swing state.
		final TreeViewPanel tree = Gui.onEdt(() -> Gui.find(content, TreeViewPanel.class));
		final SearchViewPanel search = Gui.onEdt(() -> Gui.find(content, SearchViewPanel.class));
		final GraphViewPanel graph = Gui.onEdt(() -> Gui.find(content, GraphViewPanel.class));
		ClusteredGraph cg = tree.getClusteredGraph();
		// assertSame demands one shared instance, not equal copies, so a selection or expansion in
		// one view is seen by the others.
		assertSame(cg, search.getClusteredGraph());
		assertSame(cg, graph.getClusteredGraph());

		List<String> titles = new ArrayList<String>();
		// Titles are collected in the order findAll returns the components, so the assertion below
		// checks both which titled borders exist and their order, and that there is no fourth.
		for (JComponent c : Gui.findAll(content, JComponent.class))
			if (c.getBorder() instanceof TitledBorder) titles.add(((TitledBorder) c.getBorder()).getTitle());
		assertEquals(Arrays.asList("Classification Hierarchy", "Search", "Relations"), titles);

		List<String> chapters = new ArrayList<String>();
		// Keyword 0 of each child of the root is its display label; the bundled data yields
		// exactly these four chapters, in this order.
		for (Node chapter : cg.getRoot().getChildren()) chapters.add(chapter.getKeyword(0));
		assertEquals(Arrays.asList("I - Certain infectious and parasitic diseases (A00-B99)",
				"IV - Endocrine, nutritional and metabolic diseases (E00-E89)",
				"IX - Diseases of the circulatory system (I00-I99)",
				"X - Diseases of the respiratory system (J00-J99)"), chapters);
		// The chain is code E11.65, whose parent has the id E11, whose own parent is the block
		// labelled E08-E13, so codes are nested by category and block.
		Node code = cg.findNode("E11.65");
		assertEquals("E11.65 - Type 2 diabetes mellitus with hyperglycemia", code.getKeyword(0));
		assertEquals("E11", code.getParent().id);
		assertEquals("[E08-E13] - Diabetes mellitus", code.getParent().getParent().getKeyword(0));

		assertEquals(GraphViewPanel.EdgeRoutingMode.Straight, graph.getEdgeRoutingMode());
		assertEquals("LOCAL_DEGREE", graph.getNodeColorAttribute());
		// the graph view lays out and draws the chapters by itself
		Gui.waitFor("chapters drawn in the graph view", () -> {
			for (Node chapter : cg.getRoot().getChildren())
				if (chapter.actualLocation.x == -1 && chapter.actualLocation.y == -1) return false;
			return true;
		});
		// isShowing is true only when each panel sits in a displayed window, so all three views
		// must be visible at once.
		assertTrue(tree.isShowing() && search.isShowing() && graph.isShowing());
	}
}
