package cgv.layout;

import cgv.datastructures.Node;
import cgv.threading.SwingWorkerEx;
import cgv.visualcomponents.AbstractViewPanel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2f;

/**
 * This is the worker class that computes the layout of the children of a
 * node within a background thread. It is able to generate a feedback message
 * which is published in a progress monitor dialog. It can also cancel the
 * calculation if the user requests it. When done, the layout is copied to the
 * nodes and the view is repainted.
 * 
 */
public class LayoutWorker extends SwingWorkerEx<Map<Node, Point2f>, Map<Node,Point2f>>{
	private AbstractViewPanel view;	
	private Runnable execAfterLayout = null;
	protected Layout layout;
	
	/**
	 * Creates a worker that computes a layout for the children of the given
	 * node.
	 * 
	 * @param layoutRoot
	 *            the parent of the nodes that need a layout. The children
	 *            will be retrieved by calling this node's getChildren() method
	 * @param view
	 *            the view that is repainted after the layout is done
	 * @param layoutStyle
	 *            the layout algorithm to use
	 * @param execAfterLayout
	 *            executed after the layout has been copied to the nodes. May
	 *            be null
	 */
	public LayoutWorker(Node layoutRoot, AbstractViewPanel view, Layout.LayoutStyle layoutStyle, Runnable execAfterLayout) {
		this.view = view;		
		this.execAfterLayout = execAfterLayout;
		this.layout = Layout.getNewInstance(layoutStyle, layoutRoot, this);
		
		// Set when the worker is built, before it runs. done() replaces it with NO_LAYOUT on
		// cancel, or with LAYOUT_DONE after copying.
		layoutRoot.setLayoutStatus(Layout.LayoutStatus.IN_PROGRESS);
	}
	
	/**
	 * Computes the layout in the background thread.
	 */
	
	protected Map<Node, Point2f> doInBackground() throws Exception {
		setMessage("Computing layout");
		return layout.doLayout();
	}
	
	/**
	 * Intermediate layouts published by the algorithms arrive here and are ignored.
	 */
	protected void process(List<Map<Node, Point2f>> chunks){
	}	
	
	@Override
	protected void done() {
		Map<Node, Point2f> nodePositions = null;
		try {
			if (isCancelled()) layout.layoutRootNode.setLayoutStatus(Layout.LayoutStatus.NO_LAYOUT);
			else {	
				nodePositions = get();
				copyLayoutToView(nodePositions);
				if (execAfterLayout != null) execAfterLayout.run();
				view.repaint();				
			}
		} catch (Exception ex) {
			// If get() throws, the error is only printed and the root status stays IN_PROGRESS.
			ex.printStackTrace();
		}		
	}
	
	private void copyLayoutToView(Map<Node, Point2f> nodePositions) {
		// Locations are written while holding the view's lock, so code that synchronizes on
		// SynchroLock never sees a partly applied layout.
		synchronized (view.SynchroLock) {
			for (Map.Entry<Node, Point2f> entry : nodePositions.entrySet()) {			
				entry.getKey().setRelativeLocation(entry.getValue());
				// Status is set on the parent of each laid-out node. An empty result leaves the
				// root's status unchanged.
				entry.getKey().getParent().setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
			}
		}		
	}
	
	public void publishIntermediateResults(HashMap<Node, Point2f> intermediateLayout) {		
		publish(intermediateLayout);
	}
}
