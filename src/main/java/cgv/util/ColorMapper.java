package cgv.util;

import java.awt.Color;

/**
 * Interface for any color mapping class, i.e. any class that
 * is able to map a particular scalar range to a particular
 * color scale.
 * 
 * @see ColorBrewer
 */
public interface ColorMapper {

	/**
	 * Gets a color from a particular scalar input position.
	 * 
	 * @param t the scale position for which to query, must be in [0..1]
	 * @return the desired color, interpolated depending on the parameters
	 */
	public Color getColor(float t);

}
