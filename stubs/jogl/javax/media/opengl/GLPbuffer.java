/*
 * Stand-in for JOGL 1's javax.media.opengl.GLPbuffer: hands on to a JOGL 2.6 offscreen drawable.
 */
package javax.media.opengl;

import com.jogamp.opengl.GLOffscreenAutoDrawable;

public class GLPbuffer implements GLAutoDrawable
{
	private final GLOffscreenAutoDrawable drawable;

	GLPbuffer(GLOffscreenAutoDrawable drawable)
	{
		this.drawable = drawable;
	}

	public GL getGL() { return GL.of(drawable.getGL()); }
	public GLContext getContext() { return GLContext.of(drawable.getContext()); }
	public void destroy() { drawable.destroy(); }
}
