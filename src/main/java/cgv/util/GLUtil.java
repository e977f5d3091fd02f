package cgv.util;

import com.sun.opengl.util.GLUT;
import com.sun.opengl.util.texture.Texture;
import com.sun.opengl.util.texture.TextureIO;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.IntBuffer;
import java.util.logging.Logger;

import javax.media.opengl.GL;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLJPanel;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;
import javax.vecmath.Point2f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3d;

/**
 *	A utility class providing useful OpenGL-related functions.
 *	Contains functions for drawing shapes using triangle strips and geometry display lists  
 */
public class GLUtil  
{
	/** the gl component used by this class  */
    private static GLJPanel glJPanel = null;
    /** the shared gl context used by this class */
    private static GLContext sharedContext = null;

    /** number of available levels of detail  */
    private static int MAX_LOD = 3;
    /** default level of detail  */
    private static int DEFAULT_LOD = 1;
    /** the OpenGL geometry display list IDs of various cached shapes  */
	private static int[] sphereListID = new int[MAX_LOD];
	private static int[] torusListID = new int[MAX_LOD];
	private static int[] diskListID = new int[MAX_LOD];
	private static int arrowListID;
	private static int arrowOutlineListID;
	
	/**
	 * Gets the shared OpenGL context being used by this library.
	 * Useful for creating OpenGL textures that can then be used by other contexts.
	 * @return a gl context
	 */
    public static GLContext getSharedContext() 
    {
    	// The first call builds the context and all display lists. Later calls return the cached
    	// context.
    	if(glJPanel == null)
    		initializeSharedContext();
		
    	return sharedContext;
    }
    
