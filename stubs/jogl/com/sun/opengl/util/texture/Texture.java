/*
 * Stand-in for JOGL 1's com.sun.opengl.util.texture.Texture: hands on to a JOGL 2.6 texture on the
 * current context.
 */
package com.sun.opengl.util.texture;

import com.jogamp.opengl.GLContext;

public class Texture
{
	private final com.jogamp.opengl.util.texture.Texture texture;

	Texture(com.jogamp.opengl.util.texture.Texture texture)
	{
		this.texture = texture;
	}

	public void bind() { texture.bind(GLContext.getCurrentGL()); }
	public void disable() { texture.disable(GLContext.getCurrentGL()); }
	public void dispose() { texture.destroy(GLContext.getCurrentGL()); }
}
