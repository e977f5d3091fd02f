/*
 * Builds the point sequence along which one edge is drawn, with a color and width for each point.
 * The factories gather the points in one of three ways: straight from source to target,
 * Hermite-interpolated through cluster ports, or through force-directed bundling points. The array
 * constructor measures each point's share of the total length and pulls the points toward the
 * straight source–target line by beta. It then derives each point's color and width from that
 * share.
 */
package cgv.edgerouting;

import cgv.datastructures.Edge;
import cgv.datastructures.Node;
import cgv.util.ColorUtil;
import cgv.util.GeomUtil;

import java.util.List;

import javax.vecmath.Point2f;
import javax.vecmath.Vector2f;

public class ControlPath
{
	/**
	 * Ordered path points; the first and last are the edge's source and target locations.
	 */
	private final Point2f[] controlPoints;
	private final float[][] colors;
	private final float[] widths;
	
	/**
	 * Fraction of total path length reached at each point, from 0 at the first to 1 at the last;
	 * colors and widths are interpolated by it.
	 */
	private final float[] normalizedPathLength;
		
	public static ControlPath fromEdge(Edge edge, float[] startColor, float[] endColor, float startWidth, float endWidth)
	{
		// Yields only two points, with the color arrays and widths taken as given and no beta
		// applied.
		return new ControlPath(edge.getSource().actualLocation, edge.getTarget().actualLocation, startColor, endColor, startWidth, endWidth);
	}
	
	public static ControlPath fromPorts(Edge edge, float[] startColor, float[] endColor, float startWidth, float endWidth, List<Port> ports)
	{
		// Beta stays 1, leaving the curve as interpolated, unless a first port exists to supply
		// it; later ports' betas are ignored.
		float beta = 1f;
		
		int n = ports.size();
		
		Point2f[] portedPath = new Point2f[n+2];
		Vector2f[] tangents = new Vector2f[n+2];
		
		Vector2f tgt = new Vector2f();
		
		if (n > 0)
			beta = ports.get(0).getBeta();
		
		portedPath[0] = new Point2f(edge.getSource().actualLocation.x,edge.getSource().actualLocation.y);
		tangents[0] = new Vector2f(0,0);
		portedPath[n+1] = new Point2f(edge.getTarget().actualLocation.x,edge.getTarget().actualLocation.y);
		tangents[n+1] = new Vector2f(0,0);
				
		Node previousNode = edge.getSource();
							
		Vector2f hullSegmentDirection = new Vector2f();
		
		int pi = 1;
		for (Port port : ports)
			portedPath[pi++] = new Point2f(port.getLocation());

		pi = 1;
		for (Port port : ports)
		{
			hullSegmentDirection.sub(port.getIntersectedHullSegment()[1], port.getIntersectedHullSegment()[0]);
			// The port is entered going down when the previous node has a greater depth than the
			// port's cluster node.
			boolean goingDown = previousNode.getDepth() > port.getClusterNode().getDepth();
						
			// The tangent is the hull segment direction turned by 90 degrees, so a segment
			// direction (1,0) gives (0,1), and it is flipped when not going down.
			tangents[pi] = new Vector2f(-hullSegmentDirection.y, hullSegmentDirection.x); 
				
			if (!goingDown)
				tangents[pi].negate();
						
			pi++; previousNode = port.getClusterNode();
		}
		
		// Points and tangents are matched by index, so ports must be listed in path order from
		// source to target.
		Point2f[] hermitePath = GeomUtil.generateHermiteInterpolatedPath(portedPath, tangents, 20);
		
		return new ControlPath(hermitePath, startColor, endColor, startWidth, endWidth, beta);
						
	}
	
