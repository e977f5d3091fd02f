/*
 * Drives an expand or collapse animation of node subtrees in a view panel over a fixed duration.
 * start, under the panel's SynchroLock, runs the optional start callback, maps every node below
 * each origin to that origin, and records the start time. Painting code can then ask whether a
 * node is animated, which origin it belongs to, and the clamped progress. stop runs the optional
 * stop callback and repaints.
 */
package cgv.util;

import cgv.datastructures.Node;
import cgv.visualcomponents.AbstractViewPanel;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandCollapseAnimation extends Animation {

	public enum AnimationDirection {
		Expand, Collapse, None
	}

	private final ArrayList<Node> animationOriginNodes;
	/**
	 * Filled only in start(); before that, isAnimatedNode is false and the origin lookup returns
	 * null.
	 */
	private final HashMap<Node, Node> affectedNodeToOriginNode;
	private final AnimationDirection direction;
	private final int duration;
	private long startTime;
	private Runnable onStop;
	private Runnable onStart;

	public ExpandCollapseAnimation(AbstractViewPanel c, Node n,
			AnimationDirection dir, int dur, Runnable oSta, Runnable oSto) {
		super(c);
		this.animationOriginNodes = new ArrayList<Node>();
		this.affectedNodeToOriginNode = new HashMap<Node, Node>();
		animationOriginNodes.add(n);
		this.direction = dir;
		this.duration = dur;
		this.onStart = oSta;
		this.onStop = oSto;
	}

	public ExpandCollapseAnimation(AbstractViewPanel c, Iterable<Node> animOrigins,
			AnimationDirection dir, int dur, Runnable oSta, Runnable oSto) {
		super(c);
		this.animationOriginNodes = new ArrayList<Node>();
		this.affectedNodeToOriginNode = new HashMap<Node, Node>();
		// Origins are copied, so later changes to the passed iterable do not affect this
		// animation.
		for (Node n : animOrigins)
			this.animationOriginNodes.add(n);
		this.direction = dir;
		this.duration = dur;
		this.onStart = oSta;
		this.onStop = oSto;
	}

	/**
	 * Every child is recorded, but the walk descends only into expanded children; the origin
	 * itself is not added. A node reachable from two origins keeps the last one.
	 */
	private void determineAffectedNodes(Node origin, Node node) {
		// Map each affected node to its animation origin
		for (Node c : node.getChildren()) {
			this.affectedNodeToOriginNode.put(c, origin);
			// if this node is expanded, its child nodes are affected, too and
			// need to be checked:
			if (c.isExpanded()) {
				determineAffectedNodes(origin, c);
			}
		}
	}

	@Override
	public void start() {
		synchronized (animatedComponent.SynchroLock) {
			// Runs before affected nodes are collected, so expansion changes made by the callback
			// shape the traversal.
			if(onStart != null)
				this.onStart.run();
			// determine the set of affected nodes:
			for (Node origin : animationOriginNodes)
				determineAffectedNodes(origin, origin);
			// start the animation
			this.startTime = System.currentTimeMillis();
			super.start();
		}
	}

	@Override
	public void stop() {
		synchronized (animatedComponent.SynchroLock) {
			super.stop();
			if(onStop != null)
				this.onStop.run();
			this.animatedComponent.repaint();
		}
	}

	@Override
	public boolean holdsRunningCondition() {
		return (System.currentTimeMillis() - this.startTime) <= this.duration;
	}

	public double getProgress() {
		// Example: duration 400 ms with 100 ms elapsed gives 0.25; the result is clamped to [0,
		// 1].
		double progress = ((double) (System.currentTimeMillis() - this.startTime))
				/ ((double) this.duration);
		if (progress > 1.0)
			progress = 1.0;
		else if (progress < 0.0)
			progress = 0.0;
		return progress;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public int getDuration() {
		return this.duration;
	}

	public boolean isAnimatedNode(Node animatedNode) {
		return this.affectedNodeToOriginNode.containsKey(animatedNode);
	}

	public Node getAnimationOriginNodeFor(Node animatedNode) {
		return this.affectedNodeToOriginNode.get(animatedNode);
	}
	
	public AnimationDirection getAnimationDirection() {
		return this.direction;
	}
}
