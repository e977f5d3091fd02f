/*
 * Stand-in for JOGL 1's com.sun.opengl.util.j2d.TextRenderer: JOGL 2.6's TextRenderer.
 */
package com.sun.opengl.util.j2d;

import java.awt.Font;

public class TextRenderer extends com.jogamp.opengl.util.awt.TextRenderer
{
	public TextRenderer(Font font, boolean antialiased, boolean useFractionalMetrics)
	{
		super(font, antialiased, useFractionalMetrics);
	}
}
