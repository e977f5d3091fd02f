/*
 * Stand-in for JOGL 1's javax.media.opengl.GLJPanel: a panel holding a JOGL 2.6 GLJPanel, which
 * gets no listeners of its own, so that mouse events and tooltips go to this panel.
 */
package javax.media.opengl;

import com.jogamp.opengl.GLOffscreenAutoDrawable;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class GLJPanel extends JPanel implements GLAutoDrawable
{
	private final com.jogamp.opengl.awt.GLJPanel panel;
	private final GLCapabilities capabilities;
	/** offscreen drawable whose context stands in while the panel has none (before it is shown) */
	private GLOffscreenAutoDrawable standby = null;

	public GLJPanel(GLCapabilities capabilities, GLCapabilitiesChooser chooser, GLContext shareWith)
	{
		super(new BorderLayout());
		this.capabilities = capabilities;
		panel = new com.jogamp.opengl.awt.GLJPanel(capabilities, chooser);
		if (shareWith != null)
			panel.setSharedContext(shareWith.context);
		// the GLSL flip gave a black background with the views' clear alpha of 0
		panel.setUseGLSLVerticalFlip(false);
		add(panel, BorderLayout.CENTER);
	}

	public void addGLEventListener(GLEventListener listener)
	{
		panel.addGLEventListener(new Adapter(listener));
	}

	public GL getGL()
	{
		return GL.of(panel.getGL());
	}

	public GLContext getContext()
	{
		if (panel.getContext() != null)
			return GLContext.of(panel.getContext());
		if (standby == null)
		{
			com.jogamp.opengl.GLCapabilities caps = (com.jogamp.opengl.GLCapabilities) capabilities.cloneMutable();
			caps.setOnscreen(false);
			standby = com.jogamp.opengl.GLDrawableFactory.getFactory(caps.getGLProfile()).createOffscreenAutoDrawable(null, caps, null, 1, 1);
			standby.display();
		}
		return GLContext.of(standby.getContext());
	}
}
