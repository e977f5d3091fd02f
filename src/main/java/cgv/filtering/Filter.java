package cgv.filtering;

import cgv.datastructures.Element;

import javax.swing.event.ChangeListener;

/**
 * <p>Filters should implement this interface.</p>
 *
 */
public interface Filter  {
	/**
	 * Determines if a given item can pass through this filter.
	 * @param item item to determine if it can pass through this filter
	 * @return true if the item can pass, false otherwise
	 */
	public boolean canPass(Element item);

	/**
	 * Register state change listener.
	 * @param listener
	 */
	public void addChangeListener(ChangeListener listener);
	
	/**
	 * Remove state change listener.
	 * @param listener
	 */
	public void removeChangeListener(ChangeListener listener);

	/**
	 * Returns filter as XML representation
	 * @return
	 */
	public String toXML();
}
