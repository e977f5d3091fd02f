/*
 * Stand-in for JOGL 1's javax.media.opengl.GLCanvas: a JOGL 2.6 canvas sharing the given context.
 */
package javax.media.opengl;

import java.awt.GraphicsDevice;

public class GLCanvas extends com.jogamp.opengl.awt.GLCanvas
{
	public GLCanvas(GLCapabilities capabilities, GLCapabilitiesChooser chooser, GLContext shareWith, GraphicsDevice device)
	{
		super(capabilities, chooser, device);
		if (shareWith != null)
			setSharedContext(shareWith.context);
	}

	public void addGLEventListener(GLEventListener listener)
	{
		addGLEventListener(new Adapter(listener));
	}
}
