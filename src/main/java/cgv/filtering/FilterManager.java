/*
 * Checks elements against a root filter directly, builds one FilterUI for it on first request, and
 * can mark a list of elements as rejected on a background worker whose finished, uncancelled
 * result replaces the cache.
 */
package cgv.filtering;

import cgv.datastructures.AttributeManager;
import cgv.datastructures.Element;
import cgv.datastructures.Node;
import cgv.threading.SwingWorkerEx;
import cgv.threading.SwingWorkerScheduler;

import java.util.HashMap;
import java.util.List;

public class FilterManager {
	
	private final Filter filterRoot;
	private final AttributeManager attrManager;
	private FilterUI fui = null;
	
	/**
	 * Maps each element to true when the root filter rejects it; a finished worker swaps in its
	 * whole result map.
	 */
	private HashMap<Element, Boolean> cache = new HashMap<Element, Boolean>();
	private boolean valid = false;
	private int runningWorkers = 0;
	List<Node> nodeList;
	private SwingWorkerEx<Void, Void> filterWorker = null;
	
	public FilterManager(Filter filterRoot, AttributeManager attrManager) {
		this.filterRoot = filterRoot;
		this.attrManager = attrManager;
	}
	
	public boolean isFiltered(Element element) {
		return !filterRoot.canPass(element);
	}
	public boolean canPass(Element element) {
		return filterRoot.canPass(element);
	}
	
	public FilterUI getFilterUI() {
		if(fui == null) {
			fui = new FilterUI(filterRoot, attrManager);
		}
		return fui;
	}
	
	private void evaluateFilter(final List<Element> elements) {
		if(valid)
			return;
		
		// Starting a new run cancels the previous worker, so a cancelled run's done() skips the
		// cache and only the newest run replaces it.
		if(filterWorker != null) {
			filterWorker.cancel(true);
		}
		runningWorkers++;
		filterWorker = new SwingWorkerEx<Void, Void>() {
			// The worker evaluates a copy made when it is created, so later edits to the root
			// filter do not reach this run.
			final Filter filter = FilterFactory.copyOf(filterRoot);
			final HashMap<Element, Boolean> result = new HashMap<Element, Boolean>();

			@Override
			protected Void doInBackground() throws Exception {
				for(Element element: elements) {
					result.put(element, !filter.canPass(element));
				}
				
				return null;
			}
			@Override
			protected void done() {
				try {
					if(!isCancelled()) {
						cache = result;
					}
				} 
				catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
					runningWorkers--;
				}
			}
		};
		
		SwingWorkerScheduler.getInstance().executeTask(filterWorker);
	}
}
