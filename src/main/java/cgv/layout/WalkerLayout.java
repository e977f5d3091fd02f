package cgv.layout;

import cgv.datastructures.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point2f;

/*
 * Tree layout based on Walker's node positioning algorithm for drawing
 * generalized trees.
 */
public class WalkerLayout extends Layout {

	/** Minimal distance between sibling nodes. */
	public static final float SIBLING_SEPARATION = 5f;
	
	/** Minimal distance between neighbouring subtrees. */
	public static final float SUBTREE_SEPARATION = 15f;
	
	/** Layout context of every node in the tree. */
	HashMap<Node, WalkerLayoutContext> wlc = new HashMap<Node, WalkerLayoutContext>();

	/**
	 * @see {@link cgv.layout.Layout#Layout(Node layoutRootNode)}
	 *
	 * @param layoutRootNode
	 *            -
	 * @param lw
	 *            -
	 */
	protected WalkerLayout(Node layoutRootNode, LayoutWorker lw) {
		super(layoutRootNode, lw);
	}

	/* --- Overridden methods from Layout --- */
	
	/* (non-Javadoc)
	 * @see cgv.layout.Layout#computeLayout()
	 */
	@Override
	public Map<Node, Point2f> computeLayout() {
		
		// Every node gets a context before either walk, because both walks and apportion look up
		// contexts of arbitrary nodes.
		wlc.put(layoutRootNode, new WalkerLayoutContext(layoutRootNode));
		// create a map where we associate every layout related information for
		// every node within the current tree - sub-tree represented by the
		// rootNode
		for (Node n : layoutRootNode.getDescendants()) {
			wlc.put(n, new WalkerLayoutContext(n));
		}
		
		firstWalk(layoutRootNode);
		// Shifting by minus the root's prelim places the root at x = 0.
		secondWalk(layoutRootNode, -wlc.get(layoutRootNode).prelim);

		// convert to positions relative to the parent, as LayoutWorker writes them; the layout
		// root itself keeps its place
		HashMap<Node, Point2f> layout = new HashMap<Node, Point2f>();

		for (Node n : wlc.keySet()) {
			if (n == layoutRootNode) continue;
			WalkerLayoutContext nc = wlc.get(n), pc = wlc.get(n.getParent());
			layout.put(n, new Point2f(nc.x - pc.x, nc.y - pc.y));
		}
		
		return layout;
	}
	
	/* (non-Javadoc)
	 * @see cgv.layout.Layout#scaleLayout(java.util.Map)
	 */
	@Override
	public void scaleLayout(Map<Node, Point2f> layout) {
		// The tree is fitted to the bounds of the layout root, as the other layouts are; the root
		// stays centred over its children. Positions are relative, so only the root's children
		// are moved to the middle row.
		float minX = 0, maxX = 0, depth = 0;
		float rootDepth = wlc.get(layoutRootNode).y;
		for (WalkerLayoutContext c : wlc.values()) {
			minX = Math.min(minX, c.x);
			maxX = Math.max(maxX, c.x);
			depth = Math.max(depth, c.y - rootDepth);
		}
		float scaleX = (float) layoutRootNodeBounds.getWidth() / (2 * Math.max(-minX, maxX) + SIBLING_SEPARATION);
		float scaleY = (float) layoutRootNodeBounds.getHeight() / (depth + 1);
		for (Map.Entry<Node, Point2f> entry : layout.entrySet()) {
			Point2f p = entry.getValue();
			if (entry.getKey().getParent() == layoutRootNode)
				p.set(p.x * scaleX, (p.y - (depth + 1) / 2) * scaleY);
			else
				p.set(p.x * scaleX, p.y * scaleY);
		}
	}

	/* --- Private specific methods to the Algorithm --- */
	private void firstWalk(Node v) {
		WalkerLayoutContext vc = wlc.get(v);

		if (v.isCurrentLeaf()) {
			vc.prelim = 0;
			Node leftSibling = v.getLeftSibling();
			if (leftSibling != null) {
								
				vc.prelim += wlc.get(leftSibling).prelim + SIBLING_SEPARATION;
			}
		} else {
			// A one-element array works as a mutable holder, so apportion can change the default
			// ancestor for later children.
			Node[] defaultAncestor = new Node[] { v.getLeftMostChild() };

			for (Node c : v.getChildren()) {
				firstWalk(c);
				apportion(c, defaultAncestor);
			}

			// Shifts collected by apportion are applied only after all children are placed and
			// before the midpoint is read.
			executeShifts(v);

			float midPoint = 0.5f * (wlc.get(v.getLeftMostChild()).prelim + wlc.get(v.getRightMostChild()).prelim);

			Node leftSibling = v.getLeftSibling();
			if (leftSibling != null) {
				vc.prelim = wlc.get(leftSibling).prelim + SIBLING_SEPARATION;
				// mod holds the offset that secondWalk adds to every descendant so the children
				// stay centred under this node.
				vc.mod = vc.prelim - midPoint;
			} else {
				vc.prelim = midPoint;
			}
		}
	}

	/** settle up the actual x-coordinates */
	private void secondWalk(Node v, float m) {
		WalkerLayoutContext vc = wlc.get(v);
		// m is the sum of the mods of all ancestors; y is the tree depth, not a scaled distance.
		vc.x = vc.prelim + m;
		vc.y = v.getDepth();
		for (Node c : v.getChildren()) {
			secondWalk(c, m + wlc.get(v).mod);
		}
	}

