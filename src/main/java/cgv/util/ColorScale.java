/*
 * Maps a parameter t to a color lying between two end colors, using one of five interpolation
 * modes. getColor hands the stored colors and t to the matching ColorUtil helper. In the
 * Saturation and Value modes, one end color is expected to be null, and the constructor logs a
 * warning when both are given. Colors and mode can be replaced later through the setters.
 */
package cgv.util;

import java.awt.Color;
import java.util.logging.Logger;

public class ColorScale implements ColorMapper {

	public enum InterpolationSpace {
		/**
		 * Saturation and Value use only one end color: its hue is kept and one HSB component
		 * follows t, rising when maxColor is set and falling when minColor is set.
		 */
		RGB, HSB, Saturation, Value, SaturationAndValue
	}

	private Color minColor, maxColor;
	private InterpolationSpace interpolationSpace;

	public ColorScale(Color minC, Color maxC, InterpolationSpace iSpace) {

		// check: when using saturation- or value-based color scales, either
		// minColor or maxColor should be null:
		if (iSpace == InterpolationSpace.Saturation && minC != null
				&& maxC != null) {
			// Only a log entry; construction still completes with both colors stored.
			Logger
					.getLogger("cgv")
					.warning(
							"When using saturation-based color scales, either minColor or maxColor should be null to indicate direction of the color scale.");
		}
		if (iSpace == InterpolationSpace.Value && minC != null && maxC != null) {
			Logger
					.getLogger("cgv")
					.warning(
							"When using value-based color scales, either minColor or maxColor should be null to indicate direction of the color scale.");
		}

		setMinColor(minC);
		setMaxColor(maxC);
		setInterpolationSpace(iSpace);
	}

	/**
	 * 
	 * @param t
	 *            value-component in the range [0...1]
	 * @return a color according to the color scale definition
	 */
	@Override
	public Color getColor(float t) {
		// Example: RGB from black to white at t = 0.5 gives each channel 0.5, which Color rounds
		// to 128, a mid gray.
		switch (interpolationSpace) {
		case RGB:
			return ColorUtil.interpolateRGB(minColor, maxColor, t);
		case HSB:
			return ColorUtil.interpolateHSB(minColor, maxColor, t);
		case Saturation:
			return ColorUtil.interpolateSaturation(minColor, maxColor, t);
		case Value:
			return ColorUtil.interpolateValue(minColor, maxColor, t);
		case SaturationAndValue:
			return ColorUtil.interpolateSaturationAndValue(minColor, maxColor,
					t);
		default:
			return Color.RED;
		}
	}

	public void setMinColor(Color minColor) {
		this.minColor = minColor;
	}

	public Color getMinColor() {
		return minColor;
	}

	public void setMaxColor(Color maxColor) {
		this.maxColor = maxColor;
	}

	public Color getMaxColor() {
		return maxColor;
	}

	public void setInterpolationSpace(InterpolationSpace colorSpace) {
		this.interpolationSpace = colorSpace;
	}

	public InterpolationSpace getInterpolationSpace() {
		return interpolationSpace;
	}
}
