/*
 * Builds a window with a tree view and a graph view over one random clustered graph, with both
 * tool bars stacked above them, then drives it with clicks, key presses and button clicks and
 * checks the settings dialog and tool bars against the views' getters. Each test gets a fresh
 * window from show, and close disposes every window afterwards, so openDialog in one test does not
 * find a dialog left showing by another. Changes to Swing components run inside Gui.onEdt, while
 * outcomes of key presses are awaited with Gui.waitFor. The tool-bar test also undoes through the
 * History singleton.
 */
package cgv.visualcomponents;

import cgv.Gui;
import cgv.datastructures.ClusteredGraph;
import cgv.interaction.History;
import cgv.util.CGVViewSettingsDialog;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings dialog of a caller's views, and the tool bars of subclasses. */
public class SettingsAndToolBarsTest
{
	/** A caller's subclass that shows the tool bars. */
	static class GraphViewWithToolBar extends GraphViewPanel
	{
		JToolBar bar() { return getToolBar(); }
	}

	static class TreeViewWithToolBar extends TreeViewPanel
	{
		JToolBar bar() { return getToolBar(); }
	}

	private JFrame frame;
	private GraphViewWithToolBar graph;
	private TreeViewWithToolBar tree;
	private JToolBar graphBar, treeBar;

	@Before
	public void show() throws Exception
	{
		final ClusteredGraph cg = ClusteredGraph.createRandomGraph();
		// All components are created and wired on the event thread, and graphBar and treeBar are
		// captured there so the tests can search them later without calling bar again.
		frame = Gui.show(Gui.onEdt(() -> {
			graph = new GraphViewWithToolBar();
			tree = new TreeViewWithToolBar();
			graph.setClusteredGraph(cg);
			tree.setClusteredGraph(cg);
			graphBar = graph.bar();
			treeBar = tree.bar();
			JPanel views = new JPanel(new GridLayout(1, 2));
			views.add(tree);
			views.add(graph);
			JPanel all = new JPanel(new java.awt.BorderLayout());
			all.add(views, java.awt.BorderLayout.CENTER);
			JPanel bars = new JPanel(new GridLayout(2, 1));
			bars.add(graphBar);
			bars.add(treeBar);
			all.add(bars, java.awt.BorderLayout.NORTH);
			return all;
		}));
	}

	@After
	public void close() throws Exception
	{
		Gui.onEdt(() -> {
			// Disposing every window, the frame and any settings dialog, keeps leftover dialogs
			// out of later tests.
			for (Window w : Window.getWindows()) w.dispose();
			return null;
		});
	}

	private static CGVViewSettingsDialog openDialog()
	{
		for (Window w : Window.getWindows())
			if (w instanceof CGVViewSettingsDialog && w.isShowing()) return (CGVViewSettingsDialog) w;
		return null;
	}

	/**
	 * A button matches on its text, and any JComponent, buttons included, on its tooltip, which is
	 * how the tool-bar sliders are found. The first match in Gui.findAll's order wins, and null
	 * comes back when none matches, so a chained isSelected then throws NullPointerException.
	 */
	private static <T extends Component> T named(java.awt.Container c, Class<T> type, String text)
	{
		for (T t : Gui.findAll(c, type))
			if (t instanceof AbstractButton && text.equals(((AbstractButton) t).getText())) return t;
			else if (t instanceof javax.swing.JComponent && text.equals(((javax.swing.JComponent) t).getToolTipText())) return t;
		return null;
	}

	/** The slider inside the panel titled as given. */
	private static JSlider slider(java.awt.Container c, String title)
	{
		// Only a JPanel whose TitledBorder has exactly this title counts, and the first JSlider
		// inside it is returned; null when no panel carries the title.
		for (JPanel p : Gui.findAll(c, JPanel.class))
			if (p.getBorder() instanceof TitledBorder && title.equals(((TitledBorder) p.getBorder()).getTitle()))
				return Gui.find(p, JSlider.class);
		return null;
	}

