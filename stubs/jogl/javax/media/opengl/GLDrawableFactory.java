/*
 * Stand-in for JOGL 1's javax.media.opengl.GLDrawableFactory: pbuffers are JOGL 2.6 offscreen
 * drawables, a real pbuffer where one can be had, else a frame buffer object without
 * multisampling (multisampled ones gave stale read-backs).
 */
package javax.media.opengl;

import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;

public class GLDrawableFactory
{
	private final GLProfile profile = GLProfile.get(GLProfile.GL2);
	private final com.jogamp.opengl.GLDrawableFactory factory = com.jogamp.opengl.GLDrawableFactory.getFactory(profile);

	public static GLDrawableFactory getFactory()
	{
		return new GLDrawableFactory();
	}

	public boolean canCreateGLPbuffer()
	{
		return factory.canCreateGLPbuffer(null, profile) || factory.canCreateFBO(null, profile);
	}

	public GLPbuffer createGLPbuffer(GLCapabilities capabilities, GLCapabilitiesChooser chooser, int width, int height, GLContext shareWith)
	{
		capabilities.setOnscreen(false);
		if (factory.canCreateGLPbuffer(null, profile))
			capabilities.setPBuffer(true);
		else
		{
			capabilities.setFBO(true);
			capabilities.setSampleBuffers(false);
		}
		GLOffscreenAutoDrawable drawable = factory.createOffscreenAutoDrawable(null, capabilities, chooser, width, height);
		if (shareWith != null)
			drawable.setSharedContext(shareWith.context);
		// the context is only created by a first display
		drawable.display();
		return new GLPbuffer(drawable);
	}
}
