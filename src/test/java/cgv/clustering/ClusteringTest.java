/*
 * Builds small graphs node by node and checks how each clustering step rearranges the hierarchy
 * below a node: processGraph, Markov clustering with its contraction of too many clusters,
 * biconnected components, peel-one, buckets, the quad tree and connected components. Each test
 * starts from a fresh graph, and the node helper creates each id once as a Plain child of the
 * root, so edge and clique can name nodes freely. Most tests call initialize before clustering,
 * and the processGraph test calls it again afterwards. The last test shows that a cancelled worker
 * stops each algorithm before it changes the root's children.
 */
package cgv.clustering;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.layout.Layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.vecmath.Point2f;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ClusteringTest
{
	private ClusteredGraph cg;
	/**
	 * Maps each id to its node; it is cleared along with the graph, so ids never carry over
	 * between tests.
	 */
	private final Map<String, Node> nodes = new HashMap<String, Node>();

	@Before
	public void newGraph()
	{
		cg = new ClusteredGraph();
		nodes.clear();
	}

	private Node node(String id)
	{
		// A repeated id reuses its node, so clique("a", "b", "c") followed by edge("a", "d") gives
		// four nodes, not five.
		if (!nodes.containsKey(id))
		{
			Node n = cg.createNode(Node.NodeType.Plain, id);
			n.addKeyword("n" + id);
			n.setParent(cg.getRoot());
			nodes.put(id, n);
		}
		return nodes.get(id);
	}

	private void edge(String a, String b)
	{
		cg.createEdge(node(a), node(b), false);
	}

	/** A complete graph on the given ids. */
	private void clique(String... ids)
	{
		// Starting j at i + 1 takes each unordered pair once, so k ids give k(k − 1)/2 edges; five
		// ids give 10.
		for (int i = 0; i < ids.length; i++)
			for (int j = i + 1; j < ids.length; j++)
				edge(ids[i], ids[j]);
	}

	private static List<Node> ofType(Node top, Node.NodeType type)
	{
		List<Node> found = new ArrayList<Node>();
		// Every descendant of top is checked, so matches at any depth are found, in the order
		// getDescendants returns them.
		for (Node n : top.getDescendants())
			if (n.getNodeType() == type) found.add(n);
		return found;
	}

	@Test
	public void processGraphClustersComponentsFringeAndBiconnectedGroups()
	{
		clique("g1", "g2", "g3", "g4", "g5");
		clique("h1", "h2", "h3", "h4", "h5");
		// c joins the two dense groups: a cut vertex
		edge("c", "g1"); edge("c", "g2"); edge("c", "h1"); edge("c", "h2");
		// a pendant tree on g3
		edge("t1", "g3"); edge("t2", "t1"); edge("t3", "t1");
		// a second component and a lone node
		edge("p1", "p2");
		// z has no edges, so it forms a component of its own.
		node("z");
		cg.initialize(null);

		assertTrue(cg.processGraph(false, null));
		// initialize runs again because processGraph has rebuilt the hierarchy under the root.
		cg.initialize(null);

		// Three components: the two cliques with c and the tree, the pair p1-p2, and z.
		assertEquals(3, cg.getRoot().getChildCount());
		for (Node cc : cg.getRoot().getChildren())
			assertEquals(Node.NodeType.ConnectedComponent, cc.getNodeType());
		assertSame(node("p1").getParent(), node("p2").getParent());
		assertEquals(1, node("z").getParent().getChildCount());

		Node big = node("g1");
		while (big.getParent() != cg.getRoot()) big = big.getParent();
		List<Node> subTrees = ofType(big, Node.NodeType.SubTree);
		assertEquals(1, subTrees.size());
		// t1, t2 and t3 hang from g3 as a tree with no cycle, so they are collected into one
		// SubTree rather than a biconnected group.
		assertEquals(new HashSet<Node>(List.of(node("t1"), node("t2"), node("t3"))), new HashSet<Node>(subTrees.get(0).getChildren()));

		List<Node> bccs = ofType(big, Node.NodeType.BiConnectedComponent);
		// c lies on both cliques, so there are two biconnected groups; c can sit in only one, and
		// a clone stands in for it in the other.
		assertEquals(2, bccs.size());
		assertTrue(bccs.get(0).isAncestor(big) || bccs.get(0).getParent() == big);
		List<Node> clones = ofType(big, Node.NodeType.Clone);
		assertEquals(1, clones.size());
		// The clone's id joins CLONE_, a label of its biconnected group and the original id, while
		// its keyword is copied from c.
		assertEquals("CLONE_BCC2_c", clones.get(0).id);
		assertEquals("nc", clones.get(0).getKeyword(0));
		// the two groups end up apart, each with c or its clone
		Node gBcc = ancestorOfType(node("g4"), Node.NodeType.BiConnectedComponent);
		Node hBcc = ancestorOfType(node("h4"), Node.NodeType.BiConnectedComponent);
		assertFalse(gBcc == hBcc);
		// The tree on g3 ends up in the g group, since t1 hangs from g3.
		assertTrue(node("g5").isAncestor(gBcc) && node("h5").isAncestor(hBcc) && node("t1").isAncestor(gBcc));
		// Which group keeps c and which gets the clone is not fixed, so both outcomes pass.
		assertTrue((node("c").isAncestor(gBcc) && clones.get(0).isAncestor(hBcc)) || (node("c").isAncestor(hBcc) && clones.get(0).isAncestor(gBcc)));

		// every node in one place, with unique ids that are not plain numbers
		HashSet<String> ids = new HashSet<String>();
		for (Node n : cg.getRoot().getDescendants())
		{
			assertTrue(ids.add(n.id));
			if (n.getNodeType() != Node.NodeType.Plain) assertFalse(n.id.matches("\\d+"));
		}
		// The 17 plain nodes are g1-g5, h1-h5, c, t1-t3, p1, p2 and z (5 + 5 + 1 + 3 + 2 + 1);
		// getGraphNodes counts the clone too, so it is subtracted.
		assertEquals(17, cg.getGraphNodes().size() - clones.size());
	}

	private static Node ancestorOfType(Node n, Node.NodeType type)
	{
		// The search starts at the parent, so n itself is never returned; null means no ancestor
		// has the type.
		for (Node p = n.getParent(); p != null; p = p.getParent())
			if (p.getNodeType() == type) return p;
		return null;
	}

	@Test
	public void markovClusteringSeparatesTwoDenseGroupsJoinedByOneEdge()
	{
		clique("a1", "a2", "a3", "a4", "a5", "a6");
		clique("b1", "b2", "b3", "b4", "b5", "b6");
		// A single bridge joins the two six-cliques, the one edge Markov clustering should cut.
		edge("a1", "b1");
		cg.initialize(null);
		new MarkovClustering(cg, cg.getRoot()).cluster(null);

		assertEquals(2, cg.getRoot().getChildCount());
		for (Node cluster : cg.getRoot().getChildren())
		{
			assertEquals(Node.NodeType.MCLCluster, cluster.getNodeType());
			assertEquals(6, cluster.getChildCount());
			// The first letter of the first member's id names its group, a or b, and every member
			// must share it.
			String group = cluster.getChildren().get(0).id.substring(0, 1);
			for (Node member : cluster.getChildren())
				assertTrue(member.id.startsWith(group));
		}
		assertEquals(1, node("a3").getDepth() - 1);
	}

	@Test
	public void contractionGroupsTheClustersWhileThereAreTooMany()
	{
		// 20 K4s in a ring, each joined to the next by two edges: MCL finds 20 clusters, more than a node should hold;
		// their flows tie, so the nodes are created in a shuffled order
		List<String> ids = new ArrayList<String>();
		for (int t = 0; t < 20; t++)
			for (String m : List.of("a", "b", "c", "d")) ids.add("g" + t + m);
		// The fixed seed makes the shuffle, and so the node creation order, the same on every run.
		Collections.shuffle(ids, new Random(3));
		for (String id : ids) node(id);
		for (int t = 0; t < 20; t++)
		{
			clique("g" + t + "a", "g" + t + "b", "g" + t + "c", "g" + t + "d");
			// Each K4's c and d link to the next K4's a and b, and modulo 20 closes the ring from
			// 19 back to 0.
			edge("g" + t + "c", "g" + ((t + 1) % 20) + "a");
			edge("g" + t + "d", "g" + ((t + 1) % 20) + "b");
		}
		cg.initialize(null);
		new MarkovClustering(cg, cg.getRoot()).cluster(null);

		// Contraction brings the root down to at most MAX_CHILDREN children while all 80 leaves
		// stay below it.
		assertTrue(cg.getRoot().getChildCount() <= MarkovClustering.MAX_CHILDREN);
		assertFalse(ofType(cg.getRoot(), Node.NodeType.ContractionCluster).isEmpty());
		assertEquals(80, cg.getRoot().getCurrentLeafNodes().size());
		for (int t = 0; t < 20; t++)
		{
			// Contraction groups whole MCL clusters: each K4 still forms one MCL cluster of
			// exactly its four nodes.
			Node cluster = node("g" + t + "a").getParent();
			assertEquals(Node.NodeType.MCLCluster, cluster.getNodeType());
			assertEquals(4, cluster.getChildCount());
			for (String m : List.of("b", "c", "d")) assertSame(cluster, node("g" + t + m).getParent());
		}
	}

	@Test
	public void aNodeWithFewChildrenIsLeftAsItIs()
	{
		clique("a", "b", "c");
		cg.initialize(null);
		new MarkovClustering(cg, cg.getRoot()).cluster(null);
		// Biconnected clustering returns 1 for the single triangle, yet no step changes the root's
		// three children.
		assertEquals(1, new BiConnectedComponentClustering(cg, cg.getRoot()).cluster(null));
		new PeelOneClustering(cg, cg.getRoot()).cluster(null);
		new BucketClustering(cg, cg.getRoot()).cluster(null);
		new QuadTreeClustering(cg, cg.getRoot()).cluster(null);
		assertEquals(3, cg.getRoot().getChildCount());
		// a is a leaf, so clustering below it adds nothing.
		new ConnectedComponentClustering(cg, node("a")).cluster(null);
		assertEquals(0, node("a").getChildCount());
	}

	@Test
	public void bucketsCapTheChildrenOfTheRoot()
	{
		// One hundred isolated nodes, with no edges, so only bucketing can group them.
		for (int i = 0; i < 100; i++) node("" + i);
		cg.initialize(null);
		new BucketClustering(cg, cg.getRoot()).cluster(null);
		assertTrue(cg.getRoot().getChildCount() <= BucketClustering.MAX_CHILDREN);
		assertEquals(Node.NodeType.Bucket, cg.getRoot().getChildren().get(0).getNodeType());
		assertEquals(100, cg.getRoot().getCurrentLeafNodes().size());
	}

	@Test
	public void quadTreeSplitsPointsInFourCornersAndKeepsTheirPositions()
	{
		Map<Node, Point2f> at = new HashMap<Node, Point2f>();
		for (int corner = 0; corner < 4; corner++)
			for (int i = 0; i < 5; i++)
			{
				Node n = node(corner + "_" + i);
				// corner % 2 picks x at 0 or 100 and corner / 2 picks y at 0 or 100; corner 3, i 2
				// gives (102, 101), and each corner's points span at most 4 by 2.
				Point2f p = new Point2f((corner % 2) * 100 + i, (corner / 2) * 100 + i * 0.5f);
				n.setAbsoluteLocation(p);
				at.put(n, p);
			}
		// No edges exist, so the cells can only come from the positions set above.
		new QuadTreeClustering(cg, cg.getRoot()).cluster(null);

		assertEquals(4, cg.getRoot().getChildCount());
		for (Node cell : cg.getRoot().getChildren())
		{
			assertEquals(5, cell.getChildCount());
			// Each cell comes out already marked LAYOUT_DONE.
			assertEquals(Layout.LayoutStatus.LAYOUT_DONE, cell.getLayoutStatus());
			String corner = cell.getChildren().get(0).id.substring(0, 1);
			for (Node n : cell.getChildren())
				assertTrue(n.id.startsWith(corner));
		}
		for (Map.Entry<Node, Point2f> e : at.entrySet())
		{
			// Every point has a grandparent: it sits in a cell below the root.
			assertNotNull(e.getKey().getParent().getParent());
			assertEquals(e.getValue().x, e.getKey().getAbsoluteLocation().x, 1e-3);
			assertEquals(e.getValue().y, e.getKey().getAbsoluteLocation().y, 1e-3);
		}
	}

	@Test
	public void aCancelledWorkerStopsEveryClusteringBeforeItChangesTheHierarchy()
	{
		clique("g1", "g2", "g3", "g4", "g5");
		clique("h1", "h2", "h3", "h4", "h5");
		edge("c", "g1"); edge("c", "g2"); edge("c", "h1"); edge("c", "h2");
		edge("t1", "g3"); edge("t2", "t1");
		// Twenty loose nodes on a 5-by-4 grid with spacing 10, next to the cliques, the cut vertex
		// c and the tree.
		for (int i = 0; i < 20; i++) node("z" + i).setAbsoluteLocation(new Point2f(i % 5 * 10, i / 5 * 10));
		cg.initialize(null);
		cg.computePEEL(cg.getRoot(), null);
		cgv.threading.SwingWorkerEx<Void, Void> cancelled = new cgv.threading.SwingWorkerEx<Void, Void>() {
			@Override
			protected Void doInBackground() { return null; }
		};
		// The worker is cancelled before any use and never run; only its cancelled state is passed
		// to each algorithm.
		cancelled.cancel(true);
		List<Node> before = new ArrayList<Node>(cg.getRoot().getChildren());

		new ConnectedComponentClustering(cg, cg.getRoot()).cluster(cancelled);
		new PeelOneClustering(cg, cg.getRoot()).cluster(cancelled);
		new BiConnectedComponentClustering(cg, cg.getRoot()).cluster(cancelled);
		new MarkovClustering(cg, cg.getRoot()).cluster(cancelled);
		new BucketClustering(cg, cg.getRoot()).cluster(cancelled);
		// List equality checks the same children in the same order.
		assertEquals(before, cg.getRoot().getChildren());
	}
}
