/*
 * Places each child of the root node at a pseudo-random point in a square of side FIXEDLAYOUTSIZE
 * centred on the origin, reporting progress and stopping on cancellation.
 */
package cgv.layout;

import cgv.datastructures.Node;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.vecmath.Point2f;

/**
 * Determines a random layout for supplied nodes
 *
 */
public class RandomLayout extends Layout {
	protected RandomLayout(Node node, LayoutWorker lw) {
		super(node, lw);		
	}
		
	public Map<Node, Point2f> computeLayout() {
		HashMap<Node,Point2f> layout = new HashMap<Node, Point2f>();
		Random rand = new Random();
		// Seed 0 gives the same positions every time for the same child order.
		rand.setSeed(0);
		int size = layoutRootNode.getChildCount();
		int i=0;
		for (Node c : layoutRootNode.getChildren()){
			i++;		
			layout.put(c, new Point2f(rand.nextFloat() * FIXEDLAYOUTSIZE - FIXEDLAYOUTSIZE / 2,rand.nextFloat() * FIXEDLAYOUTSIZE - FIXEDLAYOUTSIZE / 2));
			if (lw != null) {				
				// Progress is the share of children placed so far, e.g. 3 of 4 gives 75.
				lw.setProgressEx((int)(100.0f * i/size));
				if (lw.isCancelled()) return null;
			}
		}
		return layout;
	}
}
