package cgv.util;

import cgv.datastructures.Node;

import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point2f;
import javax.vecmath.Vector2f;

/**
 * A collection of common geometry methods
 */
public class GeomUtil {
    /**Returns the vector between the two 2D points, which is given by
     * (x,y) of endPoint - (x,y) of startPoint 
     * @param startPoint start of the vector
     * @param endPoint end of the vector
     * @return the directed vector from startPoint to endPoint*/
    public static Vector2f vectorOf(Point2f startPoint, Point2f endPoint){
	return new Vector2f(endPoint.x - startPoint.x,
		endPoint.y - startPoint.y);
    }

    public static Point2f midPoint(Point2f a, Point2f b) {
	return between(a, b, 0.5);
    }

    /**
     * Linear interpolation: alpha 0 gives a and 1 gives b; values outside [0,1] extrapolate.
     * Example: a=(0,0), b=(4,2), alpha=0.25 gives (1,0.5).
     */
    public static Point2f between(Point2f a, Point2f b, double alpha) {
	return new Point2f((float) (a.x + (b.x-a.x) * alpha),
		(float) (a.y + (b.y-a.y) * alpha));
    }

    /**
     * Projects point onto the line through line1 and line2.
     */
    public static Point2f projectPointToLine(Point2f line1, Point2f line2,
	    Point2f point) {
	double L = Math.sqrt((line2.x - line1.x)*(line2.x-line1.x)
		+ (line2.y - line1.y)*(line2.y - line1.y));
	// r is (point-line1)·(line2-line1)/L², so r=0 is line1 and r=1 is line2. Example: line
	// (0,0)-(4,0) and point (1,3) give r=4/16=0.25 and (1,0). Coincident line points make L zero
	// and the result NaN.
	double r = ((line1.y - point.y)*(line1.y - line2.y)
		- (line1.x - point.x)*(line2.x - line1.x)) / (L*L);
	return new Point2f((float) (line1.x + r*(line2.x - line1.x)),
		(float) (line1.y + r*(line2.y - line1.y)));
    }

    /**
     * Intersects the infinite lines, not the segments. Returns null when either point pair
     * coincides or the lines are parallel or collinear.
     */
    public static Point2f intersectionPointOf(Point2f p1, Point2f p2,
	    Point2f p3, Point2f p4) {

	float d1x = p2.x - p1.x;
	float d1y = p2.y - p1.y;
	float d2x = p4.x - p3.x;
	float d2y = p4.y - p3.y;

	// This is a floating point comparison to zero, so we use exact equality
	if ((d1x == 0 && d1y == 0) || (d2x == 0 && d2y == 0))
	    return null; // Degenerate line

	float d = d1x * d2y - d1y * d2x;

	// This is a floating point comparison to zero, so we use exact equality
	if(d == 0)
	    return null; // Degenerate case: parallel lines

	// s is the parameter along p1->p2 and may lie outside [0,1]. Example: p1=(0,0), p2=(2,0),
	// p3=(1,-1), p4=(1,1) give d=4, s=0.5 and the point (1,0).
	float s = ((p3.x - p1.x) * d2y - (p3.y - p1.y) * d2x) / d;
	return new Point2f(p1.x + s * d1x, p1.y + s * d1y);
    }

    /**
     * Returns null for an empty collection. Only the first node may be a leaf placed by its
     * parent's size centred on its own absolute location; the rest add their own bounds. The union
     * is then fitted to the view ratio.
     */
    public static Rectangle2D.Float computeViewPortForNodes(int viewWidth, int viewHeight, Collection<Node> nodes){
	//We need at least one node
    	if(nodes.size() == 0)
    	    return null;
    	Rectangle2D.Float newViewPort = new Rectangle2D.Float();
    	Iterator<Node> iterator = nodes.iterator();
    	Rectangle2D.Float bounds;
    	if(nodes.size() > 0){
    	    Node n = iterator.next();
    	    if (n.isCurrentLeaf() && n.getParent() != null) {
    		// a copy, since the parent's cached bounds must not be moved
    		bounds = (Rectangle2D.Float) n.getParent().getBounds().clone();
    		bounds.x = n.getAbsoluteLocation().x
    		    - bounds.width/2f;
    		bounds.y = n.getAbsoluteLocation().y 
    		    - bounds.height/2f;
    	    } else {
    		bounds = n.getBounds();
    	    }
    	    newViewPort.setFrame(bounds);
    	}
    	if(nodes.size() > 1){
    	    while(iterator.hasNext()){
    		Rectangle2D.union(newViewPort, iterator.next().getBounds(), newViewPort);	    		
    	    }	            	    	  
    	}	 
    	//scale view port to match view ratio
    	makeRectangleFitToView(viewWidth, viewHeight, newViewPort, true, true);
    	return newViewPort;
        }

