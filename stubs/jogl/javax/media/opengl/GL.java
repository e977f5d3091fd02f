/*
 * Stand-in for JOGL 1's javax.media.opengl.GL: the constants and methods that CGV calls,
 * each handing on to a JOGL 2.6 GL2 context.
 */
package javax.media.opengl;

import com.jogamp.opengl.GL2;

import java.nio.IntBuffer;

/**
 * A class with a private constructor, built only through of, whereas JOGL 1's GL is an interface;
 * it also offers only the members listed here rather than the whole OpenGL API.
 */
public class GL
{
	public static final int GL_AMBIENT = GL2.GL_AMBIENT;
	public static final int GL_BACK = GL2.GL_BACK;
	public static final int GL_BGR = GL2.GL_BGR;
	public static final int GL_BLEND = GL2.GL_BLEND;
	public static final int GL_COLOR_BUFFER_BIT = GL2.GL_COLOR_BUFFER_BIT;
	public static final int GL_COMPILE = GL2.GL_COMPILE;
	public static final int GL_CULL_FACE = GL2.GL_CULL_FACE;
	public static final int GL_DEPTH_BUFFER_BIT = GL2.GL_DEPTH_BUFFER_BIT;
	public static final int GL_DEPTH_TEST = GL2.GL_DEPTH_TEST;
	public static final int GL_DIFFUSE = GL2.GL_DIFFUSE;
	public static final int GL_EQUAL = GL2.GL_EQUAL;
	public static final int GL_FILL = GL2.GL_FILL;
	public static final int GL_FRONT = GL2.GL_FRONT;
	public static final int GL_KEEP = GL2.GL_KEEP;
	public static final int GL_LIGHT0 = GL2.GL_LIGHT0;
	public static final int GL_LIGHTING = GL2.GL_LIGHTING;
	public static final int GL_LINE = GL2.GL_LINE;
	public static final int GL_LINES = GL2.GL_LINES;
	public static final int GL_LINE_LOOP = GL2.GL_LINE_LOOP;
	public static final int GL_LINE_SMOOTH = GL2.GL_LINE_SMOOTH;
	public static final int GL_LINE_STRIP = GL2.GL_LINE_STRIP;
	public static final int GL_MODELVIEW = GL2.GL_MODELVIEW;
	public static final int GL_NEVER = GL2.GL_NEVER;
	public static final int GL_NORMALIZE = GL2.GL_NORMALIZE;
	public static final int GL_ONE_MINUS_SRC_ALPHA = GL2.GL_ONE_MINUS_SRC_ALPHA;
	public static final int GL_POINTS = GL2.GL_POINTS;
	public static final int GL_POSITION = GL2.GL_POSITION;
	public static final int GL_PROJECTION = GL2.GL_PROJECTION;
	public static final int GL_QUADS = GL2.GL_QUADS;
	public static final int GL_QUAD_STRIP = GL2.GL_QUAD_STRIP;
	public static final int GL_RENDER = GL2.GL_RENDER;
	public static final int GL_REPLACE = GL2.GL_REPLACE;
	public static final int GL_SELECT = GL2.GL_SELECT;
	public static final int GL_SHININESS = GL2.GL_SHININESS;
	public static final int GL_SMOOTH = GL2.GL_SMOOTH;
	public static final int GL_SPECULAR = GL2.GL_SPECULAR;
	public static final int GL_SRC_ALPHA = GL2.GL_SRC_ALPHA;
	public static final int GL_STENCIL_BUFFER_BIT = GL2.GL_STENCIL_BUFFER_BIT;
	public static final int GL_STENCIL_TEST = GL2.GL_STENCIL_TEST;
	public static final int GL_TEXTURE_2D = GL2.GL_TEXTURE_2D;
	public static final int GL_TEXTURE_ENV = GL2.GL_TEXTURE_ENV;
	public static final int GL_TEXTURE_ENV_MODE = GL2.GL_TEXTURE_ENV_MODE;
	public static final int GL_TRIANGLES = GL2.GL_TRIANGLES;
	public static final int GL_TRIANGLE_FAN = GL2.GL_TRIANGLE_FAN;
	public static final int GL_TRIANGLE_STRIP = GL2.GL_TRIANGLE_STRIP;
	public static final int GL_UNSIGNED_BYTE = GL2.GL_UNSIGNED_BYTE;
	public static final int GL_VIEWPORT = GL2.GL_VIEWPORT;

	private final GL2 gl;

