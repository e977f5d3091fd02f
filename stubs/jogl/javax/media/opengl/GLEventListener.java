/*
 * Stand-in for JOGL 1's javax.media.opengl.GLEventListener; JOGL 2.6 calls it through Adapter.
 */
package javax.media.opengl;

public interface GLEventListener
{
	void init(GLAutoDrawable drawable);

	void display(GLAutoDrawable drawable);

	void reshape(GLAutoDrawable drawable, int x, int y, int width, int height);

	void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged);
}