    /**
     * inflateBy is added to the total width and height, so each side moves by half of it and the
     * centre stays put. Example: (0,0,10,4) by 2 gives (-1,-1,12,6).
     */
    public static Rectangle2D.Float inflate(Rectangle2D.Float r, float inflateBy) {
	Rectangle2D.Float inflated = new Rectangle2D.Float();
	inflated.setFrame(r);
	inflated.width = inflated.width + inflateBy;
	inflated.height = inflated.height + inflateBy;
	inflated.x -= (inflated.width - r.width) / 2;
	inflated.y -= (inflated.height - r.height) / 2;
	return inflated;
    }

    /**
     * One point becomes a square of half-side inflateBy. Two points become a rectangle reaching
     * inflateBy past each end and to each side. Coincident pairs and empty input give an empty
     * result.
     */
    public static Vector<Point2f> inflate(Vector<Point2f> poly,
	    float inflateBy) {
	Vector<Point2f> inflated = new Vector<Point2f>();

	if(poly.size() == 1) {
	    Point2f p = poly.get(0);
	    inflated.add(new Point2f(p.x + inflateBy, p.y + inflateBy));
	    inflated.add(new Point2f(p.x - inflateBy, p.y + inflateBy));
	    inflated.add(new Point2f(p.x - inflateBy, p.y - inflateBy));
	    inflated.add(new Point2f(p.x + inflateBy, p.y - inflateBy));
	}
	else if(poly.size() == 2) {
	    Point2f p = poly.get(0);
	    Point2f q = poly.get(1);

	    float dx = q.x - p.x;
	    float dy = q.y - p.y;
	    float l = (float)Math.sqrt(dx*dx + dy*dy);
	    if(l == 0)
		return inflated;
	    // Scales (dx,dy) to length inflateBy: (-dy,dx) is the sideways offset, (dx,dy) the
	    // lengthwise one.
	    dy *= inflateBy/l; dx *= inflateBy/l;

	    inflated.add(new Point2f(p.x + -dy - dx, p.y + dx - dy));
	    inflated.add(new Point2f(p.x - -dy - dx, p.y - dx - dy));
	    inflated.add(new Point2f(q.x - -dy + dx, q.y - dx + dy));
	    inflated.add(new Point2f(q.x + -dy + dx, q.y + dx + dy));
	}
	else {
	    int n = poly.size();
	    // Temporary variables
	    Point2f[] p = new Point2f[] {
	            new Point2f(), new Point2f(), new Point2f()
	    };

	    // Each vertex moves inflateBy along its corner bisector, found by turning the difference
	    // of the unit vectors to its neighbours by 90 degrees. Example: in (0,0),(1,0),(1,1),(0,1)
	    // vertex (1,0) moves by (1,-1)/√2·inflateBy, outward; reversed order moves inward.
	    // Repeated consecutive points give NaN.
	    for(int i = 0; i < n; i++) {
		p[0].set(poly.elementAt((n + i - 1) % n));
		p[1].set(poly.elementAt(i));
		p[2].set(poly.elementAt((i+1)%n));

		Point2f newPoint = new Point2f(p[1].x, p[1].y);
		p[0].x -= p[1].x; p[0].y -= p[1].y;
		float l = (float)Math.sqrt(p[0].x*p[0].x + p[0].y*p[0].y);
		p[0].x /= l; p[0].y /= l;

		p[2].x -= p[1].x; p[2].y -= p[1].y;
		l = (float)Math.sqrt(p[2].x*p[2].x + p[2].y*p[2].y);
		p[2].x /= l; p[2].y /= l;

		float dx = p[0].x - p[2].x;
		float dy = p[0].y - p[2].y;

		l = (float)Math.sqrt(dx*dx + dy*dy);

		newPoint.x += -dy/l * inflateBy;
		newPoint.y +=  dx/l * inflateBy;
		inflated.add(newPoint);
	    }
	}

	return inflated;
    }

    /**
     * Cubic Hermite blend: t=0 yields p, t=1 yields q; r and s are the tangents at p and q.
     */
    public static void interpolateHermite(float t, Point2f p, Point2f q,
	    Vector2f r, Vector2f s, Point2f result) {
	float[] hermite = new float[4];
	float t2 = t*t, t3 = t2*t;
	hermite[0] = 2*t3 - 3*t2 + 1;
	hermite[1] = -2*t3 + 3*t2;
	hermite[2] = t3 - 2*t2 + t;
	hermite[3] = t3 - t2;

	float x = hermite[0]*p.x + hermite[1]*q.x + hermite[2]*r.x + hermite[3]*s.x;
	float y = hermite[0]*p.y + hermite[1]*q.y + hermite[2]*r.y + hermite[3]*s.y;
	result.set(x, y);
    }

