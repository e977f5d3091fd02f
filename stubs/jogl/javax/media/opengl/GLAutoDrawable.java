/*
 * Stand-in for JOGL 1's javax.media.opengl.GLAutoDrawable: the one member CGV calls.
 * Implementations hand on to a JOGL 2.6 drawable.
 */
package javax.media.opengl;

public interface GLAutoDrawable
{
	GL getGL();
}
