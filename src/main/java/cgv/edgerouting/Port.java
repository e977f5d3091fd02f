/*
 * Holds the routing state of one port of an edge group at a cluster node: its location, a validity
 * flag, a direction flag, a beta factor, and the hull segment it intersects along with that
 * segment's index. The getters return the location point and the segment array themselves rather
 * than copies, so callers fill them in place.
 */
package cgv.edgerouting;

import cgv.datastructures.Node;

import javax.vecmath.Point2f;

public class Port {

	private Node clusterNode;
	private EdgeGroup group;
	private boolean isGoingDown = false;
	private boolean valid = false;
	/**
	 * Stays 1.0f until setBeta is called.
	 */
	private float beta = 1.0f;
	/**
	 * Holds the two endpoints of the segment; the array is created once and final, so only the
	 * coordinates change.
	 */
	private final Point2f[] intersectedHullSegment = {new Point2f(),new Point2f()};
	/**
	 * Defaults to 0 until set, so toString reports segment 0 before any segment has been assigned.
	 */
	private int indexOfIntersectedHullSegment;
	
	private final Point2f location = new Point2f();

	public Port(Node n, EdgeGroup grp, boolean isGoingDown){
		this.clusterNode = n;
		this.group = grp;
		setGoingDown(isGoingDown);
	}
	
	public Node getClusterNode(){
		return this.clusterNode;
	}
	
	public EdgeGroup getEdgeGroup(){
		return this.group;
	}
	
	public Point2f getLocation() {
		return location;
	}
	
	public Point2f[] getIntersectedHullSegment() {
		return intersectedHullSegment;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setBeta(float beta) {
		this.beta = beta;
	}

	public float getBeta() {
		return beta;
	}

	public boolean isValid() {
		return valid;
	}

	public void setGoingDown(boolean isGoingDown) {
		this.isGoingDown = isGoingDown;
	}

	public boolean isGoingDown() {
		return isGoingDown;
	}

	public void setIndexOfIntersectedHullSegment(int indexOfIntersectedHullSegment) {
		this.indexOfIntersectedHullSegment = indexOfIntersectedHullSegment;
	}

	public int getIndexOfIntersectedHullSegment() {
		return indexOfIntersectedHullSegment;
	}

	
	public String toString(){
		// Reads clusterNode.id, so a port constructed with a null node fails here; the valid flag
		// is printed as visible or not visible.
		return "Port " + super.toString()+" at "+this.clusterNode.id+ " at " + this.location.x+","+this.location.y +
				" and is "+(this.valid ? "" : "not ")+"visible and intersects hull segment: "+this.indexOfIntersectedHullSegment;
	}
	
}