    /**
     * The Hermite Path interpolates a set of points and corresponding tangents
     * with linear segments. The returned array is <code>(points.length - 1) *
     * segments + 1</code> long and contains the input points at the indices of
     * multiples of <code>segments</code>. Tangent vectors are assumed to be
     * defined at the end points of the interval where they are located.
     */
    public static Point2f[] generateHermiteInterpolatedPath(Point2f[] points,
	    Vector2f[] tangents, int segments) {
	assert(points.length == tangents.length);

	// Example: 3 points and segments=4 give 9 entries, with the inputs at 0, 4 and 8. points must
	// be non-empty.
	Point2f[] hermitePath = new Point2f[(points.length - 1) * segments + 1];

	for(int i = 0; i < points.length - 1; i++) {
	    hermitePath[i*segments] = new Point2f(points[i]);
	    for(int j = 1; j < segments; j++) {
		float t = (float)j/(float)segments;
		Point2f p = new Point2f();
		interpolateHermite(t, points[i], points[i+1],
			tangents[i], tangents[i+1], p);
		hermitePath[i*segments+j] = p;
	    }
	}

	// The loop writes only each interval's start, so the last input point is set here.
	hermitePath[hermitePath.length-1] =
	    new Point2f(points[points.length-1]);

	return hermitePath;
    }

    /**
     * changes a viewport such that its bounds better fit to a predefined aspect ratio
     * using the given view port center based viewPortToCenter as reference
     *    resulting in a viewport whose center coincides with the center of viewPortToCenter 
     *   
     * @param viewWidth aspect ratio to fit to
     * @param viewPortToCenter used as to base aspect ratio reference and center reference
     *  will be changed, if change necessary
     * 
     */
    public static void makeRectangleFitToView(int viewWidth, int viewHeight, Rectangle2D.Float viewPortToCenter,
	    boolean shrink, boolean scaleToViewAllORviewPartOnly) {

	// Zero sizes become 1 so the ratio never divides by zero.
	if(viewWidth == 0) {
	    viewWidth = 1;
	}
	if(viewHeight == 0) {
	    viewHeight = 1;
	}
	float panelAspect = (float)viewWidth/(float)viewHeight;
	float viewPortAspect = viewPortToCenter.width/
	viewPortToCenter.height;

	Rectangle2D.Float r = new Rectangle2D.Float();
	r.setFrame(viewPortToCenter);
	// true grows one side so the whole rectangle stays visible; false cuts one side so the view is
	// filled and part is cropped.
	if(scaleToViewAllORviewPartOnly) {
	    if (panelAspect > viewPortAspect) {
		r.width = r.height * panelAspect;
	    } else {
		r.height = r.width / panelAspect;
	    }
	} else {
	    if (panelAspect > viewPortAspect) {
		r.height = r.width / panelAspect;
	    } else {
		r.width = r.height * panelAspect;
	    }
	}
	// Enlarges the rectangle by 20%, leaving a margin around the content.
	if(shrink){
	    r.width = r.width * 1.2f;
	    r.height = r.height * 1.2f;
	}	    

	// Shifting by half the size change keeps the centre. Example: 100x100 at (0,0) in a 200x100
	// view becomes 240x120 at (-70,-10) with the margin.
	r.x += (viewPortToCenter.width - r.width) / 2.0f;
	r.y += (viewPortToCenter.height - r.height) / 2.0f;	
	viewPortToCenter.setFrame(r);		    	
    }	

    /**
     * Computes the intersection point of lines defined by (p1, p2) and (p3, p4).
     * If the lines are parallel the method returns null.
     */
    public static Point2f computeLineIntersection(final Point2f p1, final Point2f p2,
	    final Point2f p3, final Point2f p4) {
	Vector2f v1 = new Vector2f(p1.x-p2.x, p1.y-p2.y);
	Vector2f v2 = new Vector2f(p3.x-p4.x, p3.y-p4.y);
	// Zero for parallel lines or coincident defining points, which yields null.
	float divisor = v1.x*v2.y - v2.x*v1.y;
	if(divisor != 0) {
	    float cross_v1v1 = p1.x*p2.y - p2.x*p1.y;
	    float cross_v2v2 = p3.x*p4.y - p4.x*p3.y;
	    float invdiv = 1.0f/divisor;
	    float x = (cross_v1v1*v2.x - cross_v2v2*v1.x)*invdiv;
	    float y = (cross_v1v1*v2.y - cross_v2v2*v1.y)*invdiv;
	    return new Point2f(x, y);
	}
	return null;
    }

