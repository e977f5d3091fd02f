/*
 * Stand-in for JOGL 1's javax.media.opengl.glu.GLU: the members CGV calls, handing on to
 * JOGL 2.6's GLU on the current context.
 */
package javax.media.opengl.glu;

/**
 * Has only these quadric calls and gluPickMatrix, unlike JOGL 1's GLU, which also offers
 * gluLookAt, gluPerspective, gluProject and more.
 */
public class GLU
{
	public static final int GLU_SMOOTH = com.jogamp.opengl.glu.GLU.GLU_SMOOTH;
	public static final int GLU_OUTSIDE = com.jogamp.opengl.glu.GLU.GLU_OUTSIDE;
	public static final int GLU_FILL = com.jogamp.opengl.glu.GLU.GLU_FILL;

	private final com.jogamp.opengl.glu.GLU glu = new com.jogamp.opengl.glu.GLU();

	public GLUquadric gluNewQuadric() { return new GLUquadric(glu.gluNewQuadric()); }
	public void gluDeleteQuadric(GLUquadric q) { glu.gluDeleteQuadric(q.quadric); }
	public void gluQuadricNormals(GLUquadric q, int normals) { glu.gluQuadricNormals(q.quadric, normals); }
	public void gluQuadricOrientation(GLUquadric q, int orientation) { glu.gluQuadricOrientation(q.quadric, orientation); }
	public void gluQuadricDrawStyle(GLUquadric q, int style) { glu.gluQuadricDrawStyle(q.quadric, style); }
	public void gluQuadricTexture(GLUquadric q, boolean texture) { glu.gluQuadricTexture(q.quadric, texture); }
	public void gluDisk(GLUquadric q, double inner, double outer, int slices, int loops) { glu.gluDisk(q.quadric, inner, outer, slices, loops); }
	public void gluSphere(GLUquadric q, double radius, int slices, int stacks) { glu.gluSphere(q.quadric, radius, slices, stacks); }
	public void gluPickMatrix(double x, double y, double w, double h, int[] viewport, int offset) { glu.gluPickMatrix(x, y, w, h, viewport, offset); }
}