	/**
	 * Resolve "apportion" the subtrees. Determine overlap at all levels to
	 * prevent subtrees from overlapping.
	 */
	private void apportion(Node v, Node[] defaultAncestor) {
		Node leftSibling = v.getLeftSibling();

		if (leftSibling != null) {
			Node inRight = v;
			Node outRight = v;
			Node inLeft = leftSibling;
			Node outLeft = inRight.getLeftMostSibling();
			float inRightShift = wlc.get(inRight).mod;
			float outRightShift = wlc.get(outRight).mod;
			float inLeftShift = wlc.get(inLeft).mod;
			float outLeftShift = wlc.get(outLeft).mod;

			// The inner contours of both subtrees are walked down one level at a time while both
			// continue.
			while (nextRight(inLeft) != null && nextLeft(inRight) != null) {
				inLeft = nextRight(inLeft);
				inRight = nextLeft(inRight);

				if (outLeft != null) {
					outLeft = nextLeft(outLeft);
				}
				if (outRight != null) {
					outRight = nextRight(outRight);
				}

				wlc.get(outRight).ancestor = v;

				// A positive value means the right subtree comes closer than SUBTREE_SEPARATION to
				// the left contour at this level.
				float shift = (wlc.get(inLeft).prelim + inLeftShift) - (wlc.get(inRight).prelim + inRightShift) + SUBTREE_SEPARATION;

				if (shift > 0) {
					Node ancestor = findAncestor(inLeft, v, defaultAncestor[0]);
					moveSubTree(ancestor, v, shift);
					inRightShift = inRightShift + shift;
					outRightShift = outRightShift + shift;
				}
				inLeftShift += wlc.get(inLeft).mod;
				inRightShift += wlc.get(inRight).mod;
				if (outLeft != null) {
					outLeftShift += wlc.get(outLeft).mod;
				}
				if (outRight != null) {
					outRightShift += wlc.get(outRight).mod;
				}
			}

			// The shorter subtree gets a thread to the next contour node of the taller one, and
			// its mod is adjusted so that relative offsets stay correct.
			if (nextRight(inLeft) != null && nextRight(outRight) == null) {
				wlc.get(outRight).thread = nextRight(inLeft);
				wlc.get(outRight).mod += inLeftShift - outRightShift;
			}
			if (nextLeft(inRight) != null && nextLeft(outLeft) == null) {
				wlc.get(outLeft).thread = nextLeft(inRight);
				wlc.get(outLeft).mod += inRightShift - outLeftShift;
				defaultAncestor[0] = v;
			}

		}
	}

	/**
	 * Right to left, change accumulates the evenly spread part of earlier moves; see moveSubTree.
	 */
	private void executeShifts(Node v) {
		float shift = 0f;
		float change = 0f;

		ArrayList<Node> children = new ArrayList<Node>(v.getChildren());
		// walk the children from right to left
		for (int i = children.size()-1; i >= 0; i--) {

			WalkerLayoutContext c = wlc.get(children.get(i));

			c.prelim += shift;
			c.mod += shift;
			change += c.change;
			shift += c.shift + change;
		}
		children.clear();
	}

	private void moveSubTree(Node left, Node right, float shift) {
		int numSiblings = Math.abs(left.getParent().indexOfChild(left)	- right.getParent().indexOfChild(right));
		WalkerLayoutContext leftC = wlc.get(left);
		WalkerLayoutContext rightC = wlc.get(right);

		// Example: a shift of 30 between siblings 3 apart gives change of -10 and +10, so
		// executeShifts moves the two siblings between them by 20 and 10.
		rightC.change -= shift / numSiblings;
		rightC.shift += shift;
		leftC.change += shift / numSiblings;
		rightC.prelim += shift;
		rightC.mod += shift;
	}

	/**
	 * The stored ancestor is used only if it is a sibling of right; otherwise the default ancestor
	 * is used.
	 */
	private Node findAncestor(Node left, Node right, Node defaultAncestor) {
		if (right.getParent() != null) {
			Node ancestor = wlc.get(left).ancestor;
			if (right.getParent() == ancestor.getParent()) {
				return ancestor;
			}
		}
		return defaultAncestor;
	}

	private Node nextLeft(Node v) {
		if (!v.isCurrentLeaf()) {
			return v.getLeftMostChild();
		}
		// At a leaf the thread continues the contour, and it is null at the bottom of the tree.
		return wlc.get(v).thread;
	}

	private Node nextRight(Node v) {
		if (!v.isCurrentLeaf()) {
			return v.getRightMostChild();
		}
		return wlc.get(v).thread;
	}

	/* --- Inner layout specific help class --- */

	/**
	 * Stores context information of the current layout run. This feature allows 
	 * a definition of different layouts in parallel.
	 */
	private static class WalkerLayoutContext {
		/** modifier applied to the subtree */
		float mod = 0f;
		
		float prelim = 0; // preliminary x-coordinate

		/**
		 * change and shift are the pending spreads and moves read by executeShifts.
		 */
		float change = 0f;
		
		float shift = 0f;
		
		/** x-coordinate */
		float x = 0f;
		
		/** y-coordinate */
		float y = 0f;
		
		Node ancestor;

		Node thread;

		/**
		 * Constructor sets the node itself as default ancestor and clears
		 * the thread.
		 * 
		 * @param n Node
		 */
		public WalkerLayoutContext(Node n) {
			ancestor = n; // default ancestor
			thread = null;
		}
	}
}
