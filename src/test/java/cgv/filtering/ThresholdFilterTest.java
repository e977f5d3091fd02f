/*
 * Builds a three-node graph in which one node has no edges, initializes it and checks that the
 * start filter leaves both the edgeless node and an edge's endpoint unfiltered.
 */
package cgv.filtering;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ThresholdFilterTest
{
	@Test
	public void thresholdsAreInclusiveSoTheStartFilterKeepsNodesWithoutEdges()
	{
		ClusteredGraph cg = new ClusteredGraph();
		Node lonely = cg.createNode(Node.NodeType.Plain, "lonely");
		lonely.setParent(cg.getRoot());
		Node a = cg.createNode(Node.NodeType.Plain, "a"), b = cg.createNode(Node.NodeType.Plain, "b");
		a.setParent(cg.getRoot());
		b.setParent(cg.getRoot());
		cg.createEdge(a, b, false);
		cg.initialize(null);

		// the start filter is DEGREE GREATER 0
		assertEquals(0, lonely.getIntAttributeValue(Node.N_DEGREE));
		// Degree 0 still passes a GREATER 0 start filter, which holds only if the bound counts as
		// met.
		assertFalse(cg.isNodeFiltered(lonely));
		assertFalse(cg.isNodeFiltered(a));
	}
}
