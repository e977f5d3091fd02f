/*
 * Checks the ClusteredGraph API on the small hierarchy described in the class comment, rebuilt and
 * initialized before each test. It covers the antichain of visible nodes under expand and collapse
 * commands, selection and a lockable active element, listeners that hear events and can cancel
 * them, colouring by attribute, scaling of positions, edge equality, cluster labels, and attribute
 * averages after another graph is hooked below a leaf. Commands name the test itself as their
 * source.
 */
package cgv.datastructures;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A graph built in code: root with clusters A {a1, a2 {x, y}} and B {b1}; edges a1-a2, a1-b1, x-y. */
public class ClusteredGraphTest
{
	private ClusteredGraph cg;
	private Node a, b, a1, a2, b1, x, y;

	private Node node(String id, Node parent)
	{
		// Each node's keyword is its own id.
		Node n = cg.createNode(Node.NodeType.Plain, id);
		n.addKeyword(id);
		n.setParent(parent);
		return n;
	}

	@Before
	public void buildAndInitialize()
	{
		cg = new ClusteredGraph();
		a = node("A", cg.getRoot());
		b = node("B", cg.getRoot());
		a1 = node("a1", a);
		a2 = node("a2", a);
		b1 = node("b1", b);
		x = node("x", a2);
		y = node("y", a2);
		cg.createEdge(a1, a2, false);
		cg.createEdge(a1, b1, false);
		cg.createEdge(x, y, false);
		// initialize runs once the whole hierarchy and its edges exist.
		cg.initialize(null);
	}

	private static HashSet<Node> set(List<Node> nodes)
	{
		return new HashSet<Node>(nodes);
	}

	@Test
	public void theAntichainFollowsExpandAndCollapse()
	{
		// At first only the root's children A and B are visible.
		assertEquals(set(Arrays.asList(a, b)), set(cg.getAntichainNodes()));
		// the edge a1-b1 shows as an edge between the clusters
		assertEquals(1, cg.getAntichainEdges().size());
		assertTrue(a.isConnectedTo(b));

		cg.expandCollapseNode(this, a);
		assertEquals(set(Arrays.asList(a1, a2, b)), set(cg.getAntichainNodes()));
		// With A open, a1-a2 and a1-b1 (seen as a1-B) are the two visible edges.
		assertEquals(2, cg.getAntichainEdges().size());

		// On an open A the same command closes it again.
		cg.createExpandCollapseCommand(this, a);
		assertEquals(set(Arrays.asList(a, b)), set(cg.getAntichainNodes()));
		// a leaf cannot be opened, nor can the expanded root be closed
		assertNull(cg.createExpandCollapseCommand(this, b1));
		assertNull(cg.createExpandCollapseCommand(this, cg.getRoot()));
	}

	@Test
	public void deepAndFullExpandOpenEverythingAboveOrBelow()
	{
		// A deep expand of x opens every ancestor of x, so both A and a2.
		cg.createDeepExpandCommand(this, x);
		assertTrue(a.isExpanded() && a2.isExpanded());
		assertEquals(set(Arrays.asList(a1, x, y, b)), set(cg.getAntichainNodes()));

		// Collapsing x and y closes their parent a2; collapsing a1 and a2 next closes A.
		cg.createFullCollapseCommand(this, Arrays.asList(x, y));
		assertFalse(a2.isExpanded());
		cg.createFullCollapseCommand(this, Arrays.asList(a1, a2));
		assertEquals(set(Arrays.asList(a, b)), set(cg.getAntichainNodes()));

		// A full expand opens everything below A and B down to the leaves.
		cg.createFullExpandCommand(this, Arrays.asList(a, b));
		assertEquals(set(Arrays.asList(a1, x, y, b1)), set(cg.getAntichainNodes()));
	}

	@Test
	public void selectionAndTheLockedActiveElement()
	{
		cg.createSelectCommand(this, Arrays.asList(a, b));
		assertTrue(a.isSelected() && b.isSelected() && cg.hasSelectedNodes());
		// a is already selected, so the command changes nothing and comes back null.
		assertNull("nothing left to select", cg.createSelectCommand(this, a));
		cg.createDeselectCommand(this, Arrays.asList(a, b));
		assertFalse(cg.hasSelectedNodes());

		assertTrue(cg.setActiveElement(this, a));
		cg.lockActiveElement(this);
		// While locked, setActiveElement refuses a new element and returns false.
		assertFalse(cg.setActiveElement(this, b));
		assertSame(a, cg.getActiveNode());
		cg.unlockActiveElement(this);
		assertTrue(cg.setActiveElement(this, b));
	}

