/*
 * Computes the convex hull of 2D points. The points are sorted by x, then y, and a nearly
 * collinear set is cut down to its two extreme points. Otherwise the points strictly above or
 * below the line from the leftmost to the rightmost point go into two circular chains, which
 * eliminate prunes to right turns only; the chains are then joined into one array and reversed.
 * area2 supplies every orientation test.
 */
package cgv.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point2f;

/**
 * An implementation of Graham Scan to compute the convex hull of a set of 2D points
 */
public class GrahamScanHull {

    /**
     * Null or empty input gives an empty list and a single point gives a one-element list;
     * otherwise the result is a fixed-size list backed by the hull array.
     */
    public static List<Point2f> getHullPoints(Collection<Point2f> points) {
	ArrayList<Point2f> hull = new ArrayList<Point2f>();
	if (points == null || points.size() == 0) 
	{
	    return hull;
	}
	if (points.size() == 1) {
	    hull.addAll(points);
	    return hull;
	}
	Point2f[] pts = new Point2f[points.size()];
	points.toArray(pts);

	return Arrays.asList(convexhull(pts));
    }

    private static Point2f[] convexhull(Point2f[] pts) {
	int numberOfPoints = pts.length;

	// Only the copied array is reordered, never the caller's collection; pts[0] and the last
	// element become the leftmost and rightmost points.
	Arrays.sort(pts, comparator);

	// Points within the tolerance of pointsOnLine yield just the first and last sorted point,
	// which are the same point twice when all inputs coincide.
	if(pointsOnLine(pts)) {
	    Point2f [] hull = new Point2f[2];
	    hull[0] = pts[0];
	    hull[1] = pts[numberOfPoints-1];
	    return hull;
	}

	Point2f left = pts[0];
	Point2f right = pts[numberOfPoints-1];

	// Initialize linked list
	CircularlyDoublyLinkedList<Point2f> lower = new CircularlyDoublyLinkedList<Point2f>(left);
	CircularlyDoublyLinkedList<Point2f> upper = new CircularlyDoublyLinkedList<Point2f>(left);

	// Points with det exactly zero, left and right included, join neither chain; upper appends
	// after its newest node and lower inserts before its newest node, so followed forward upper
	// runs left to right and lower runs right to left.
	for(int i=0; i<numberOfPoints; i++) {
	    double det = area2(left, right, pts[i]);

	    // Add to upper
	    if( det > 0.0 ) {
		upper = upper.addToBack(pts[i]);
	    }
	    // add to lower
	    else if( det < 0.0 ) {
		lower = lower.addToFront(pts[i]);
	    }
	}

	// add right to lower
	lower = lower.addToFront(right);
	// add right to upper and advance to next element
	upper = upper.addToBack(right).getNextElement();

	// Eliminate collinear points along hull edges
	eliminate(lower);
	eliminate(upper);

	// Combine hull
	if(lower.getPreviousElement().getValue().equals(upper.getValue()))
	    lower.getPreviousElement().remove();
	// Each chain holds both ends (upper left…right, lower right…left); dropping each chain's last
	// node when it repeats the other chain's head joins them without duplicating left or right.
	if(upper.getPreviousElement().getValue().equals(lower.getValue()))
	    upper.getPreviousElement().remove();

	// If both chains report size zero, the sorted input array is returned unchanged.
	Point2f[] hull = new Point2f[lower.size() + upper.size()];
	if(hull.length == 0)
	    hull = pts;
	else {
	    lower.toArray(hull, 0);
	    upper.toArray(hull, lower.size());
	    // Copied order is right, lower points, left, upper points; reversing gives vertices that
	    // turn with positive area2, counterclockwise when y points up.
	    for(int i = 0; i < hull.length/2; i++) {
		Point2f p = hull[i];
		hull[i] = hull[hull.length - i - 1];
		hull[hull.length - i - 1] = p;
	    }
	}

	return hull;
    }

    private static boolean pointsOnLine(Point2f[] pts) {
	Point2f p = pts[0];
	Point2f q = pts[pts.length-1];

	float dx = q.x - p.x;
	float dy = q.y - p.y;
	float l2 = dx*dx + dy*dy;
	// First and last sorted points coincide only when all points are identical.
	if(l2 == 0)
	    return true;

	float l = (float)Math.sqrt(l2);
	// Tolerance is 1% of the extreme-point distance: for length 100, every interior point must lie
	// closer than 1 to its projection onto the line, and a NaN distance also fails.
	float l1p = l*0.01f;

	for(int i = 1; i < pts.length-1; i++) {
	    Point2f r = new Point2f(pts[i].x, pts[i].y);

	    float u = ((r.x - p.x)*dx + (r.y - p.y)*dy)/l2;
	    Point2f r_proj = new Point2f(u*dx + p.x, u*dy + p.y);

	    // If point of line has reasonable distance to reprojection then test fails
	    float dist = r.distance(r_proj);
	    if(!(dist < l1p))
		return false;
	}
	return true;
    }

