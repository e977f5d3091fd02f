package cgv.util;

import cgv.visualcomponents.AbstractViewPanel;

import javax.swing.JComponent;

/**
 * The {@link Animation} object is responsible for holding
 * the information of an animation process.
 * I.e. it holds a reference to the animated component and
 * has started and canceled status flags.
 * 
 * @see Animator
 */
public abstract class Animation {

	/** flags whether the animation has already started or not */
	protected boolean hasStarted = false;
	protected boolean isRunning = false;
	protected boolean wasCanceled = false;

	/** the animated component */
	protected AbstractViewPanel animatedComponent = null;

	/**
	 * Constructor creating an animation object that holds the component this
	 * animation belongs to.
	 * @param c component this animation belongs to
	 */
	public Animation(AbstractViewPanel c) {
		this.animatedComponent = c;
	}

	/** flags animation started */
	public void start() {
		hasStarted = true;
	}

	/** returns whether animation has started */
	public boolean hasStarted() {
		return hasStarted;
	}

	public void cancel() {
		// Cancelling makes isRunning() false whatever the running condition says. No method clears
		// the flag.
		wasCanceled = true;
	}

	public void stop() {
		// A stopped animation also reports hasStarted() as true, even if start() was never called.
		hasStarted = true;
		isRunning = false;
	}

	/**
	 * Each implementation of this class must implement this
	 * method to tell whether its class-specific running
	 * condition still holds.
	 */
	abstract public boolean holdsRunningCondition();

	/** returns whether animation is still running */
	public boolean isRunning() {
		return holdsRunningCondition() && !wasCanceled;
	}

	/** returns the animated component */
	public JComponent getComponent() {
		return animatedComponent;
	}

	/** returns a string representation */
	@Override
	public String toString() {
		// Requires a non-null component.
		return super.toString() +
			"@" + animatedComponent.getClass().getName() +
			"(" + animatedComponent.hashCode() + ")";
	}

}
