package cgv.filtering;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

		// the start filter is DEGREE GREATER 0, on an attribute filter
		assertEquals("DEGREE", ((AttributeFilter) ((CompositeFilter) ((CompositeFilter) cg.getNodeFilter()).getFilters().get(0)).getFilters().get(0)).getAttribute());
		assertEquals(0, lonely.getIntAttributeValue(Node.N_DEGREE));
		assertFalse(cg.isNodeFiltered(lonely));
		assertFalse(cg.isNodeFiltered(a));

		ThresholdFilter smaller = FilterFactory.newThresholdFilter(Node.N_DEGREE, ThresholdFilter.Predicate.SMALLER, 1);
		assertTrue(smaller.canPass(lonely) && smaller.canPass(a));
		ThresholdFilter greater = FilterFactory.newThresholdFilter(Node.N_DEGREE, ThresholdFilter.Predicate.GREATER, 1);
		assertFalse(greater.canPass(lonely));
		assertTrue(greater.canPass(a));
	}
}
