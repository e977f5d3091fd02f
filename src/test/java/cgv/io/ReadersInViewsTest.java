/*
 * Loads graphs from several file readers and static readers and shows each in a frame with a tree
 * view beside a graph view. Each graph must give every child of the root a drawn location before
 * its frame is disposed. A second test expands the cluster above leaf 100 and then the leaf
 * through the graph view's expand-collapse command, and checks the three children, a keyword and
 * an edge that the leaf's span brings in. The graphView field is set inside show on the event
 * thread and later passed to that command.
 */
package cgv.io;

import cgv.Gui;
import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.visualcomponents.GraphViewPanel;
import cgv.visualcomponents.TreeViewPanel;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Graphs that the readers build, shown in the views; opening a spanned leaf reads its span. */
public class ReadersInViewsTest
{
	private GraphViewPanel graphView;

	private JFrame show(final ClusteredGraph cg) throws Exception
	{
		return Gui.show(Gui.onEdt(() -> {
			JPanel views = new JPanel(new GridLayout(1, 2));
			TreeViewPanel tree = new TreeViewPanel();
			tree.setClusteredGraph(cg);
			graphView = new GraphViewPanel();
			graphView.setClusteredGraph(cg);
			views.add(tree);
			views.add(graphView);
			return views;
		}));
	}

	/**
	 * Waits through Gui.waitFor until no node is left at (-1, -1), the location the check treats
	 * as not yet drawn; an empty list passes at once.
	 */
	private static void waitUntilDrawn(final List<Node> nodes) throws Exception
	{
		Gui.waitFor("nodes drawn", () -> {
			for (Node n : nodes)
				if (n.actualLocation.x == -1 && n.actualLocation.y == -1) return false;
			return true;
		});
	}

	@Test
	public void eachReadersGraphShowsInTheGraphView() throws Exception
	{
		String[] files = {"span.top.dfs.wadj", "map.dot", "graph.graphml", "graph.xgmml", "steps.wadj_t", "clusters.wlis"};
		List<ClusteredGraph> graphs = new ArrayList<ClusteredGraph>();
		for (String file : files)
			graphs.add(ReadersTest.read(ReadersTest.resource(file)));
		graphs.add(Reader.readTulipGraph());
		graphs.add(Reader.readMathGraph());
		graphs.add(Reader.readACMHierarchy(ReadersTest.resource("acm.xml")));
		for (ClusteredGraph cg : graphs)
		{
			// Disposing in finally keeps one graph's failure or timeout from leaving a window open
			// for the next.
			JFrame frame = show(cg);
			try
			{
				waitUntilDrawn(cg.getRoot().getChildren());
			}
			finally
			{
				frame.dispose();
			}
		}
	}

	@Test
	public void openingASpannedLeafReadsItsSpan() throws Exception
	{
		final ClusteredGraph cg = ReadersTest.read(ReadersTest.resource("span.top.dfs.wadj"));
		final Node left = cg.findNode("100");
		JFrame frame = show(cg);
		try
		{
			// the user opens the cluster that holds the leaf, then the leaf
			Gui.onEdt(() -> cg.createExpandCollapseCommand(graphView, left.getParent()));
			waitUntilDrawn(left.getParent().getChildren());
			Gui.onEdt(() -> cg.createExpandCollapseCommand(graphView, left));
			// The children do not appear at the moment the command call returns, so the test waits
			// for the leaf to report itself expanded with exactly three children before asserting.
			Gui.waitFor("the span of 100 read and opened", () -> left.isExpanded() && left.getChildCount() == 3);
			List<String> ids = new ArrayList<String>();
			for (Node n : left.getChildren()) ids.add(n.id);
			assertEquals(java.util.Set.of("1", "2", "3"), new java.util.HashSet<String>(ids));
			assertEquals("three", cg.findNode("3").getKeyword(0));
			// the edge out of the span ends at the known node above its target
			assertEquals(true, cg.findNode("3").isConnectedTo(cg.findNode("200")));
			waitUntilDrawn(left.getChildren());
		}
		finally
		{
			frame.dispose();
		}
	}
}
