package cgv.util;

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
		assertEquals("MCMXCIV", Util.ArabicToRoman(1994));
	}
}