    /**
     * Returns true if p lies strictly on the left hand side of the directed
     * edge from p1 to p2.
     */
    public static boolean isPointInsideClipEdge(final Point2f p1, final Point2f p2,
	    final Point2f p) {
	// Strict test, so points on the edge line count as outside. With y up, a counter-clockwise
	// clip polygon keeps its interior on this side.
	return((p2.x - p1.x)*(p.y - p1.y) > (p2.y - p1.y)*(p.x - p1.x));
    }

    /**
     * Computes the Sutherland-Hodgman clipping of the poly using clipPoly
     * The algorithm requires both polygons to be convex, but tangential intersection
     * is allowed.
     */
    public static List<Point2f> clipPolygon(final List<Point2f> clipPoly,
	    final List<Point2f> poly) {
	// Two buffers swap roles per clip edge. An empty clipPoly returns a copy of poly; an emptied
	// list stays empty.
	int capacity = poly.size() + clipPoly.size();
	Vector<Point2f> input = new Vector<Point2f>(capacity);
	Vector<Point2f> output = new Vector<Point2f>(capacity);
	output.addAll(poly);

	for(int i = 0; i < clipPoly.size(); i++) {
	    // Swap lists
	    Vector<Point2f> t = output;
	    output = input; input = t;
	    output.clear();

	    Point2f Ep1 = clipPoly.get(i);
	    Point2f Ep2 = clipPoly.get((i+1) % clipPoly.size());

	    /*
	     *	        Ep2
	     *          x
	     *          |
	     *        - | +
	     *          x
	     *         Ep1
	     */
	    if(input.isEmpty()) {
		// Input is empty, some precondition has been violated; do nothing
	    }
	    else {
		// Starting s at the last vertex includes the closing edge.
		Point2f s = input.get(input.size()-1);
		for (Point2f e : input) {
		    if (isPointInsideClipEdge(Ep1, Ep2, e)) // e is good
		    { // e is inside
			if (!isPointInsideClipEdge(Ep1, Ep2, s)) // s is bad
			    output.add(computeLineIntersection(Ep1, Ep2, e, s));
			output.add(e);
		    } else {
			// e is outside
			if (isPointInsideClipEdge(Ep1, Ep2, s)) // s is good
			    output.add(computeLineIntersection(Ep1, Ep2, e, s));
		    }
		    s = e;
		} // end for (Points)
	    }
	}
	return output;
    }

    /**
     * Applies a transformation to a polygon
     */
    public static List<Point2f> transformPolygon(final List<Point2f> poly,
	    final Matrix3f transform) {
	// m02 and m12 translate; the bottom row is ignored, so there is no perspective divide.
	Vector<Point2f> output = new Vector<Point2f>(poly.size());
	for(Point2f p: poly) {
	    Point2f pp = new Point2f(
		    p.x*transform.m00 + p.y*transform.m01 + transform.m02,
		    p.x*transform.m10 + p.y*transform.m11 + transform.m12);
	    output.add(pp);
	}
	return output;
    }

    /**
     * Compute the bounding rectangle of a polygon defined by a vector of points
     * (in CCW or CW order or otherwise)
     */
    public static Rectangle2D.Float computePolygonBounds(final List<Point2f> poly) {
	// Empty input leaves the infinities, giving negative infinite width and height.
	Point2f min = new Point2f(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
	Point2f max = new Point2f(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
	for(Point2f p: poly) {
	    max.x = Math.max(max.x, p.x);
	    max.y = Math.max(max.y, p.y);
	    min.x = Math.min(min.x, p.x);
	    min.y = Math.min(min.y, p.y);
	}
	return new Rectangle2D.Float(min.x, min.y, max.x - min.x, max.y - min.y);
    }

    /**
     * Reflects the point at the line defined by o + tv
     */
    public static Point2f reflect(Point2f o, Vector2f v, Point2f p) {
	Vector2f pp = new Vector2f(p.x - o.x, p.y - o.y);
	// Result is o + 2·projection - (p-o). Example: o=(0,0), v=(1,0), p=(2,3) give w=4 and (2,-3).
	float w = 2f*pp.dot(v) / v.dot(v);
	return new Point2f(v.x*w - pp.x + o.x, v.y*w - pp.y + o.y);
    }

    /**
     * Signed point to line distance for the line o + tv, scaled by the length of v
     */
    public static float computePointLineDistance(Point2f o, Vector2f v,
	    Point2f p) {
	// Cross product (p-o)×v: negative left of v with y up. Example: o=(0,0), v=(1,0), p=(0,2) give
	// -2.
	return (o.y-p.y)*v.x - (o.x-p.x)*v.y;
    }
}
