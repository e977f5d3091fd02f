/*
 * Reads small graph files from the test resources by the same path a caller uses, then checks the
 * clusters the reader builds and shows them in a tree view and a graph view side by side. The wlis
 * file must come out as two connected components holding a subtree; the dot file must keep each
 * point at its LON and LAT position after the view lays it out. Frames are disposed in finally
 * blocks.
 */
package cgv.clustering;

import cgv.Gui;
import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.io.Reader;
import cgv.visualcomponents.GraphViewPanel;
import cgv.visualcomponents.TreeViewPanel;

import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Graph files that the readers cluster, read as a caller reads them and shown in the views. */
public class ClusteredReadsTest
{
	private static ClusteredGraph read(String name) throws Exception
	{
		// The reader is chosen for the resource, started with execute, and its graph collected
		// with get, in that order.
		Reader reader = Reader.getInstance(ClusteredReadsTest.class.getResource("/io/" + name));
		reader.execute();
		return reader.get();
	}

	private static JFrame show(final ClusteredGraph cg) throws Exception
	{
		return Gui.show(Gui.onEdt(() -> {
			// One row of two cells: the tree view on the left, the graph view on the right, both
			// bound to the same graph.
			JPanel views = new JPanel(new GridLayout(1, 2));
			TreeViewPanel tree = new TreeViewPanel();
			tree.setClusteredGraph(cg);
			GraphViewPanel graph = new GraphViewPanel();
			graph.setClusteredGraph(cg);
			views.add(tree);
			views.add(graph);
			return views;
		}));
	}

	@Test
	public void aWlisFileComesOutClusteredAndShowsInTheViews() throws Exception
	{
		final ClusteredGraph cg = read("clusters.wlis");
		assertEquals(2, cg.getRoot().getChildCount());
		for (Node cc : cg.getRoot().getChildren())
			assertEquals(Node.NodeType.ConnectedComponent, cc.getNodeType());
		// The node with id 12 carries the keyword n12, so ids and labels read from the file stay
		// apart.
		assertEquals("n12", cg.findNode("12").getKeyword(0));
		assertEquals(Node.NodeType.SubTree, cg.findNode("13").getParent().getNodeType());

		JFrame frame = show(cg);
		try
		{
			Gui.waitFor("the clusters drawn", () -> {
				for (Node n : cg.getAntichainNodes())
					if (n.actualLocation.x == -1 && n.actualLocation.y == -1) return false;
				// Besides every visible node being placed, more than two visible nodes are
				// required, so the view must have opened past the two component nodes.
				return cg.getAntichainNodes().size() > 2;
			});
		}
		finally
		{
			frame.dispose();
		}
	}

	@Test
	public void aDotFileKeepsItsMapPositionsInTheGraphView() throws Exception
	{
		final ClusteredGraph cg = read("map.dot");
		assertEquals(4, cg.getRoot().getChildCount());
		JFrame frame = show(cg);
		try
		{
			Thread.sleep(3000);
			Gui.waitFor("the points drawn", () -> cg.findNode("p3_4").actualLocation.x != -1);
			for (Node n : cg.getGraphNodes())
			{
				// A tolerance of 0.001 allows float rounding only; the view's layout must not move
				// a node away from its map coordinates.
				assertEquals(n.getFloatAttributeValue("LON"), n.getAbsoluteLocation().x, 1e-3);
				assertEquals(n.getFloatAttributeValue("LAT"), n.getAbsoluteLocation().y, 1e-3);
			}
			// p0_0 sits exactly two levels below the root, with one cluster between them.
			assertTrue(cg.findNode("p0_0").getParent().getParent() == cg.getRoot());
		}
		finally
		{
			frame.dispose();
		}
	}
}
