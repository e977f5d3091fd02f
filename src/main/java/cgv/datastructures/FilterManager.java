/*
 * Holds the active filter for a ClusteredGraph and a cache of per-element results, and tells the
 * graph whenever filtering changes. It accepts only null or an AndFilter whose parts are all
 * OrFilters. Replacing the filter, or a change reported by the filter, clears the cache before the
 * graph is notified.
 */
package cgv.datastructures;

import cgv.filtering.AndFilter;
import cgv.filtering.CompositeFilter;
import cgv.filtering.Filter;
import cgv.filtering.OrFilter;

import java.util.HashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FilterManager implements ChangeListener
{
	private CompositeFilter filterRoot;
	private final HashMap<Element, Boolean> filterCache = new HashMap<Element, Boolean>();
	final ClusteredGraph cg;
	
	public FilterManager(ClusteredGraph cg)
	{ this.cg = cg; }
	
	public void setFilter(Filter filter)
	{
		if (filter!=null)
		{
			// A filter of any other shape is ignored without notice: the old filter stays and no
			// event fires.
			if (!(filter instanceof AndFilter)) return;
			for (Filter f : ((AndFilter)filter).getFilters())
				if (!(f instanceof OrFilter)) return; 
		}

		setFilterInternal((AndFilter)filter);
		cg.fireFilterEvent();
	}
	
	public Filter getFilter()
	{ return filterRoot; }

	/**
	 * With no filter set, every element passes. This call does not consult the cache.
	 */
	public boolean canPass(Element e)
	{ return filterRoot!=null ? filterRoot.canPass(e) : true; }
	
	/**
	 * Returns the live map, which is cleared whenever the filter is replaced or reports a change.
	 */
	public HashMap<Element, Boolean> getCache()
	{ return filterCache; }
	
	private void setFilterInternal(CompositeFilter filter)
	{
		// Detaching from the old root stops its changes from clearing the cache or firing events
		// after it is replaced.
		if (filterRoot!=null)
			filterRoot.removeChangeListener(this);

		filterRoot = filter;
		filterCache.clear();

		if (filterRoot!=null)
			filterRoot.addChangeListener(this);
	}

	@Override
	public synchronized void stateChanged(ChangeEvent e)
	{
		filterCache.clear();
		cg.fireFilterEvent();
	}
}
