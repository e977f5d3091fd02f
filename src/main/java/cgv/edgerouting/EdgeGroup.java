/*
 * Groups the edges of a clustered graph that join the same pair of hierarchy nodes below their
 * least common ancestor, and builds the chain of ports that the group's path crosses.
 * findOrCreateGroupForEdge maps an edge to its group, creating the group and its ports on first
 * use. Member edges are then added through addEdge. A bundling strength beta is clamped to [0,1]
 * and pushed to the ports and associated groups.
 */
package cgv.edgerouting;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;
import cgv.datastructures.Node;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class EdgeGroup extends Edge
{
	private float beta = 1f;  	/* beta parameter for edge bundling */
	
	private HashSet<Edge> edges = new HashSet<Edge>();
	private ArrayList<Port> ports = new ArrayList<Port>();
	private final ArrayList<EdgeGroup> associatedEdgeGroups = new ArrayList<EdgeGroup>();
	
	/**
	 * True when a group end is the edge's own endpoint, a direct child of the common ancestor,
	 * rather than its parent cluster; such an end gets no ports.
	 */
	private boolean sourceIsNode = false;
	private boolean targetIsNode = false;
	
	private EdgeGroup(Node source, boolean sourceIsNode, Node target, boolean targetIsNode, boolean directed, Node leastCommonAncestor)
	{
		super(source, target, directed);		

		this.sourceIsNode = sourceIsNode;
		this.targetIsNode = targetIsNode;
	
		createPorts(leastCommonAncestor);
	}

	void addEdge(Edge e)
	{
		edges.add(e);
	}
	
	void addPort(Port p)
	{
		ports.add(p);
	}

	public Collection<Edge> getEdges()
	{
		return edges;
	}
	
	public List<Port> getPorts()
	{
		return ports;
	}
	
	private boolean valid = true;
	
	public Line2D.Float getAverageEdge()
	{
		Point2D.Float sourceCenter = new Point2D.Float();
		Point2D.Float targetCenter = new Point2D.Float();
		
		for (Edge e : getEdges())
		{
			// reverse edge (i.e., source node is contained in target subtree)
			if (e.getSource() != getSource() && e.getSource().getParent() != getSource())
			{
				sourceCenter.x += e.getTarget().actualLocation.x;
				sourceCenter.y += e.getTarget().actualLocation.y;
				targetCenter.x += e.getSource().actualLocation.x;
				targetCenter.y += e.getSource().actualLocation.y;				
			}
			else {
				sourceCenter.x += e.getSource().actualLocation.x;
				sourceCenter.y += e.getSource().actualLocation.y;				
				targetCenter.x += e.getTarget().actualLocation.x;
				targetCenter.y += e.getTarget().actualLocation.y;
				
			}
			
		}
		
		// The sums are divided by the member count; with no edges this is 0/0 and gives NaN.
		sourceCenter.x /= getEdges().size();
		sourceCenter.y /= getEdges().size();
		targetCenter.x /= getEdges().size();
		targetCenter.y /= getEdges().size();
		
		return new Line2D.Float(sourceCenter, targetCenter);
	}
	
	public boolean isValid()
	{
		return valid;
	}
	
	public void setValid(boolean v)
	{
		valid = v;
	}
	
	public float getBeta()
	{
		return beta;
	}
	
	public void setBeta(float beta)
	{
		// Only a changed value is applied and passed on, which ends the recursion when associated
		// groups refer back, since they then receive the value they already hold.
		if (beta != this.beta)
		{
			this.beta = beta;
			
			if (this.beta > 1f)
				this.beta = 1f;
			if (this.beta < 0f)
				this.beta = 0f;
			
			for (Port prt : ports)
			{
				prt.setBeta(this.beta);
			}
			
			for (EdgeGroup grp : associatedEdgeGroups)
			{
				grp.setBeta(this.beta);
			}
			
		}
	}
	
	
	public static EdgeGroup findOrCreateGroupForEdge(Edge e, boolean dir, Collection<EdgeGroup> collection)
	{		
		Node groupSource, groupTarget;
		boolean sourceIsNode, targetIsNode;
		
		// If the source's parent is the ancestor, the group starts at the source itself, otherwise
		// at the source's parent; the target side is chosen the same way.
		Node leastCommonAncestor = ClusteredGraph.getLeastCommonAncestor(e.getSource(), e.getTarget());
		
		if (e.getSource().getParent() == leastCommonAncestor)
		{
			groupSource = e.getSource();
			sourceIsNode = true;
		}
		else {
			groupSource = e.getSource().getParent();
			sourceIsNode = false;
		}
		
		if (e.getTarget().getParent() == leastCommonAncestor)
		{
			groupTarget = e.getTarget();
			targetIsNode = true;
		}
		else {
			groupTarget = e.getTarget().getParent();
			targetIsNode = false;
		}
		
		// Linear search for a group with the same ends and direction.
		for (EdgeGroup grp : collection)
		{
			if (grp.equals(groupSource,groupTarget, dir))
				return grp;
		}		
		
		EdgeGroup group = new EdgeGroup(groupSource, sourceIsNode, groupTarget, targetIsNode, dir, leastCommonAncestor);
		collection.add(group);
		
		return group;
	}	

	
	private void createPorts(Node leastCommonAncestor)
	{		
		// traverse source subtree up until least common ancestor is reached
		if (!sourceIsNode)
		{
			Node n = getSource();
			
			// Source-side ports run from the group source upward, stopping below the ancestor, and
			// are marked as not going down.
			while (n != leastCommonAncestor)
			{
				createPort(n, false);
				
				n = n.getParent();
			}
		}
		
		// traverse target subtree up until least common ancestor is reached		
		if (!targetIsNode)
		{
			Node n = getTarget();
			
			// The stack reverses the upward walk so target-side ports are added top-down, keeping
			// the port list in path order from source to target.
			Stack<Node> path = new Stack<Node>();
					
			while (n != leastCommonAncestor)
			{
				path.push(n);
				
				n = n.getParent();
			}
			
			while (!path.isEmpty())
			{
				n = path.pop();
				createPort(n,true);
			}
		}
		
	}
	
	private void createPort(Node n, boolean isGoingDown)
	{
		Port port = new Port(n, this, isGoingDown);
		addPort(port);
	}

	public ArrayList<EdgeGroup> getAssociatedEdgeGroups()
	{
		return associatedEdgeGroups;
	}
	
}
