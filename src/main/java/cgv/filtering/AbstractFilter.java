/*
 * Stores a filter's change listeners and notifies them when a subclass fires a change.
 */
package cgv.filtering;

import java.util.WeakHashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractFilter implements Filter {
	/**
	 * Weak keys let a listener that nothing else references drop out unremoved; adding the same
	 * listener twice keeps one entry.
	 */
	private WeakHashMap<ChangeListener, Void> listeners = new WeakHashMap<ChangeListener, Void>();

	@Override
	public void addChangeListener(ChangeListener l) {
		listeners.put(l,null);
	}
	
	@Override
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}
	
	protected void fireChangedEvent(ChangeEvent e) {
		for(ChangeListener l : listeners.keySet())
			l.stateChanged(e);
	}
}
