package cgv.util;

import java.awt.geom.Rectangle2D;

/**
 * A float rectangle, the same as the Rectangle2D.Float that the rest of the library uses.
 */
public class Rectanglef extends Rectangle2D.Float
{
	public Rectanglef(float x, float y, float w, float h)
	{
		super(x, y, w, h);
	}
}