	@Test
	public void keyPOpensTheGraphViewsSettingsAndApplyChangesTheView() throws Exception
	{
		Gui.click(graph, 300, 300, 1);
		Gui.type(KeyEvent.VK_P);
		// Requires both a showing dialog and the view's isShowSettings flag, since the key press
		// is handled after type returns.
		Gui.waitFor("the dialog shown", () -> openDialog() != null && graph.isShowSettings());
		final CGVViewSettingsDialog dialog = openDialog();
		assertEquals(graph.getPreferredNodeRadius(), slider(dialog, "Node Radius").getValue());
		assertTrue(named(dialog, AbstractButton.class, "Straight Edges").isSelected());

		// Bundled Edges and Plain Edges sit in separate groups, routing and style, as both stay
		// selected in the tool bar afterwards; the asserts below read the view, not the dialog.
		Gui.onEdt(() -> {
			slider(dialog, "Node Radius").setValue(40);
			named(dialog, AbstractButton.class, "Bundled Edges").doClick();
			named(dialog, AbstractButton.class, "Show Labels").doClick();
			named(dialog, AbstractButton.class, "Plain Edges").doClick();
			named(dialog, JButton.class, "Apply").doClick();
			return null;
		});
		assertEquals(40, graph.getPreferredNodeRadius());
		assertEquals(GraphViewPanel.EdgeRoutingMode.Bundled, graph.getEdgeRoutingMode());
		assertFalse(graph.isShowLabels());
		// the tool bar follows the change made in the dialog
		assertTrue(named(graphBar, AbstractButton.class, "Bundled Edges").isSelected());
		assertTrue(named(graphBar, AbstractButton.class, "Plain Edges").isSelected());

		// closing the dialog clears the flag, and p opens it again
		Gui.onEdt(() -> { dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)); return null; });
		assertFalse(graph.isShowSettings() || dialog.isShowing());
		assertFalse(named(graphBar, AbstractButton.class, "Settings").isSelected());
		Gui.click(graph, 300, 300, 1);
		Gui.type(KeyEvent.VK_P);
		// Equality with the first dialog means a second P shows the same dialog object again, not
		// a new one.
		Gui.waitFor("the dialog shown again", () -> openDialog() == dialog);
	}

	@Test
	public void theTreeViewsSettingsTakeTheSmallestRowHeight() throws Exception
	{
		Gui.onEdt(() -> { named(treeBar, AbstractButton.class, "Settings").doClick(); return null; });
		Gui.waitFor("the dialog shown", () -> openDialog() != null && tree.isShowSettings());
		final CGVViewSettingsDialog dialog = openDialog();
		final JSlider rows = slider(dialog, "Row Height");
		assertEquals(tree.getRowHeight(), rows.getValue());
		Gui.onEdt(() -> {
			// The assert after OK expects a row height of 1, so the slider's minimum must be 1; OK
			// also closes the dialog and clears the tree's flag.
			rows.setValue(rows.getMinimum());
			named(dialog, JButton.class, "OK").doClick();
			return null;
		});
		assertEquals(1, tree.getRowHeight());
		assertFalse(tree.isShowSettings() || dialog.isShowing());
		Gui.onEdt(() -> { tree.paintImmediately(tree.getBounds()); return null; });
	}

	@Test
	public void theGraphToolBarChangesTheViewAsUndoableCommands() throws Exception
	{
		Gui.onEdt(() -> {
			named(graphBar, AbstractButton.class, "Nodes").doClick();
			named(graphBar, AbstractButton.class, "Ported Edges").doClick();
			return null;
		});
		assertFalse(graph.isShowNodes());
		assertEquals(GraphViewPanel.EdgeRoutingMode.Ported, graph.getEdgeRoutingMode());

		Gui.onEdt(() -> { named(graphBar, AbstractButton.class, "Edges").doClick(); return null; });
		assertFalse(graph.isShowEdges());
		// With edges hidden, all five style and routing buttons are disabled; the style name
		// serves as the failure message.
		for (String style : new String[] {"Plain Edges", "Weight Proportional Edges", "Straight Edges", "Ported Edges", "Bundled Edges"})
			assertFalse(style, named(graphBar, AbstractButton.class, style).isEnabled());

		// undo brings back the edges, and the tool bar follows
		Gui.onEdt(() -> { History.getInstance().undo(); return null; });
		assertTrue(graph.isShowEdges());
		assertTrue(named(graphBar, AbstractButton.class, "Plain Edges").isEnabled());
		Gui.onEdt(() -> { History.getInstance().undo(); return null; });
		assertEquals(GraphViewPanel.EdgeRoutingMode.Straight, graph.getEdgeRoutingMode());
		assertTrue(named(graphBar, AbstractButton.class, "Straight Edges").isSelected());

		// a change made elsewhere, by key, shows in the tool bar
		Gui.click(graph, 300, 300, 1);
		Gui.type(KeyEvent.VK_N);
		Gui.waitFor("nodes shown again", () -> graph.isShowNodes() && named(graphBar, AbstractButton.class, "Nodes").isSelected());
	}

	@Test
	public void theTreeToolBarZoomsAndMagnifies() throws Exception
	{
		final JSlider zoom = (JSlider) named(treeBar, JSlider.class, "Zoom"), fishEye = (JSlider) named(treeBar, JSlider.class, "Fisheye Magnification");
		// Both sliders map one to one onto the tree: zoom 20 gives row height 20, and fisheye 5
		// gives magnification 5.0f.
		Gui.onEdt(() -> { zoom.setValue(20); fishEye.setValue(5); return null; });
		assertEquals(20, tree.getRowHeight());
		assertEquals(5f, tree.getFishEyeMagnification(), 0);
		// The link also runs back: row height 14 set on the tree moves the zoom slider to 14.
		Gui.onEdt(() -> { tree.setRowHeight(14); return null; });
		assertEquals(14, zoom.getValue());
	}
}
