package cgv.threading;

import javax.swing.SwingWorker;

/**
 * Extended version of a SwingWorker. Adds message property.
 */
public abstract class SwingWorkerEx<K, V> extends SwingWorker<K, V> {

	private volatile String message;

	/**
	 * Constructor.
	 */
	public SwingWorkerEx() {
		super();
		// start with a non-zero progress value
		setProgress(1);
	}

	/**
	 * Sets the progress bar's message string and fires the <code>message</code>
	 * property for the PropertyChangeListener to hear the change.
	 * @param message the new progress bar message
	 */
	public void setMessage(String message) {
		String old = this.message;
		this.message = message;
		// SwingWorker delivers this event to listeners on the event dispatch thread. An unchanged
		// non-null message fires no event.
		firePropertyChange("message", old, message);
		// This blocks the calling thread for 10 ms per message, so frequent messages slow the
		// worker. An interrupt that arrives meanwhile is kept for the worker to see.
		try { Thread.sleep(10); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
	}

	/**
	 * Returns the progress bar's message string
	 * @return message the progress bar's message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Set the {@code progress} bound property.
	 * The value should be from 0 to 100.
	 * This behaves like the protected <code>setProgress()</code>.
	 * See {@link SwingWorker#setProgress(int)}
	 * @param progress new progress value between [0..100]
	 */
	public void setProgressEx(int progress) {
		// SwingWorker rejects values outside 0..100 with an IllegalArgumentException.
		super.setProgress(progress);
	}
}
