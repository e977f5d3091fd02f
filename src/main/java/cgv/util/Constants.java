/*
 * Shared light blue and red tints as 0–255 RGB colors, plus the delay constant used for
 * recognizing double clicks.
 */
package cgv.util;

import java.awt.Color;

public class Constants {
	public final static Color lightLightLightBlue = new Color(200, 200, 255);
	public final static Color lightLightBlue = new Color(150, 150, 255);

	public final static Color lightLightRed = new Color(255, 150, 150);

	public final static Color lightBlue = new Color(30, 30, 255);

	public final static Color lightRed = new Color(255, 30, 30);

	public final static int DOUBLE_CLICK_DELAY = 300;
}