	public static ControlPath fromFDBundling(Edge edge, float[] startColor, float[] endColor, float startWidth, float endWidth, Point2f[] points, float beta)
	{
		// A null points array counts as empty and gives a straight two-point path that beta cannot
		// bend.
		int n = points != null ? points.length : 0;
	
		Point2f[] controlPoints = new Point2f[n+2];

		controlPoints[0] = new Point2f(edge.getSource().actualLocation.x,edge.getSource().actualLocation.y);
		controlPoints[n+1] = new Point2f(edge.getTarget().actualLocation.x,edge.getTarget().actualLocation.y);
		
		for (int i = 0; i < n; ++i)
			controlPoints[i+1] = new Point2f(points[i]);
		
		return new ControlPath(controlPoints, startColor, endColor, startWidth, endWidth, beta);
	}
	
	private ControlPath(Point2f startPoint, Point2f endPoint, float[] startColor, float[] endColor, float startWidth, float endWidth)
	{
		controlPoints = new Point2f[2];
		controlPoints[0] = new Point2f(startPoint);
		controlPoints[1] = new Point2f(endPoint);
		
		colors = new float[2][4];
		colors[0] = startColor;
		colors[1] = endColor;
		
		widths = new float[2];
		widths[0] = startWidth;
		widths[1] = endWidth;		
		
		normalizedPathLength = new float[2];
		normalizedPathLength[0] = 0;
		normalizedPathLength[1] = 1;					
	}
	
	/**
	 * Keeps the given array and moves its points in place.
	 */
	private ControlPath(Point2f[] controlPoints, float[] startColor, float[] endColor, float startWidth, float endWidth, float beta)
	{
		this.controlPoints = controlPoints;
		
		float fullPathLength = 0f;
		
		// Example: points (0,0), (3,0), (3,4) give segments 3 and 4 with total 7, so normalized
		// lengths are 0, 3/7 and 1.
		for (int i = 1; i < controlPoints.length; ++i)
			fullPathLength += controlPoints[i].distance(controlPoints[i-1]);
				
		normalizedPathLength = new float[controlPoints.length];
		
		normalizedPathLength[0] = 0;
		
		float currentLength = 0;
		for (int i = 1; i < controlPoints.length; ++i)
		{
			currentLength += controlPoints[i].distance(controlPoints[i-1]);
			// A path of length 0 (a self-loop) spreads its shares evenly over the points.
			float t = fullPathLength > 0 ? currentLength/fullPathLength : (float)i/(controlPoints.length-1);
			
			normalizedPathLength[i] = t;
		}
		
		boolean nonUniformBase = true;
		
		// Each point becomes base*(1-beta) + point*beta. Beta 1 keeps the path and beta 0 lays it
		// on the straight line. The end points stay put because their base points equal them.
		Point2f[] base = new Point2f[controlPoints.length];
		
		// base points on the straight line from start to end, placed by normalized path length
		for (int i = 0; i < controlPoints.length; ++i)
		{
			float t = normalizedPathLength[i];
			
			base[i] = new Point2f();
			
			base[i].interpolate(controlPoints[0], controlPoints[controlPoints.length-1], t);			
		}
		
		// straighten the path towards the base line depending on beta
		for (int i = 0; i < controlPoints.length; ++i)
			controlPoints[i].interpolate(base[i], controlPoints[i], beta);			
		
		colors = new float[controlPoints.length][4];
		widths = new float[controlPoints.length];
		
		for (int i = 0; i < controlPoints.length; ++i)
		{
			colors[i] = new float[4];
			ColorUtil.interpolateRGB(startColor, endColor, normalizedPathLength[i], colors[i]);
			// Example: widths 2 and 4 at share 3/7 give 2*4/7 + 4*3/7 = 20/7, about 2.86.
			widths[i] = startWidth * (1-normalizedPathLength[i]) + endWidth * normalizedPathLength[i];
		}
		
	}
	
	/**
	 * The getters return the internal arrays, so callers' changes alter this path.
	 */
	public Point2f[] getControlPoints()
	{
		return controlPoints;
	}
	
	public float[][] getColors()
	{
		return colors;
	}
	
	public float[] getWidths()
	{
		return widths;
	}
	
	public float[] getNormalizedPathLength()
	{
		return normalizedPathLength;
	}
}
