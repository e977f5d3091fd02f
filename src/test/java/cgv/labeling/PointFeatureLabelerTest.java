/*
 * Places point labels with PointFeatureLabeler over a 400 by 400 area and checks that each greedy
 * stage is used in turn: the upper-right corner, then a side position, a slide and finally a
 * spiral search. Each later stage is forced by placing blocking points around the feature.
 * Features go into priority levels in the levels vector, which loadDataPriority reads before
 * label_StandardPipelineAll runs; level 9 holds obstacles whose labels are too wide to place. The
 * other tests check bounds, overlap and which level wins a contested place.
 */
package cgv.labeling;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PointFeatureLabelerTest
{
	private final Vector<Vector<PointFeature>> levels = new Vector<Vector<PointFeature>>();

	/**
	 * Grows levels until the index exists, so a feature can go to any level first; every label is
	 * 10 high.
	 */
	private PointFeature feature(int level, float x, float y, float width)
	{
		while (levels.size() <= level) levels.add(new Vector<PointFeature>());
		PointFeature pf = new PointFeature("f" + x + "," + y, -1, x, y, width, 10);
		levels.get(level).add(pf);
		return pf;
	}

	/** A point that only blocks: its label is too wide to be placed anywhere. */
	private void obstacle(float x, float y)
	{
		feature(9, x, y, 10000);
	}

	private void label()
	{
		PointFeatureLabeler labeler = new PointFeatureLabeler();
		labeler.loadDataPriority(levels, 0, 400, 0, 400);
		labeler.label_StandardPipelineAll();
	}

	private static boolean covers(PointFeature label, float x, float y)
	{
		// The comparisons are strict, so a point exactly on a label's edge is not covered.
		return label.labelResultLeft < x && x < label.labelResultRight && label.labelResultTop < y && y < label.labelResultBottom;
	}

	@Test
	public void crowdedLabelsStayInsideTheAreaAndApart()
	{
		Random random = new Random(3);
		List<PointFeature> all = new ArrayList<PointFeature>();
		for (int i = 0; i < 30; i++)
			all.add(feature(i % 2, 200 + random.nextFloat() * 40 - 20, 200 + random.nextFloat() * 40 - 20, 40));
		label();
		int placed = 0;
		for (PointFeature a : all)
		{
			if (!a.labeled) continue;
			placed++;
			assertTrue(a.labelResultLeft >= 0 && a.labelResultRight <= 400 && a.labelResultTop >= 0 && a.labelResultBottom <= 400);
			assertEquals(40, a.labelResultRight - a.labelResultLeft, 1e-3);
			assertEquals(10, a.labelResultBottom - a.labelResultTop, 1e-3);
			for (PointFeature b : all)
			{
				assertFalse("label covers a point", covers(a, b.posX, b.posY));
				if (b != a && b.labeled)
					assertFalse("labels overlap", a.labelResultLeft < b.labelResultRight && b.labelResultLeft < a.labelResultRight
							&& a.labelResultTop < b.labelResultBottom && b.labelResultTop < a.labelResultBottom);
			}
		}
		assertTrue("placed " + placed, placed >= 15);
	}

	@Test
	public void aLoneLabelTakesTheUpperRightCorner()
	{
		PointFeature pf = feature(0, 100, 100, 40);
		label();
		assertTrue(pf.labeled && pf.labeled_greedy1_4);
		// Left 100.1 and bottom 99.9 leave a 0.1 gap right of and above the point, since top is
		// less than bottom and y grows downward.
		assertEquals(100.1f, pf.labelResultLeft, 1e-3);
		assertEquals(99.9f, pf.labelResultBottom, 1e-3);
	}

	@Test
	public void withTheCornersTakenASidePositionIsUsed()
	{
		PointFeature pf = feature(0, 100, 100, 40);
		obstacle(135, 92); obstacle(65, 92); obstacle(65, 108); obstacle(135, 108);
		label();
		assertTrue(pf.labeled_greedy5_8 && !pf.labeled_greedy1_4);
		// Left 80 with width 40 centres the label on x = 100.
		assertEquals(80f, pf.labelResultLeft, 1e-3);
	}

	@Test
	public void withCornersAndSidesTakenTheLabelSlides()
	{
		PointFeature pf = feature(0, 100, 100, 40);
		obstacle(135, 92); obstacle(65, 92); obstacle(65, 108); obstacle(135, 108);
		obstacle(85, 92); obstacle(100, 105); obstacle(120, 100); obstacle(80, 100);
		label();
		assertTrue(pf.labeled_greedySlider && !pf.labeled_greedy5_8);
		// 85.025 lies just right of the obstacle at x = 85, which the slid label must not cover.
		assertEquals(85.025f, pf.labelResultLeft, 1e-3);
		assertEquals(99.9f, pf.labelResultBottom, 1e-3);
	}

	@Test
	public void withEverythingNearTakenTheSpiralFindsAPlace()
	{
		PointFeature pf = feature(0, 100, 100, 40);
		for (int x = 40; x <= 160; x += 4)
			for (int y = 88; y <= 112; y += 4)
				if (x != 100 || y != 100) obstacle(x, y);
		label();
		assertTrue(pf.labeled_greedySpiral && !pf.labeled_greedySlider);
		// Obstacles fill x 40 to 160 and y 88 to 112 every 4 units, so the label must lie wholly
		// beyond one side of that grid.
		assertTrue(pf.labelResultBottom <= 88 || pf.labelResultTop >= 112 || pf.labelResultRight <= 40 || pf.labelResultLeft >= 160);
	}

	@Test
	public void theHigherPriorityTakesThePlaceFirst()
	{
		PointFeature high = feature(0, 100, 100, 40), low = feature(1, 98, 100, 40);
		label();
		assertEquals(100.1f, high.labelResultLeft, 1e-3);
		// With level 0 placed first, the point 2 units to the left cannot take its upper-right
		// corner, left 98.1 to 138.1, because that would overlap the label at 100.1.
		assertFalse(low.labelResultLeft == 98.1f && low.labelResultBottom == 99.9f);

		levels.clear();
		high = feature(1, 100, 100, 40);
		low = feature(0, 98, 100, 40);
		label();
		assertEquals(98.1f, low.labelResultLeft, 1e-3);
		assertTrue(high.labeled && high.labelResultLeft != 100.1f);
	}
}
