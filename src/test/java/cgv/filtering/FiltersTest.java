/*
 * Tests filters built through FilterFactory on seven nodes, six with SCORE 0 to 5 and one without.
 * It covers threshold, range, label, and, or and not predicates, a filter set on the graph, the
 * graph's FilterManager, and a filter tree written to XML and read back. A listener counts
 * filter-changed events, so the tests can check that a change fires one event and an unchanged
 * value fires none.
 */
package cgv.filtering;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.GraphEvent;
import cgv.datastructures.GraphListener;
import cgv.datastructures.Node;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class FiltersTest
{
	private ClusteredGraph cg;
	private final List<Node> nodes = new ArrayList<Node>();
	/**
	 * JUnit 4 makes a new instance for each test, so the count starts at zero every time.
	 */
	private int filterEvents = 0;
	private final GraphListener listener = new GraphListener() {
		public void beforeGraphEvent(GraphEvent e) {}
		public void afterGraphEvent(GraphEvent e) { if (e.isFilterChangedEvent()) filterEvents++; }
	};

	/** Nodes "Alpha 0" .. "Alpha 5" with SCORE 0 .. 5, and "Beta" without a score. */
	@Before
	public void graph()
	{
		cg = new ClusteredGraph();
		for (int i = 0; i < 6; i++)
		{
			// The ids "0" to "5" match the scores, so the passing ids can be read as scores.
			Node n = cg.createNode(Node.NodeType.Plain, "" + i);
			n.addKeyword("Alpha " + i);
			n.setParent(cg.getRoot());
			n.setAttributeValue("SCORE", (float) i);
			nodes.add(n);
		}
		Node beta = cg.createNode(Node.NodeType.Plain, "beta");
		beta.addKeyword("Beta");
		beta.setParent(cg.getRoot());
		nodes.add(beta);
		cg.initialize(null);
		// The listener is added last, so events fired while the graph is built are not counted.
		cg.addGraphListener(listener);
	}

	private String passing(Filter f)
	{
		StringBuilder sb = new StringBuilder();
		for (Node n : nodes)
			if (f.canPass(n)) sb.append(n.id).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void predicatesOfThresholdsRangesLabelsAndGroups()
	{
		// beta has no SCORE, so it passes every score filter.
		assertEquals("2 beta", passing(FilterFactory.newThresholdFilter("SCORE", ThresholdFilter.Predicate.EQUALS, 2)));
		// GREATER passes the threshold itself: 3, 4 and 5 pass.
		assertEquals("3 4 5 beta", passing(FilterFactory.newThresholdFilter("SCORE", ThresholdFilter.Predicate.GREATER, 3)));
		// ranges include both bounds; an element without the value passes
		assertEquals("1 2 3 beta", passing(FilterFactory.newRangeFilter("SCORE", 1, 3)));
		// labels: case-insensitive, anywhere in the label, as a regular expression
		assertEquals("4 beta", passing(FilterFactory.newLabelFilter("ETA|a 4")));
		assertEquals("", passing(FilterFactory.newLabelFilter("gamma")));

		AndFilter and = FilterFactory.newAndFilter();
		and.addFilter(FilterFactory.newRangeFilter("SCORE", 1, 4));
		and.addFilter(FilterFactory.notOf(FilterFactory.newLabelFilter("alpha 2")));
		// The range 1 to 4 keeps 1, 2, 3, 4 and beta; the negated label drops Alpha 2, leaving 1 3
		// 4 beta.
		assertEquals("1 3 4 beta", passing(and));
		OrFilter or = FilterFactory.newOrFilter();
		or.addFilter(FilterFactory.newThresholdFilter("SCORE", ThresholdFilter.Predicate.SMALLER, 0));
		or.addFilter(FilterFactory.newLabelFilter("5"));
		// SMALLER passes the threshold itself, so 0 passes along with beta; the label 5 adds Alpha
		// 5.
		assertEquals("0 5 beta", passing(or));
		// empty groups let everything pass, so "not" of nothing lets nothing pass
		assertEquals(7, passing(FilterFactory.newOrFilter()).split(" ").length);
		assertEquals("", passing(FilterFactory.notOf(FilterFactory.newOrFilter())));
	}

	@Test
	public void aFilterOnTheGraphFiltersItsNodesAndAChangeIsHeard()
	{
		ThresholdFilter min = FilterFactory.newThresholdFilter("SCORE", ThresholdFilter.Predicate.GREATER, 4);
		AndFilter and = FilterFactory.newAndFilter();
		and.addFilter(min);
		// Setting the filter fires one event.
		cg.setNodeFilter(and);
		assertEquals(1, filterEvents);
		// Node 3 has SCORE 3, which fails GREATER 4, so it is filtered out.
		assertTrue(cg.isNodeFiltered(nodes.get(3)));
		// Changing a filter nested inside the and filter still reaches the graph's listeners.
		min.setThreshold(2);
		assertEquals(2, filterEvents);
		assertFalse(cg.isNodeFiltered(nodes.get(3)));
		min.setThreshold(2);
		assertEquals("an unchanged value fires nothing", 2, filterEvents);
	}

	@Test
	public void aFilterTreeWrittenToAFileReadsBackTheSame() throws Exception
	{
		AndFilter and = FilterFactory.newAndFilter();
		OrFilter or = FilterFactory.newOrFilter();
		or.addFilter(FilterFactory.newThresholdFilter("SCORE", ThresholdFilter.Predicate.SMALLER, 1f));
		or.addFilter(FilterFactory.newRangeFilter("SCORE", 3.5f, 4.5f));
		and.addFilter(or);
		and.addFilter(FilterFactory.notOf(FilterFactory.newLabelFilter("beta")));
		File file = new File(Files.createTempDirectory("filter").toFile(), "filter.xml");
		FilterFactory.toFile(and, file);

		Filter back = FilterFactory.fromFile(file.toURI().toURL());
		assertEquals(and.toXML(), back.toXML());
		// The or keeps 0, 1 and beta (SMALLER 1) and 4 and beta (3.5 to 4.5); not beta then drops
		// beta, leaving 0 1 4.
		assertEquals("0 1 4", passing(back));
		assertEquals(passing(and), passing(back));

		// BIGGER is not a Predicate name, so reading fails and fromFile returns null.
		Files.writeString(file.toPath(), "<threshold attribute=\"SCORE\" predicate=\"BIGGER\" threshold=\"1\"/>");
		assertNull("an unknown predicate", FilterFactory.fromFile(file.toURI().toURL()));
	}

	@Test
	public void theGraphsFilterManagerTakesOnlyAnAndOfOrs()
	{
		cgv.datastructures.FilterManager manager = new cgv.datastructures.FilterManager(cg);
		// A manager with no filter set lets a node pass.
		assertTrue(manager.canPass(nodes.get(0)));
		ThresholdFilter min = FilterFactory.newThresholdFilter("SCORE", ThresholdFilter.Predicate.GREATER, 3);
		OrFilter or = FilterFactory.newOrFilter();
		or.addFilter(min);
		// An and over ors is accepted, and firing the event once.
		manager.setFilter(FilterFactory.andOf(List.of(or)));
		assertEquals(1, filterEvents);
		assertFalse(manager.canPass(nodes.get(2)));
		// A stale cache entry is planted so the test can see a threshold change clear the cache.
		manager.getCache().put(nodes.get(2), true);
		min.setThreshold(1);
		assertEquals(2, filterEvents);
		assertTrue(manager.getCache().isEmpty());
		// With the threshold at 1, node 2's SCORE 2 passes.
		assertTrue(manager.canPass(nodes.get(2)));

		Filter kept = manager.getFilter();
		// Neither a bare or nor an and over a threshold is an and of ors, so both are refused: the
		// old filter stays and no event fires.
		manager.setFilter(or);
		manager.setFilter(FilterFactory.andOf(List.of(min)));
		assertSame(kept, manager.getFilter());
		assertEquals(2, filterEvents);
	}
}