	private GL(GL2 gl)
	{
		this.gl = gl;
	}

	/** Wraps a JOGL 2 GL, or gives null for null. */
	public static GL of(com.jogamp.opengl.GL gl)
	{
		return gl == null ? null : new GL(gl.getGL2());
	}

	/**
	 * JOGL 1's GL has no getGL2; this stub adds it so callers such as TileRenderer.beginTile can
	 * reach GL2 calls this class lacks.
	 */
	public GL2 getGL2()
	{
		return gl;
	}

	public void glBegin(int a) { gl.glBegin(a); }
	public void glEnd() { gl.glEnd(); }
	public void glColor3f(float a, float b, float c) { gl.glColor3f(a, b, c); }
	public void glColor3fv(float[] a, int b) { gl.glColor3fv(a, b); }
	public void glColor3i(int a, int b, int c) { gl.glColor3i(a, b, c); }
	public void glColor4f(float a, float b, float c, float d) { gl.glColor4f(a, b, c, d); }
	public void glColor4fv(float[] a, int b) { gl.glColor4fv(a, b); }
	public void glNormal3f(float a, float b, float c) { gl.glNormal3f(a, b, c); }
	public void glTexCoord2f(float a, float b) { gl.glTexCoord2f(a, b); }
	public void glVertex2d(double a, double b) { gl.glVertex2d(a, b); }
	public void glVertex2f(float a, float b) { gl.glVertex2f(a, b); }
	public void glVertex3f(float a, float b, float c) { gl.glVertex3f(a, b, c); }
	public void glBlendFunc(int a, int b) { gl.glBlendFunc(a, b); }
	public void glClear(int a) { gl.glClear(a); }
	public void glClearColor(float a, float b, float c, float d) { gl.glClearColor(a, b, c, d); }
	public void glClearStencil(int a) { gl.glClearStencil(a); }
	public void glCullFace(int a) { gl.glCullFace(a); }
	public void glDisable(int a) { gl.glDisable(a); }
	public void glEnable(int a) { gl.glEnable(a); }
	public void glFlush() { gl.glFlush(); }
	public void glLineWidth(float a) { gl.glLineWidth(a); }
	public void glPointSize(float a) { gl.glPointSize(a); }
	public void glPolygonMode(int a, int b) { gl.glPolygonMode(a, b); }
	public void glShadeModel(int a) { gl.glShadeModel(a); }
	public void glStencilFunc(int a, int b, int c) { gl.glStencilFunc(a, b, c); }
	public void glStencilOp(int a, int b, int c) { gl.glStencilOp(a, b, c); }
	public void glTexEnvi(int a, int b, int c) { gl.glTexEnvi(a, b, c); }
	public void glViewport(int a, int b, int c, int d) { gl.glViewport(a, b, c, d); }
	public void glGetIntegerv(int a, int[] b, int c) { gl.glGetIntegerv(a, b, c); }
	public void glLightfv(int a, int b, float[] c, int d) { gl.glLightfv(a, b, c, d); }
	public void glMaterialf(int a, int b, float c) { gl.glMaterialf(a, b, c); }
	public void glMaterialfv(int a, int b, float[] c, int d) { gl.glMaterialfv(a, b, c, d); }
	public void glMatrixMode(int a) { gl.glMatrixMode(a); }
	public void glLoadIdentity() { gl.glLoadIdentity(); }
	public void glOrtho(double a, double b, double c, double d, double e, double f) { gl.glOrtho(a, b, c, d, e, f); }
	public void glPushMatrix() { gl.glPushMatrix(); }
	public void glPopMatrix() { gl.glPopMatrix(); }
	public void glRotatef(float a, float b, float c, float d) { gl.glRotatef(a, b, c, d); }
	public void glScalef(float a, float b, float c) { gl.glScalef(a, b, c); }
	public void glTranslatef(float a, float b, float c) { gl.glTranslatef(a, b, c); }
	public int glGenLists(int a) { return gl.glGenLists(a); }
	public void glNewList(int a, int b) { gl.glNewList(a, b); }
	public void glEndList() { gl.glEndList(); }
	public void glCallList(int a) { gl.glCallList(a); }
	public void glSelectBuffer(int a, IntBuffer b) { gl.glSelectBuffer(a, b); }
	public int glRenderMode(int a) { return gl.glRenderMode(a); }
	public void glInitNames() { gl.glInitNames(); }
	public void glPushName(int a) { gl.glPushName(a); }
	public void glLoadName(int a) { gl.glLoadName(a); }
}
