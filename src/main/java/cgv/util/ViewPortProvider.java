/*
 * Supplies the current viewport that ViewPortAnimation starts from when it has no source.
 */
package cgv.util;

import java.awt.geom.Rectangle2D;

public interface ViewPortProvider {
	public Rectangle2D.Float getViewPort();
}
