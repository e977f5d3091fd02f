/*
 * Represents a connection between two nodes, directed or undirected, that also carries element
 * attributes such as a weight. Equality and hashing depend only on endpoint identity and
 * direction. For undirected edges, swapping the endpoints gives an equal edge with the same hash.
 * The info methods render an HTML summary for display.
 */
package cgv.datastructures;

public class Edge extends Element
{
	public static final String E_WEIGHT = "WEIGHT";

	public enum EdgeType { Plain, Macro; }

	private Node source, target;

	private boolean isDirected;

	public Edge(Node s, Node t)
	{ this(s, t, false); }

	public Edge(Node s, Node t, boolean isDirected)
	{ source = s; target = t; this.isDirected = isDirected; }

	/**
	 * Endpoints are compared by identity. An undirected edge also matches the reversed endpoint
	 * order of another undirected edge.
	 */
	public boolean equals(Node s, Node t, boolean dir)
	{ return (isDirected()==dir && getSource()==s && getTarget()==t) || (!isDirected() && !dir && getSource()==t && getTarget()==s); }

	@Override public boolean equals(Object obj)
	{
		if (obj instanceof Edge)
		{
			Edge e = (Edge)obj;
			return equals(e.getSource(), e.getTarget(), e.isDirected());
		}
		else return false;
	}

	/**
	 * An undirected edge hashes to the plain sum of its endpoint hashes, which does not change
	 * when the endpoints are swapped, matching equals. A directed edge negates the source hash, so
	 * A to B and B to A usually hash differently.
	 */
	@Override public int hashCode()
	{ return (isDirected?-1:1)*getSource().hashCode()+getTarget().hashCode(); }

	@Override public String toString()
	{ return source.toString() + (isDirected ? " --> " : " --- ") + target.toString(); }

	public Node getSource()
	{ return source; }

	public Node getTarget()
	{ return target; }

	public boolean isDirected()
	{ return isDirected; }

	public boolean isSelfLoop()
	{ return source==target; }

	/**
	 * For a self loop both tests match and the same node comes back. A node that is neither
	 * endpoint raises IllegalArgumentException.
	 */
	public Node getOpposite(Node n)
	{
		if (n==source) return target;
		if (n==target) return source;
		throw new IllegalArgumentException("Node '" + n.toString() + "' not connected via edge " + toString());
	}

	public void setWeight(float w)
	{ setAttributeValue(E_WEIGHT, w); }

	/**
	 * A Float weight must have been set first; with no weight, unboxing null throws
	 * NullPointerException.
	 */
	public float getWeight()
	{ return (Float)getAttributeValue(E_WEIGHT); }

	@Override public String getShortInfo()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<html><font face=\"Arial\">");
		sb.append("Source: "); sb.append(source); sb.append("<br>");
		sb.append("Target: "); sb.append(target); sb.append("<br>");
		sb.append("Directed: "); sb.append(isDirected); sb.append("<br>");
		sb.append("Weight: "); sb.append(getAttributeValue(Edge.E_WEIGHT)); sb.append("<br>");
		sb.append("</font></html>");
		return sb.toString();
	}
	
	@Override public String getLongInfo()
	{ return getShortInfo(); }
}