    /**
     * Keeps v while v, v.next and v.next.next make a strict right turn (area2 < 0); otherwise the
     * middle node is removed and v steps back to recheck the earlier triple, so collinear points
     * go too. fwd turns true once v reaches the node before the original last, and the walk ends
     * when v's next is start again.
     */
    private static void eliminate(CircularlyDoublyLinkedList<Point2f> start) {
	CircularlyDoublyLinkedList<Point2f> v = start;
	CircularlyDoublyLinkedList<Point2f> w = start.getPreviousElement();
	double det;

	boolean fwd = false;
	while((v.getNextElement() != start || !fwd)) {
	    if(v.getNextElement() == w) 
		fwd = true;

	    det = area2(v.getValue(), v.getNextElement().getValue(), v.getNextElement().getNextElement().getValue());
	    if(det < 0.0) 
		v = v.getNextElement();
	    else {
		v.getNextElement().remove();
		v = v.getPreviousElement();
	    }
	}
    }

    /**
     * Twice the signed area of triangle a, b, c: positive when c lies left of a→b, negative when
     * right, zero when collinear; (0,0), (1,0), (0,1) gives 1.
     */
    private static double area2(Point2f a, Point2f b, Point2f c) {
	return a.x*(b.y-c.y) + b.x*(c.y-a.y) + c.x*(a.y-b.y);
    }

    /**
     * Lexicographic by x, then y, returning 0 only for identical coordinates so the sort sees a
     * consistent order.
     */
    private static final Comparator<Point2f> comparator = new Comparator<Point2f>() 
    {
	@Override
	public int compare(Point2f p1, Point2f p2) {
	    if(p1.x < p2.x || (p1.x == p2.x && p1.y < p2.y))
		return -1;
	    // equal points compare as equal, as the sort's contract asks
	    if(p1.x == p2.x && p1.y == p2.y)
		return 0;
	    return 1;
	}
    };

    /**
     * Every node is a handle on its ring: a new node links to itself, and a removed node has null
     * links, so size reports 0 and toArray copies nothing.
     */
    private static class CircularlyDoublyLinkedList<T> {
	private CircularlyDoublyLinkedList<T> prev;
	private CircularlyDoublyLinkedList<T> next;
	private T val;

	public CircularlyDoublyLinkedList(T val) {
	    this.val = val;
	    prev = this;
	    next = this;
	}

	public T getValue() {
	    return val;
	}

	public CircularlyDoublyLinkedList<T> getPreviousElement() {
	    return prev;
	}

	public CircularlyDoublyLinkedList<T> getNextElement(){
	    return next;
	}

	public void remove() {
	    next.prev = prev;
	    prev.next = next;
	    prev = null;
	    next = null;
	}

	/**
	 * Inserts before this node and returns the new node.
	 */
	public CircularlyDoublyLinkedList<T> addToFront(T elt) {
	    return addToFront(new CircularlyDoublyLinkedList<T>(elt));
	}

	private CircularlyDoublyLinkedList<T> addToFront(CircularlyDoublyLinkedList<T> elt) {
	    elt.next = this;
	    elt.prev = prev;
	    prev.next = elt;
	    prev = elt;

	    return elt;
	}

	/**
	 * Inserts after this node and returns the new node.
	 */
	public CircularlyDoublyLinkedList<T> addToBack(T elt) {
	    return addToBack(new CircularlyDoublyLinkedList<T>(elt));
	}

	private CircularlyDoublyLinkedList<T> addToBack(CircularlyDoublyLinkedList<T> elt) {
	    elt.prev = this;
	    elt.next = next;
	    next.prev = elt;
	    next = elt;

	    return elt;
	}

	public int size() {
	    int count = 0;
	    if(next != null) {
		CircularlyDoublyLinkedList<T> node = this;
		do {
		    count++;
		    node = node.next;
		} while(node != this);
	    }
	    return count;
	}

	public void toArray(T[] vals, int i) {
	    if(next != null) {
		CircularlyDoublyLinkedList<T> node = this;
		do {
		    vals[i++] = node.val;
		    node = node.next;
		} while(node != this);
	    }
	}
    }
}
