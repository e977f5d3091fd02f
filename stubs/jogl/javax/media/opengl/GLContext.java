/*
 * Stand-in for JOGL 1's javax.media.opengl.GLContext: a handle that hands on to a JOGL 2.6 context.
 */
package javax.media.opengl;

public class GLContext
{
	public static final int CONTEXT_NOT_CURRENT = com.jogamp.opengl.GLContext.CONTEXT_NOT_CURRENT;

	final com.jogamp.opengl.GLContext context;

	GLContext(com.jogamp.opengl.GLContext context)
	{
		this.context = context;
	}

	static GLContext of(com.jogamp.opengl.GLContext context)
	{
		return context == null ? null : new GLContext(context);
	}

	public static GLContext getCurrent() { return of(com.jogamp.opengl.GLContext.getCurrent()); }
	public int makeCurrent() { return context.makeCurrent(); }
	public void release() { context.release(); }
	public GL getGL() { return GL.of(context.getGL()); }
}
