/*
 * Stand-in for JOGL 1's javax.media.opengl.glu.GLUquadric: holds a JOGL 2.6 quadric.
 */
package javax.media.opengl.glu;

public class GLUquadric
{
	final com.jogamp.opengl.glu.GLUquadric quadric;

	GLUquadric(com.jogamp.opengl.glu.GLUquadric quadric)
	{
		this.quadric = quadric;
	}
}
