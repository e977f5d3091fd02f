/*
 * Stand-in for JOGL 1's com.sun.opengl.util.ImageUtil: hands on to JOGL 2.6's ImageUtil.
 */
package com.sun.opengl.util;

import java.awt.image.BufferedImage;

public class ImageUtil
{
	public static void flipImageVertically(BufferedImage image)
	{
		com.jogamp.opengl.util.awt.ImageUtil.flipImageVertically(image);
	}
}
