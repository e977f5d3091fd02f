package cgv.filtering;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** 
 * Composite filter that can be used for grouping multiple filters in a hierarchy.
 *
 */
public abstract class CompositeFilter extends AbstractFilter {
	/**
	 * Filters handled by this class.
	 */
	private Vector<Filter> filters = new Vector<Filter>();
	
	/**
	 * Listener for receiving filter state changes.
	 */
	private final ChangeListener changeListener = new ChangeListener() {
		// Re-fires any child change with this composite as the source, so listeners on the root
		// see changes anywhere in the tree.
		@Override
		public void stateChanged(ChangeEvent e) {
			fireChangedEvent(new ChangeEvent(CompositeFilter.this));
		}
	};
	
	/**
	 * Creates a new empty composite filter
	 */
	CompositeFilter() {}
	
	/**
	 * Creates a composite filter from a given CompositeFilter.
	 * @param cf
	 */
	CompositeFilter(CompositeFilter cf) {
		// Deep copy through FilterFactory. The copies are registered with changeListener, so their
		// changes propagate. An unknown filter type is copied as null.
		for(Filter f : cf.getFilters()) {
			Filter copy = FilterFactory.copyOf(f);
			filters.add(copy);
			if (copy != null) copy.addChangeListener(changeListener);
		}
	}

	/**
	 * Adds a filter as to the list of filters.
	 * @param f
	 */
	public void addFilter(Filter f) {
		filters.add(f);
		f.addChangeListener(changeListener);
		
		// fire event
		fireChangedEvent(new ChangeEvent(this));
	}
	
	/**
	 * Adds a filter to the list of filters at the given position.
	 * @param f
	 */
	public void addFilter(Filter f, int index) {
		filters.add(index, f);
		f.addChangeListener(changeListener);
		
		// fire event
		fireChangedEvent(new ChangeEvent(this));
	}


	/**
	 * Removes a filter from the list of filters.
	 * @param f
	 */
	public void removeFilter(Filter f) {
		// Fires an event even when f was not in the list.
		filters.remove(f);
		f.removeChangeListener(changeListener);
		
		// fire event
		fireChangedEvent(new ChangeEvent(this));
	}

	/**
	 * Returns the list of filters.
	 * @return
	 */
	public Vector<Filter> getFilters() {
		// The live list; adding through it skips listener registration and change events.
		return filters;
	}	
}
