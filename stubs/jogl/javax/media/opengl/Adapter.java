/*
 * Part of the stand-in for JOGL 1: a JOGL 2.6 listener that hands each call on to a JOGL 1
 * listener, with the JOGL 2.6 drawable seen as a JOGL 1 one.
 */
package javax.media.opengl;

class Adapter implements com.jogamp.opengl.GLEventListener
{
	private final GLEventListener listener;

	Adapter(GLEventListener listener)
	{
		this.listener = listener;
	}

	static GLAutoDrawable view(final com.jogamp.opengl.GLAutoDrawable drawable)
	{
		return new GLAutoDrawable() {
			public GL getGL() { return GL.of(drawable.getGL()); }
		};
	}

	public void init(com.jogamp.opengl.GLAutoDrawable drawable) { listener.init(view(drawable)); }
	public void display(com.jogamp.opengl.GLAutoDrawable drawable) { listener.display(view(drawable)); }
	public void reshape(com.jogamp.opengl.GLAutoDrawable drawable, int x, int y, int w, int h) { listener.reshape(view(drawable), x, y, w, h); }
	public void dispose(com.jogamp.opengl.GLAutoDrawable drawable) {}
}
