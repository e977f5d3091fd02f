/*
 * Checks Roman numerals for 1 to 21 and for numbers that need subtractive pairs. Also checks that
 * the Graham scan hull of many repeated grid points is just the four corners of the grid.
 */
package cgv.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point2f;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UtilTest
{
	@Test
	public void arabicToRomanWritesTheChapterNumbers()
	{
		String[] expected = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII", "XIII", "XIV",
				"XV", "XVI", "XVII", "XVIII", "XIX", "XX", "XXI"};
		for (int i = 1; i <= 21; i++)
			assertEquals(expected[i - 1], Util.ArabicToRoman(i));
		assertEquals("XL", Util.ArabicToRoman(40));
		assertEquals("XCIX", Util.ArabicToRoman(99));
		// 1994 is M + CM + XC + IV, three subtractive pairs in one number.
		assertEquals("MCMXCIV", Util.ArabicToRoman(1994));
	}

	@Test
	public void theHullOfPointsThatRepeatIsTheirCorners()
	{
		// 200 points on a 4 by 4 grid, so most of them repeat
		Random random = new Random(1);
		List<Point2f> points = new ArrayList<Point2f>();
		for (int i = 0; i < 200; i++) points.add(new Point2f(random.nextInt(4), random.nextInt(4)));
		List<Point2f> corners = List.of(new Point2f(0, 0), new Point2f(3, 0), new Point2f(3, 3), new Point2f(0, 3));
		// Compared as sets, so neither the order of the hull points nor a corner listed twice
		// affects the result.
		assertEquals(new HashSet<Point2f>(corners), new HashSet<Point2f>(GrahamScanHull.getHullPoints(points)));
	}
}