	@Test
	public void listenersHearFocusAndCanCancelAnExpand()
	{
		final StringBuilder heard = new StringBuilder();
		GraphListener listener = new GraphListener() {
			// Cancelling the open event before it happens stops the expand, so A stays closed.
			public void beforeGraphEvent(GraphEvent e) { if (e.isNodeOpenedEvent()) e.cancelEvent(); }
			public void afterGraphEvent(GraphEvent e) { heard.append(e.isNodeFocusedEvent() ? "focused " : "other "); }
		};
		cg.addGraphListener(listener);
		cg.focusNode(this, b);
		// Focusing b produces exactly one after-event, and it is a focus event.
		assertEquals("focused ", heard.toString());
		cg.expandCollapseNode(this, a);
		assertFalse(a.isExpanded());
	}

	@Test
	public void attributesColourTheNodesAndPositionsScale()
	{
		cg.expandCollapseNode(this, a);
		// The colour is looked up from each node's N_DEGREE value with A open, and b and a1 must
		// get different colours.
		Color low = cg.getElementColor(b, Node.N_DEGREE), high = cg.getElementColor(a1, Node.N_DEGREE);
		assertNotEquals(low, high);

		a1.setRelativeLocation(0, 0);
		a2.setRelativeLocation(50, 20);
		cg.scaleNodePositionsToFixedLayoutSize();
		// An x span of 50 becomes about 1000, a factor of about 20.
		assertEquals(1000, a2.getRelativeLocation().x - a1.getRelativeLocation().x, 1);
	}

	@Test
	public void anUndirectedEdgeMatchesTheReversedOrderOfAnUndirectedEdgeOnly()
	{
		Edge undirected = new Edge(a1, b1, false);
		// Undirected edges match in either order, but a directed and an undirected edge never
		// match, whichever side is compared.
		assertTrue(undirected.equals(new Edge(b1, a1, false)));
		assertFalse(undirected.equals(new Edge(b1, a1, true)));
		assertFalse(new Edge(b1, a1, true).equals(undirected));
	}

	@Test
	public void aClusterWithoutKeywordsIsLabelledByItsMostWeightedWords()
	{
		Node cluster = cg.createNode(Node.NodeType.Plain, "C");
		cluster.setParent(cg.getRoot());
		for (String word : new String[] {"heart", "heart", "heart", "lung"})
		{
			// Appending the child count makes the ids heart0, heart1, heart2 and lung3 unique.
			Node leaf = cg.createNode(Node.NodeType.Plain, word + cluster.getChildCount());
			leaf.addKeyword(word);
			// Each leaf weighs 1, so heart weighs 3 and lung 1, and the label lists heart first.
			leaf.setAttributeValue(Node.N_MRV, 1f);
			leaf.setParent(cluster);
		}
		assertEquals("heart, lung", cluster.getLabel());
	}

	@Test
	public void hookingAGraphBelowALeafSumsTheLeavesAfresh()
	{
		a1.setAttributeValue("SCORE", 2f);
		x.setAttributeValue("SCORE", 4f);
		y.setAttributeValue("SCORE", 6f);
		b1.setAttributeValue("SCORE", 8f);
		cg.initialize(null);
		// A's SCORE is the mean of its leaves a1, x and y: (2 + 4 + 6) / 3 = 4.
		assertEquals(4, a.getFloatAttributeValue("SCORE"), 1e-6);

		ClusteredGraph span = new ClusteredGraph();
		for (String id : new String[] {"p", "q"})
		{
			Node n = span.createNode(Node.NodeType.Plain, id);
			n.setAttributeValue("SCORE", 8f);
			n.setParent(span.getRoot());
		}
		cg.hookClusteredGraphBelowNode(b1, span);
		assertEquals(4, a.getFloatAttributeValue("SCORE"), 1e-6);
		assertEquals(8, b.getFloatAttributeValue("SCORE"), 1e-6);
		// b1 is no longer a leaf, so the root averages a1, x, y, p and q: (2 + 4 + 6 + 8 + 8) / 5
		// = 28/5.
		assertEquals(28 / 5f, cg.getRoot().getFloatAttributeValue("SCORE"), 1e-5);
	}

	@Test
	public void aRandomGraphHasItsHundredNodes()
	{
		// The generated graph puts 100 nodes directly under the root and shows more than 100 edges
		// among them.
		ClusteredGraph random = ClusteredGraph.createRandomGraph();
		assertEquals(100, random.getRoot().getChildCount());
		assertTrue(random.getAntichainEdges().size() > 100);
	}
}