    /**
     * initializes a shared context including all resources like display lists etc.
     */
    private static void initializeSharedContext()
    {	
        GLCapabilities capabilities = new GLCapabilities();
        capabilities.setHardwareAccelerated(true);
        capabilities.setDoubleBuffered(true);
        capabilities.setSampleBuffers(true);
        capabilities.setNumSamples(4);
        capabilities.setStencilBits(1);
        
        // peer/offscreen jogl ui component so we can create a context independent from any window
        glJPanel = new GLJPanel(capabilities, null, null) {
        	@Override
        	public void paint(Graphics g) {
        		// make sure the peer is created even without being visible
        		addNotify();
        		// Exceptions from painting a never-shown panel are discarded so that
        		// initialization can continue and fetch the context.
        		try {
					paintComponent(g);
        		}
        		catch(Exception e) {
            	}
        	}
        };
        // A 1x1 size is enough because the context, not the image, is what is needed.
        glJPanel.setSize(1,1);
        
        // offscreen drawing will only work if the peer was created; 
        // paint is called to make sure this happens
        glJPanel.paint(glJPanel.getGraphics());
        sharedContext = glJPanel.getContext();
        
    	if(sharedContext.makeCurrent() == GLContext.CONTEXT_NOT_CURRENT)
        	Logger.getLogger("cgv").severe("Shared OpenGL context could not be created!");
    	
        GL gl = sharedContext.getGL();
    	GLU glu = new GLU();
    	GLUT glut = new GLUT();
    	
    	GLUquadric quadric = glu.gluNewQuadric();
    	glu.gluQuadricNormals(quadric, GLU.GLU_SMOOTH);
    	glu.gluQuadricOrientation(quadric, GLU.GLU_OUTSIDE);
    	glu.gluQuadricDrawStyle(quadric, GLU.GLU_FILL);
    	glu.gluQuadricTexture(quadric, false);
    	
    	// generate geometry display lists
    	float[] ambMaterial = {0.0f, 0.0f, 0.0f};
    	float[] speMaterial = {1.0f, 1.0f, 1.0f};
    	float shininess = 128.0f;
    	// These are set outside any display list, so they change only the shared context's current
    	// material and are not replayed by glCallList.
    	gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, ambMaterial, 0);
    	gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, speMaterial, 0);
    	gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, shininess);

    	for(int i=0; i<MAX_LOD; i++)
    	{
    		sphereListID[i] = gl.glGenLists(1);
    		gl.glNewList(sphereListID[i], GL.GL_COMPILE);
			// Slices and stacks are 8<<i, giving 8, 16 and 32 for lod 0, 1 and 2. The torus sides
			// and rings and the disk slices below use the same counts.
			glu.gluSphere(quadric, 1.0, 8<<i, 8<<i);
    		gl.glEndList();	 
    	}

    	for(int i=0; i<MAX_LOD; i++)
    	{
    		torusListID[i] = gl.glGenLists(1);
    		gl.glNewList(torusListID[i], GL.GL_COMPILE);
			glut.glutSolidTorus(0.2f, 1.3f, 8<<i, 8<<i);
    		gl.glEndList();	 
    	}
    	
    	for(int i=0; i<MAX_LOD; i++)
    	{
    		diskListID[i] = gl.glGenLists(1);
    		gl.glNewList(diskListID[i], GL.GL_COMPILE);
			glu.gluDisk(quadric, 0.0, 1.0, 8<<i, 1);
    		gl.glEndList();
    	}
    	
    	arrowListID = gl.glGenLists(1);
    	gl.glNewList(arrowListID, GL.GL_COMPILE);
    	gl.glBegin(GL.GL_TRIANGLES);
			gl.glVertex3f(-1,0.5f,0);
			gl.glVertex3f(-1,-0.5f,0);
			gl.glVertex3f(0,0,0);
    	gl.glEnd();
    	gl.glEndList();
    	
    	arrowOutlineListID = gl.glGenLists(1);
    	gl.glNewList(arrowOutlineListID, GL.GL_COMPILE);
    	gl.glBegin(GL.GL_LINE_LOOP);
			gl.glVertex3f(-1,0.5f,0);
			gl.glVertex3f(-1,-0.5f,0);
			gl.glVertex3f(0,0,0);
    	gl.glEnd();
    	gl.glEndList();

    	sharedContext.release();
    	glu.gluDeleteQuadric(quadric);
    }
    
    /**
     * Creates an OpenGL texture from an image using the GL context shared by all CGV elements
     * @param img the image
     * @param mipmaps if true, mipmaps are generated
     * @return an OpenGL texture object
     */
    public static Texture createTexture(BufferedImage img, boolean mipmaps)
    {
    	// remember the previously active gl context so it can be restored afterwards
    	GLContext oldCurrent = GLContext.getCurrent();
    	
    	// Textures are created in the shared context so that contexts sharing with it can use
    	// them. If no context was current before, the shared context is left current afterwards.
    	getSharedContext().makeCurrent();
    	Texture tex = TextureIO.newTexture(img, mipmaps);
    	
    	if(oldCurrent != null)
    		oldCurrent.makeCurrent();

    	return tex;
    }
    
    /**
     * Destroys an OpenGL texture using the GL context shared by all CGV elements
     * @param tex the OpenGL texture
     */
    public static void destroyTexture(Texture tex)
    {
    	GLContext oldCurrent = GLContext.getCurrent();
    	
    	getSharedContext().makeCurrent();
    	tex.dispose();
    	
    	if(oldCurrent != null)
    		oldCurrent.makeCurrent();
    }
    
    /**
     * Draws a unit sphere at the origin using a cached OpenGL geometry display list.
     */
	public static void drawSphere(GL gl)
	{
		gl.glCallList(sphereListID[DEFAULT_LOD]);
	}
	
    /**
     * Draws a unit sphere at the origin using a cached OpenGL geometry display list.
     * @param lod the level of detail of the sphere. Ranges from 0 (lowest detail) to MAX_LOD-1 (2).
     */
	public static void drawSphere(GL gl, int lod)
	{
		// lod must be in 0..MAX_LOD-1, or the array access throws. The list ID is only valid in
		// contexts that share display lists with the shared context.
		gl.glCallList(sphereListID[lod]);
	}
	
    /**
     * Draws a torus at the origin with ring radius 1.3 and tube radius 0.2. Uses a cached OpenGL geometry display list.
     */
	public static void drawTorus(GL gl)
	{
		gl.glCallList(torusListID[DEFAULT_LOD]);
	}
	
    /**
     * Draws a torus at the origin with ring radius 1.3 and tube radius 0.2. Uses a cached OpenGL geometry display list.
     * @param lod the level of detail of the torus. Ranges from 0 (lowest detail) to MAX_LOD-1 (2).
     */
	public static void drawTorus(GL gl, int lod)
	{
		gl.glCallList(torusListID[lod]);
	}
	
    /**
     * Draws a disk with inner radius 0.0 and outer radius 1.0 at the origin. Uses a cached OpenGL geometry display list.
     */
	public static void drawDisk(GL gl)
	{
		gl.glCallList(diskListID[DEFAULT_LOD]);
	}
	
    /**
     * Draws a disk with inner radius 0.0 and outer radius 1.0 at the origin. Uses a cached OpenGL geometry display list.
     * @param lod the level of detail of the disk. Ranges from 0 (lowest detail) to MAX_LOD-1 (2).
     */
	public static void drawDisk(GL gl, int lod)
	{
		gl.glCallList(diskListID[lod]);
	}
	
	/**
	 * Draws a curve (polyline) with triangle strips.
	 * 
	 * @param gl a GL object
	 * @param edgePoints the coordinates of the sequence of points describing the intermediate points
	 * @param colors the colors of the vertices
	 * @param segmentWidths the widths of the curve at the edge points
	 * @param outline the color of the outline; if NULL, no outline is drawn
	 * @param useAlpha if false, the center line is drawn first
	 */
	public static void drawTriangleStripCurve(GL gl, Point2f[] edgePoints, float[][] colors, float[] segmentWidths, float[] outline, boolean useAlpha) 
	{
			if(!useAlpha)
			{
				// draw the center line through the edge points
				gl.glEnable(GL.GL_BLEND);
				gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
				gl.glBegin(GL.GL_LINE_STRIP);
       		        for(int i = 0; i < edgePoints.length;i++)
					{
			        	gl.glColor4fv(colors[i],0);
				    	gl.glVertex2f(edgePoints[i].x, edgePoints[i].y);
					}
				gl.glEnd();	
			}
		    
	        // draw triangle strip using vertex colors 
    		gl.glEnable(GL.GL_BLEND);
    		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
    		gl.glBegin(GL.GL_TRIANGLE_STRIP);
    			
    			// Both arrays get one entry per edge point, so the outline steps below see no null
    			// entries once the strip is complete.
    			Point2f[] bottomPoints = new Point2f[edgePoints.length];
    			Point2f[] topPoints = new Point2f[edgePoints.length];
    			
		        // first draw polygons connected to the vertex edgePoints[i+1]
		        // remark: suppose that there are no two adjacent edgePoints with the same coordinates...
		        // to prevent the drawing of the last can non existing quad
		        for (int i = 0; i < edgePoints.length-2; i++)
		        {
			        // (-dy, dx) is the left normal of the unit direction. For points (0,0) to
			        // (2,0) with width 1, this gives p=(0,0.5) on top and q=(0,-0.5) on the
			        // bottom.
			        float dx=edgePoints[i+1].x-edgePoints[i].x, dy=edgePoints[i+1].y-edgePoints[i].y;
			        float l_sq=dx*dx+dy*dy;
			        if (l_sq == 0)
			        	{ gl.glEnd(); return; }
			        float _1_l=(float)(1.0/Math.sqrt(l_sq));
			        dx*=_1_l; dy*=_1_l;
			        
			        float w = 0.5f*segmentWidths[i];
			        float px = edgePoints[i].x-dy*w;
			        float py = edgePoints[i].y+dx*w;
			        float qx = edgePoints[i].x-dy*(-w);
			        float qy = edgePoints[i].y+dx*(-w);
			        
			        bottomPoints[i] = new Point2f(qx, qy);
			        topPoints[i] = new Point2f(px, py);
			        	
			        gl.glColor4fv(colors[i],0);
			        gl.glVertex2f(qx,qy);
			        gl.glVertex2f(px, py);
		        }
		        
	        	// compute width for last element
		        float dx=edgePoints[edgePoints.length-1].x-edgePoints[edgePoints.length-2].x;
		        float dy=edgePoints[edgePoints.length-1].y-edgePoints[edgePoints.length-2].y;
		        float l_sq=dx*dx+dy*dy;
		        if (l_sq == 0)
		        	{ gl.glEnd(); return; }
		        float _1_l=(float)(1.0/Math.sqrt(l_sq));
		        dx*=_1_l; dy*=_1_l;
		        
        		// The last two points both use the direction of the final segment, so the strip
        		// ends square to it.
        		float w = 0.5f*segmentWidths[edgePoints.length-2];
        		float px = edgePoints[edgePoints.length-2].x-dy*w;
        		float py = edgePoints[edgePoints.length-2].y+dx*w;
        		float qx = edgePoints[edgePoints.length-2].x-dy*(-w);
        		float qy = edgePoints[edgePoints.length-2].y+dx*(-w);
        		
        		bottomPoints[edgePoints.length-2] = new Point2f(qx, qy);
        		topPoints[edgePoints.length-2] = new Point2f(px, py);
        		
        		gl.glColor4fv(colors[edgePoints.length-2], 0);
    	        gl.glVertex2f(qx,qy);
    	        gl.glVertex2f(px, py);
        		
        		w = 0.5f*segmentWidths[edgePoints.length-1];
        		float ax = edgePoints[edgePoints.length-1].x-dy*w;
        		float ay = edgePoints[edgePoints.length-1].y+dx*w;
        		float bx = edgePoints[edgePoints.length-1].x-dy*(-w);
        		float by = edgePoints[edgePoints.length-1].y+dx*(-w);
        		
        		bottomPoints[edgePoints.length-1] = new Point2f(bx, by);
        		topPoints[edgePoints.length-1] = new Point2f(ax, ay);

    			gl.glColor4fv(colors[edgePoints.length-1], 0);
    			gl.glVertex2f(bx, by);
    	        gl.glVertex2f(ax, ay);
    	        
        	gl.glEnd();
        	
        	// draw outline
        	if(outline != null)
    		{
    			// bottom points
    			gl.glBegin(GL.GL_LINE_STRIP);
   				gl.glColor4fv(outline, 0);
    			for(int k=0; k<bottomPoints.length; k++)
    			{
    				gl.glVertex2f(bottomPoints[k].x, bottomPoints[k].y);
    			}
    			gl.glEnd();
    			
    			// top points
    			gl.glBegin(GL.GL_LINE_STRIP);
  				gl.glColor4fv(outline, 0);
    			for(int m=0; m<topPoints.length; m++)
    			{
    				gl.glVertex2f(topPoints[m].x, topPoints[m].y);
    			}
    			gl.glEnd();
    		}
	}

	public static void drawLineSegment(GL gl, Point2f p1, Point2f p2, float width1, float width2,
			                           float[] fillColor1, float[] fillColor2, float[] outlineColor) 
	{
        float dx=p2.x-p1.x, dy=p2.y-p1.y;
        float l_sq=dx*dx+dy*dy;
        // A zero-length segment has no direction, so nothing is drawn.
        if (l_sq == 0)
        	return;
        float _1_l=(float)(1.0/Math.sqrt(l_sq));
        dx*=_1_l; dy*=_1_l;
        
        // Widths are halved so the full width is spread evenly to both sides of the center line.
        width1 /= 2.0f;
        width2 /= 2.0f;
        
        float px = p1.x-dy*width1;
        float py = p1.y+dx*width1;
        float qx = p1.x-dy*(-width1);
        float qy = p1.y+dx*(-width1);

        float ax = p2.x-dy*width2;
        float ay = p2.y+dx*width2;
        float bx = p2.x-dy*(-width2);
        float by = p2.y+dx*(-width2);
        
        // draw the center line first
        gl.glBegin(GL.GL_LINES);
        	gl.glColor4fv(fillColor1, 0);
        	gl.glVertex2f(p1.x, p1.y);
        	gl.glColor4fv(fillColor2, 0);
        	gl.glVertex2f(p2.x, p2.y);
        gl.glEnd();
        
		// Two triangles (p,q,a) and (b,a,q) cover the quad. Colors are interpolated from
		// fillColor1 at p1 to fillColor2 at p2.
		gl.glBegin(GL.GL_TRIANGLES);
			gl.glColor4fv(fillColor1, 0);
			gl.glVertex2f(px,py);
			gl.glVertex2f(qx,qy);			  
			gl.glColor4fv(fillColor2, 0);
			gl.glVertex2f(ax,ay);
			gl.glVertex2f(bx,by);			
			gl.glVertex2f(ax,ay);
			gl.glColor4fv(fillColor1, 0);
			gl.glVertex2f(qx,qy);			  
		gl.glEnd();
		
		if(outlineColor != null)
		{
			gl.glColor4fv(outlineColor, 0);
			gl.glBegin(GL.GL_LINES);
		        gl.glVertex2f(px, py);
		        gl.glVertex2f(ax, ay);
		        gl.glVertex2f(qx,qy);
		        gl.glVertex2f(bx,by);
		    gl.glEnd();
		}
	}
	
	private static final Vector2f xAxis2D = new Vector2f(1,0);
	public static void drawLineSegmentWithArrow(GL gl, Point2f p1, Point2f p2, float width1, float width2,
											    float[] fillColor1, float[] fillColor2, float[] outlineColor,
											    float arrowDisplacement, float arrowLength, float arrowWidth)
	{
		Vector2f direction = new Vector2f();
		direction.x = p2.x - p1.x;
		direction.y = p2.y - p1.y;
		direction.normalize();
		
		Point2f displacedPoint = new Point2f();
		// The arrow tip sits arrowDisplacement before p2. The line then stops arrowLength further
		// back, at the arrow's base. For p1=(0,0), p2=(10,0), displacement 1 and length 2, the tip
		// is at (9,0) and the segment ends at (7,0).
		displacedPoint.set(p2);
		displacedPoint.x += -direction.x*arrowDisplacement;
		displacedPoint.y += -direction.y*arrowDisplacement;
		
		// draw arrow
		drawArrow(gl, displacedPoint, direction, arrowLength, arrowWidth, fillColor2, outlineColor);
		
		// draw line segment
		displacedPoint.x += -direction.x*arrowLength;
		displacedPoint.y += -direction.y*arrowLength;
		drawLineSegment(gl, p1, displacedPoint, width1, width2, fillColor1, fillColor2, outlineColor);
	}
	
	/**
	 * Draws a filled/outlined arrow 
	 * @param gl a GL object
	 * @param position the 2D position of the arrows tip point
	 * @param direction the 2D direction of the arrow
	 * @param arrowLength the length of the arrow 
	 * @param arrowWidth the width of the arrow
	 * @param fillColor the fill color of the arrow
	 * @param outlineColor the outline color of the arrow; if set to NULL, no outline is drawn
	 */
	public static void drawArrow(GL gl, Point2f position, Vector2f direction, float arrowLength, float arrowWidth,
								 float[] fillColor, float[] outlineColor)
	{
		// angle() is unsigned in 0..pi, so the sign is taken from y to rotate downward-pointing
		// arrows correctly.
		float angle = direction.angle(xAxis2D);
		if (direction.y < 0)
			angle=-angle;
		
		gl.glPushMatrix();
			gl.glTranslatef(position.x, position.y, 0.0f);
			gl.glRotatef((float)Math.toDegrees(angle), 0.0f, 0.0f, 1.0f);
			// The arrow lists have the tip at the origin and the base at x=-1 spanning y from -0.5
			// to 0.5. This scale makes the arrow arrowLength long and arrowWidth wide, extending
			// behind position.
			gl.glScalef(arrowLength, arrowWidth, 1.0f);
			
			gl.glColor4fv(fillColor, 0);
			gl.glCallList(arrowListID);
			
			if(outlineColor != null)
			{
				gl.glColor4fv(outlineColor, 0);
				gl.glCallList(arrowOutlineListID);
			}	
		gl.glPopMatrix();
	}
	
	// draws a curve as a quad strip with per-point colors and widths
	public static void drawQuadStripCurve(GL gl, Point2f[] points, float[][] colors, float[] widths, float[] outlineColor)
	{
		if(points.length < 2)
			return;
		
		// Checked only when assertions are enabled. Otherwise shorter colors or widths arrays
		// throw inside the loop.
		assert points.length == colors.length && colors.length == widths.length;
		
		boolean doOutline = outlineColor != null;
		
		float outlineX[] = null;
		float outlineY[] = null;
		
    	if(doOutline)
		{
			outlineX = new float[2*points.length];
			outlineY = new float[2*points.length];
		}
		
        // The first point uses the first segment's direction. Each later point uses the direction
        // of the segment arriving at it.
        float dx=points[1].x-points[0].x, dy=points[1].y-points[0].y;
        float l_sq=dx*dx+dy*dy;
        // Coincident points get length 1 so there is no division by zero. The direction is then
        // (0,0), so both offsets collapse onto the point.
        if (l_sq == 0)
        	l_sq = 1.0f;
        float _1_l=(float)(1.0/Math.sqrt(l_sq));
        dx*=_1_l; dy*=_1_l;
        
        float w = 0.5f*widths[0];
        float px = points[0].x-dy*w;
        float py = points[0].y+dx*w;
        float qx = points[0].x-dy*(-w);
        float qy = points[0].y+dx*(-w);
        
        if(doOutline)
        {
        	// The top side is stored forward from index 0 and the bottom side backward from the
        	// end, so the line loop runs around the shape. With 3 points, top is at 0,1,2 and
        	// bottom at 5,4,3.
        	outlineX[0] = px;
        	outlineY[0] = py;
        	
        	outlineX[outlineX.length-1] = qx;
        	outlineY[outlineY.length-1] = qy;
        }
        
		gl.glBegin(GL.GL_QUAD_STRIP);
   			gl.glColor4fv(colors[0], 0);
   			gl.glVertex2f(qx,qy);
	        gl.glVertex2f(px,py);
	        
	        // draw quads connecting each two points
	        for (int i = 0; i < points.length-1; i++)
	        {
		        dx=points[i+1].x-points[i].x; dy=points[i+1].y-points[i].y;
		        l_sq=dx*dx+dy*dy;
		        if (l_sq == 0)
		        	l_sq = 1.0f;
		        _1_l=(float)(1.0/Math.sqrt(l_sq));
		        dx*=_1_l; dy*=_1_l;
		        
		        w = 0.5f*widths[i+1];
		        px = points[i+1].x-dy*w;
		        py = points[i+1].y+dx*w;
		        qx = points[i+1].x-dy*(-w);
		        qy = points[i+1].y+dx*(-w);
		        
		        if(doOutline)
		        {
		        	outlineX[i+1] = px;
		        	outlineY[i+1] = py;
		        	
		        	outlineX[outlineX.length-1 - i - 1] = qx;
		        	outlineY[outlineY.length-1 - i - 1] = qy;
		        }
		        
    			gl.glColor4fv(colors[i+1], 0);
    			gl.glVertex2f(qx,qy);
    	        gl.glVertex2f(px,py);
	        }
   		gl.glEnd();
        
   		if(doOutline)
   		{
   			// draw outline as line loop
   			gl.glBegin(GL.GL_LINE_LOOP);
   				gl.glColor4fv(outlineColor, 0);
   				for(int i=0; i < outlineX.length; i++)
				{
					gl.glVertex2f(outlineX[i], outlineY[i]);
				}
   			gl.glEnd();
   		}
	}
	
	// draws a curve as separate quads between each two points with per-point colors and widths
	public static void drawWellJoinedCurve(GL gl, Point2f[] points, float[][] colors, float[] widths, float[] outlineColor)
	{	
		if(points.length < 2)
			return;
		
		assert points.length == colors.length && colors.length == widths.length;
		
		boolean doOutline = outlineColor != null;
		
		float outlineX[] = null;
		float outlineY[] = null;
		
    	if(doOutline)
		{
			outlineX = new float[2*points.length];
			outlineY = new float[2*points.length];
		}
		
		Vector2f d = new Vector2f();
		Point2f p1 = new Point2f();
		Point2f p2 = new Point2f();
		Point2f q1 = new Point2f();
		Point2f q2 = new Point2f(); 
		
		gl.glBegin(GL.GL_QUADS);
	        // draw quads connecting each two edgepoints
	        for (int i = 0; i < points.length-1; i++)
	        {
	        	d.x = points[i+1].x-points[i].x; 
	        	d.y = points[i+1].y-points[i].y;
		        
	        	float l_sq = d.x*d.x+d.y*d.y;
		        if (l_sq == 0)
		        	l_sq = 1.0f;
		        
	        	float _1_l=(float)(1.0/Math.sqrt(l_sq));
		        d.x*=_1_l; 
		        d.y*=_1_l;
		        
		        // Each segment gets its own quad, offset with its own direction at both ends.
		        // Joint points are therefore emitted twice, once per adjacent segment direction.
		        float w = 0.5f*widths[i];
		        p1.x = points[i].x-d.y*w;
		        p1.y = points[i].y+d.x*w;
		        p2.x = points[i].x-d.y*(-w);
		        p2.y = points[i].y+d.x*(-w);
		        
		        w = 0.5f*widths[i+1];
		        q1.x = points[i+1].x-d.y*w;
		        q1.y = points[i+1].y+d.x*w;
		        q2.x = points[i+1].x-d.y*(-w);
		        q2.y = points[i+1].y+d.x*(-w);
		        
        		// compute if the bottom or the top side should be adjusted
        		float bend = 0.0f;
        		float eps = 1/50.0f;
        		if(i < points.length-2)
        		{
        			// compute angle difference
        			Vector2f d1 = new Vector2f(d.x,d.y);
        			d1.normalize();
        			Vector2f d2 = new Vector2f(points[i+2].x-points[i].x, points[i+2].y-points[i].y);
        			d2.normalize();
        			bend = d2.x*d1.y - d2.y*d1.x;
        		}
		        
		        if(doOutline)
		        {
		        	// Segment start points fill top indexes 0..n-2 and bottom indexes from the
		        	// end. The last segment's end points are written after the loop.
		        	outlineX[i] = p1.x;
		        	outlineY[i] = p1.y;
		        	
		        	outlineX[outlineX.length-i-1] = p2.x;
		        	outlineY[outlineY.length-i-1] = p2.y;
		        }
		        
    			// The order p1, p2, q2, q1 walks the quad's edges without crossing.
    			gl.glColor4fv(colors[i], 0);
    			gl.glVertex2f(p1.x, p1.y);
    	        gl.glVertex2f(p2.x, p2.y);
    	        
    			gl.glColor4fv(colors[i+1], 0);
    			gl.glVertex2f(q2.x, q2.y);
    	        gl.glVertex2f(q1.x, q1.y);
	        }
		gl.glEnd();
		
		if(doOutline)
		{
			// update last q's
			outlineX[outlineX.length/2-1] = q1.x;
			outlineY[outlineY.length/2-1] = q1.y;
			
			outlineX[outlineX.length/2] = q2.x;
			outlineY[outlineY.length/2] = q2.y;
		}
		
		if(doOutline)
   		{
   			// draw outline
   			gl.glBegin(GL.GL_LINE_LOOP);
   				gl.glColor4fv(outlineColor, 0);
   				for(int i=0; i < outlineX.length; i++)
				{
					gl.glVertex2f(outlineX[i], outlineY[i]);
				}
   			gl.glEnd();
   		}
	}
	
	
	public static double[] getCircleCurveControlPointsMEV(Vector3d p1, Vector3d p2, Vector3d center, double radius, double curveDistance)
	{
		// Twelve doubles hold four 3D control points as x,y,z triples in curve order.
		double[] ctrlPoints = new double[12];
		 
		// compute vectors a,b,c relative to the center
		Vector3d a = new Vector3d(p1.x - center.x, p1.y -center.y, p1.z -center.z);
		Vector3d b = new Vector3d(p2.x -center.x, p2.y -center.y, p2.z -center.z);
		Vector3d ab = new Vector3d();
		ab.add(a, b);
		Vector3d c = null;
		
		// handle the case when a and b are opposed
		Vector3d anorm = new Vector3d(a);
		Vector3d bnorm = new Vector3d(b);
		anorm.normalize();
		bnorm.normalize();
		if(anorm.dot(bnorm) == -1)
		{
			// a and b are antiparallel, so c is taken perpendicular to a in the drawing plane
			c = new Vector3d();
			c.cross(anorm, new Vector3d(0, 0, 1));
		}
		else
		{
			// Half of a+b points from the center to the chord midpoint, so scaling it pushes the
			// curve away from the center.
			c = new Vector3d(ab);
			c.scale(0.5);
		}
		
		double t = 0.0;
		// The four control points are p1, p1+c, p2+c, p2, so the cubic Bezier midpoint is
		// (p1+p2)/2 + 0.75*t*c. Requiring its distance from the center to equal
		// radius+curveDistance gives A*t^2 + 2*B*t + C = 0 with these coefficients.
		double A = (0.75*0.75)*c.lengthSquared();
		double B = (0.75*0.5)*(c.x*ab.x + c.y*ab.y + c.z*ab.z);
		double C = (0.5*0.5)*ab.lengthSquared() - ((radius + curveDistance)*(radius + curveDistance));
		
		if(A != 0)
		{
			// Roots of A*t^2 + 2*B*t + C = 0. The larger root is preferred and the smaller is
			// taken only if the larger is negative. When A is 0, t stays 0 and the inner control
			// points coincide with p1 and p2.
			double R = Math.sqrt((B*B)/(A*A) - (C/A));
			t = - (B/A) + R;
			if(t < 0)
				t = - (B/A) - R;
		}
				
		c.scale(t);
		
		ctrlPoints[0] = p1.x;
		ctrlPoints[1] = p1.y;
		ctrlPoints[2] = p1.z;
		ctrlPoints[3] = p1.x + c.x;	
		ctrlPoints[4] = p1.y + c.y;
		ctrlPoints[5] = p1.z + c.z;
		ctrlPoints[6] = p2.x + c.x;	
		ctrlPoints[7] = p2.y + c.y;
		ctrlPoints[8] = p2.z + c.z;
		ctrlPoints[9] = p2.x;
		ctrlPoints[10] = p2.y;
		ctrlPoints[11] = p2.z;
		
		return ctrlPoints;
	}
	
    public static int processGLPickingHits(IntBuffer pickingBuffer, int hits)
    {
    	int off = 0;
    	int selectedID = -1;
		float minZ = Float.MAX_VALUE;  // find closest z
		
		for (int i = 0; i < hits; i++) 
		{
			int numNames = pickingBuffer.get(off);
			off++;
			// Each hit record holds the name count, the minimum z, the maximum z and then the
			// names. Only the minimum z is compared across records.
			float lowZ = 1.0f + pickingBuffer.get(off)/2147483647.0f;
			off++;
			
			if (lowZ < minZ)
				minZ = lowZ;
			
			// skip the maximum z value
			off++;
			// Only the first name of the record is kept as its ID. The loop below steps over every
			// name to reach the next record.
			int lowName = pickingBuffer.get(off);
			
			for(int l=0; l < numNames;l++) 
				off++;
			
			// minZ is updated before this test, so the record with the smallest lowZ wins. On
			// equal values the later record wins, and -1 is returned when hits is 0 or less.
			if(minZ == lowZ)
				selectedID = lowName;
		}
		return selectedID;
    }
}
