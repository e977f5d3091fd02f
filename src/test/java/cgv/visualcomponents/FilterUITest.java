/*
 * Puts a FilterManager's UI beside a GraphViewPanel that drops filtered nodes, and drives the UI
 * through its combo boxes, spinner, buttons and text field on the EDT. Whether a node is drawn is
 * found by clicking at its view location and checking that it became the active node. The one test
 * builds a hub with six leaves and adds a degree threshold, then lowers and raises it. It writes
 * the filter to a file and reads it back, removes it, and then adds a label filter typed one
 * character at a time.
 */
package cgv.visualcomponents;

import cgv.Gui;
import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.filtering.Filter;
import cgv.filtering.FilterFactory;
import cgv.filtering.FilterManager;
import cgv.filtering.FilterUI;

import java.awt.GridLayout;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.vecmath.Point2f;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The filter panel beside a graph view: the view follows the filters that the panel edits. */
public class FilterUITest
{
	/**
	 * Set inside the EDT lambda that builds the frame and read by drawn, so drawn only works after
	 * the frame is shown.
	 */
	private GraphViewPanel graph;

	/** Whether the pointer over the node's place finds it, that is, whether it is drawn. */
	private boolean drawn(final Node n) throws Exception
	{
		// A copy of the node's location is mapped to view coordinates, leaving the node's own
		// point unchanged.
		Point2f p = Gui.onEdt(() -> {
			Point2f q = new Point2f(n.actualLocation);
			graph.worldToView(q);
			return q;
		});
		Gui.click(graph, (int) p.x, (int) p.y, 0);
		return Gui.onEdt(() -> graph.getClusteredGraph().getActiveNode() == n);
	}

	private void waitUntilDrawn(Node n, boolean shown) throws Exception
	{
		// Up to 50 retries 200 ms apart, about ten seconds, and then a final assertion that names
		// the node on failure.
		for (int i = 0; i < 50 && drawn(n) != shown; i++) Thread.sleep(200);
		assertEquals(n.id + " drawn", shown, drawn(n));
	}

	@Test
	public void aDegreeThresholdHidesLowDegreeNodesUntilItIsChangedOrRemoved() throws Exception
	{
		// a hub joined to six leaves, and two leaves joined to each other
		final ClusteredGraph cg = new ClusteredGraph();
		Node hub = cg.createNode(Node.NodeType.Plain, "hub");
		hub.setParent(cg.getRoot());
		for (int i = 0; i < 6; i++)
		{
			Node leaf = cg.createNode(Node.NodeType.Plain, "leaf" + i);
			leaf.setParent(cg.getRoot());
			cg.createEdge(hub, leaf, false);
		}
		Node leaf = cg.findNode("leaf0");
		cg.createEdge(leaf, cg.findNode("leaf1"), false);
		// Degrees after this: hub 6, leaf0 and leaf1 2, the other four leaves 1.
		cg.initialize(null);

		final FilterManager manager = new FilterManager(cg.getNodeFilter(), cg.getNodeAttributes());
		final FilterUI ui = Gui.onEdt(() -> manager.getFilterUI());
		JFrame frame = Gui.show(Gui.onEdt(() -> {
			graph = new GraphViewPanel();
			graph.setClusteredGraph(cg);
			graph.setDropFilteredNodes(true);
			JPanel both = new JPanel(new GridLayout(1, 2));
			both.add(ui);
			both.add(graph);
			return both;
		}));
		try
		{
			// An x of -1 marks a node not yet placed; leaf5 is the last node created.
			Gui.waitFor("drawn", () -> cg.findNode("leaf5").actualLocation.x != -1);
			waitUntilDrawn(leaf, true);

			final JComboBox<?>[] boxes = Gui.findAll(ui, JComboBox.class).toArray(new JComboBox<?>[0]);
			final JSpinner threshold = Gui.findAll(ui, JSpinner.class).get(0);
			Gui.onEdt(() -> {
				// The boxes are taken in component order, the first three being filter type,
				// attribute and predicate. With GREATER than 3, the hub's degree 6 passes and
				// leaf0's degree 2 does not.
				boxes[0].setSelectedItem("threshold");
				boxes[1].setSelectedItem("DEGREE");
				boxes[2].setSelectedItem(cgv.filtering.ThresholdFilter.Predicate.GREATER);
				threshold.setValue(3.0);
				for (AbstractButton b : Gui.findAll(ui, AbstractButton.class))
					if ("Add".equals(b.getText())) b.doClick();
				return null;
			});
				// Adding the filter has already filtered the node when the EDT call returns; only
				// the drawing follows later.
				assertTrue(cg.isNodeFiltered(leaf));
			assertFalse(cg.isNodeFiltered(hub));
			waitUntilDrawn(leaf, false);
			assertTrue(drawn(hub));

			// the added filter is selected: lowering its threshold shows the leaves again
			Gui.onEdt(() -> { threshold.setValue(1.0); return null; });
			// leaf0's degree 2 is above 1, so it passes again.
			assertFalse(cg.isNodeFiltered(leaf));
			waitUntilDrawn(leaf, true);

			// written and read back, the filter filters the same nodes
			Gui.onEdt(() -> { threshold.setValue(2.0); return null; });
			File file = new File(Files.createTempDirectory("filter").toFile(), "nodes.xml");
			FilterFactory.toFile(cg.getNodeFilter(), file);
			Filter back = FilterFactory.fromFile(file.toURI().toURL());
			for (Node n : cg.getGraphNodes())
				assertEquals(n.id, cg.getNodeFilter().canPass(n), back.canPass(n));
			assertFalse(back.canPass(cg.findNode("leaf3")));

			// removing it restores all
			Gui.onEdt(() -> {
				for (AbstractButton b : Gui.findAll(ui, AbstractButton.class))
					if ("Remove".equals(b.getText())) b.doClick();
				return null;
			});
			for (Node n : cg.getGraphNodes())
				assertFalse(cg.isNodeFiltered(n));
			// After Remove, the filter tree's root has a single child left.
			assertEquals(1, Gui.find(ui, JTree.class).getModel().getChildCount(Gui.find(ui, JTree.class).getModel().getRoot()));

			// a label pattern typed key by key is handed on only while it compiles
			JTextField typed = null;
			for (JTextField field : Gui.findAll(ui, JTextField.class))
				if (field.getClass() == JTextField.class) typed = field;
			final javax.swing.text.Document text = typed.getDocument();
			Gui.onEdt(() -> {
				boxes[0].setSelectedItem("label");
				for (AbstractButton b : Gui.findAll(ui, AbstractButton.class))
					if ("Add".equals(b.getText())) b.doClick();
				return null;
			});
			for (char c : "(hub|leaf1)".toCharArray())
			{
				// Each character is its own edit, so patterns such as "(hub" or "(hub|leaf1" pass
				// by on the way. None of them compiles, and the hub stays unfiltered after each
				// one.
				Gui.onEdt(() -> { text.insertString(text.getLength(), String.valueOf(c), null); return null; });
				assertFalse(cg.isNodeFiltered(hub));
			}
			// The finished pattern matches hub and leaf1 only, so leaf2 is filtered and leaf1 is
			// not.
			assertTrue(cg.isNodeFiltered(cg.findNode("leaf2")));
			assertFalse(cg.isNodeFiltered(cg.findNode("leaf1")));
			waitUntilDrawn(cg.findNode("leaf2"), false);
		}
		finally
		{
			frame.dispose();
		}
	}
}
