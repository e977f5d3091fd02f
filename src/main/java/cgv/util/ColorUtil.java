/*
 * Static helpers that blend two colors by a parameter t, either linearly on normalized RGB
 * components or in HSB space via Color.RGBtoHSB and Color.getHSBColor. ColorScale selects among
 * them by mode.
 */
package cgv.util;

import java.awt.Color;

public class ColorUtil {

	public static Color interpolateRGB(Color c0, Color c1, float t) {
		float[] cc0, cc1;
		cc0 = new float[4];
		cc1 = new float[4];
		// getComponents writes normalized 0..1 values including alpha at index 3, hence arrays of
		// length 4; alpha is not carried into the result. Example: red to blue at t = 0.25 gives
		// (0.75, 0, 0.25).
		c0.getComponents(cc0);
		c1.getComponents(cc1);
		Color ct = new Color(cc0[0] + (cc1[0] - cc0[0]) * t, cc0[1]
				+ (cc1[1] - cc0[1]) * t, cc0[2] + (cc1[2] - cc0[2]) * t);
		return ct;
	}
	
	/**
	 * 
	 * @param cc0			components of the first color c0
	 * @param cc1			components of the second color c1
	 * @param t				the interpolation parameter t in [0,1]
	 * @param result	an array to hold the resulting interpolated color (implicitly returns it, too)
	 * @return the interpolated color components
	 */
	public static float[] interpolateRGB(float[] cc0, float[] cc1, float t, float[] result) { 
		// A result array of matching length is reused, otherwise a new one is made, so callers
		// should use the return value; cc1 must be at least as long as cc0.
		if(result == null || result.length != cc0.length)
			result = new float[cc0.length];
		for(int i=0;i<result.length;++i) {
			result[i] = cc0[i] + (cc1[i] - cc0[i]) * t;
		}
		return result;
	}

	public static Color interpolateHSB(Color c0, Color c1, float t) {
		float[] cc0, cc1;
		cc0 = new float[3];
		cc1 = new float[3];
		Color.RGBtoHSB(c0.getRed(), c0.getGreen(), c0.getBlue(), cc0);
		Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), cc1);
		Color ct = Color.getHSBColor(cc0[0] + (cc1[0] - cc0[0]) * t, cc0[1]
				+ (cc1[1] - cc0[1]) * t, cc0[2] + (cc1[2] - cc0[2]) * t);
		return ct;
	}

	public static Color interpolateSaturation(Color c0, Color c1, float t) {
		float[] cc0, cc1;
		cc0 = new float[3];
		cc1 = new float[3];
		Color ct = null;
		if (c0 != null) {
			Color.RGBtoHSB(c0.getRed(), c0.getGreen(), c0.getBlue(), cc0);
			// With c0, saturation runs from 1 at t = 0 down to 0 at t = 1, keeping hue and
			// brightness; t = 0.25 gives 0.75.
			ct = Color.getHSBColor(cc0[0], 1f - t, cc0[2]);
		}
		if (c1 != null) {
			Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), cc1);
			// Runs after the c0 branch, so when both colors are given this result is returned;
			// both null returns null.
			ct = Color.getHSBColor(cc1[0], t, cc1[2]);
		}
		return ct;
	}

	public static Color interpolateValue(Color c0, Color c1, float t) {
		float[] cc0, cc1;
		cc0 = new float[3];
		cc1 = new float[3];
		Color ct = null;
		if (c0 != null) {
			Color.RGBtoHSB(c0.getRed(), c0.getGreen(), c0.getBlue(), cc0);
			// Same scheme as saturation, but brightness is driven by t instead.
			ct = Color.getHSBColor(cc0[0], cc0[1], 1f - t);
		}
		if (c1 != null) {
			Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), cc1);
			ct = Color.getHSBColor(cc1[0], cc1[1], t);
		}
		return ct;
	}

	public static Color interpolateSaturationAndValue(Color c0, Color c1,
			float t) {
		float[] cc0, cc1;
		cc0 = new float[3];
		cc1 = new float[3];
		Color.RGBtoHSB(c0.getRed(), c0.getGreen(), c0.getBlue(), cc0);
		Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), cc1);
		// Hue comes from c1 alone; only saturation and brightness are blended.
		Color ct = Color.getHSBColor(cc1[0], cc0[1] + (cc1[1] - cc0[1]) * t,
				cc0[2] + (cc1[2] - cc0[2]) * t);
		return ct;
	}

}
