/*
 * Stand-in for JOGL 1's com.sun.opengl.util.texture.TextureIO: hands on to JOGL 2.6's AWTTextureIO
 * on the current context.
 */
package com.sun.opengl.util.texture;

import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import java.awt.image.BufferedImage;

public class TextureIO
{
	public static Texture newTexture(BufferedImage image, boolean mipmap)
	{
		return new Texture(AWTTextureIO.newTexture(GLContext.getCurrentGL().getGLProfile(), image, mipmap));
	}
}
