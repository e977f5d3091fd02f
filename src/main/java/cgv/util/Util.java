package cgv.util;

/**
 * General helper methods.
 */
public class Util
{
	private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
	private static final String[] ROMAN_DIGITS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

	/**
	 * Writes a positive number as an upper-case Roman numeral, e.g. 4 gives "IV".
	 */
	public static String ArabicToRoman(int number)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ROMAN_VALUES.length; i++)
			for (; number >= ROMAN_VALUES[i]; number -= ROMAN_VALUES[i])
				sb.append(ROMAN_DIGITS[i]);
		return sb.toString();
	}
}
