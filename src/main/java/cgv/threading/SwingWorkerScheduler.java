package cgv.threading;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * The {@link SwingWorkerScheduler} maintains a queue of
 * different SwingWorker tasks. It updates the status view panel
 * which holds a progress bar and the cancel button.
 * 
 * @see StatusView
 * @see SwingWorkerEx
 */
public class SwingWorkerScheduler {

	//
	// Singleton class instance handling and construction
	//

	private static SwingWorkerScheduler schedulerInstance = null;
	/**
	 * The single instance of the scheduler.
	 * @return the single instance of the scheduler
	 */
	public static synchronized SwingWorkerScheduler getInstance() {
		// The instance is created lazily. The synchronized getter ensures only one instance
		// exists.
		if(schedulerInstance == null) {
			schedulerInstance = new SwingWorkerScheduler();
		}
		return schedulerInstance;
	}

	/**
	 * Private constructor.
	 */
	private SwingWorkerScheduler() {
		super();
	}

	//
	// SwingWorkerScheduler class implementation
	//

	/** thread pool for unsynchronized parallel execution of tasks that do not require a serialized execution */
	private final ExecutorService freeExecution = Executors.newCachedThreadPool();
	/** thread pool for serialized execution of tasks that need to be executed strictly one after another */
	private final ExecutorService queuedExecution = Executors.newSingleThreadExecutor();

	/** the queue holding all scheduled tasks */
	private final Queue<SwingWorkerEx<?, ?>> scheduledTasks;

	/** the status bar used to indicate status and progress of the tasks */
	private StatusView statusView = null;

	/**
	 * Creates the queue of scheduled tasks.
	 */
	{
		scheduledTasks = new LinkedList<SwingWorkerEx<?, ?>>();
	}

	/**
	 * Sets up the internal PropertyChangeListener for this worker class
	 * that is used to receive updates from the internal tasks.
	 */
	private PropertyChangeListener taskListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// get the SwingWorker that created this event
			final SwingWorkerEx<?, ?> sw = (SwingWorkerEx<?, ?>)evt.getSource();
			// distinguish between the tasks progress, message and state
			// to do task handling and for updating the UI
			if("progress".equals(evt.getPropertyName())) {
				// statusView stays null until a StatusView registers itself. Until then, events
				// are ignored.
				if(statusView != null) {
					int p = (Integer)evt.getNewValue();
					// Progress 0 is shown as indeterminate, which is why SwingWorkerEx starts at
					// 1.
					statusView.setProgress(p == 0 ? -1 : p);
				}
			} else if("message".equals(evt.getPropertyName())) {
				if(statusView != null) {
					statusView.setMessage((String)evt.getNewValue());
				}
			} else if("state".equals(evt.getPropertyName())) {
				// has its state changed to DONE?
				if(sw.getState() == SwingWorker.StateValue.DONE) {
					// DONE is reached both after normal completion and after cancellation.
					finishTask(sw);
				}
			}
		}
	};

	/**
	 * Registers a status view to be updated with this scheduler's information.
	 */
	public synchronized void setStatusView(StatusView statusView) {
		this.statusView = statusView;
	}

	/**
	 * Enqueues a task and order of execution as well as the current progress.
	 * The task will be executed automatically. It will wait until tasks' preceding
	 * in the queue are finished, if any.
	 */
	public synchronized void enqueueTask(SwingWorkerEx<?, ?> sw) {
		try {
			// The listener is attached before execution, so no state change is missed. It is
			// detached again if the executor rejects the task, for example after shutDown.
			sw.addPropertyChangeListener(taskListener);
			queuedExecution.execute(sw);
			// The task is queued only after execute succeeds, so a rejected task never counts as
			// pending.
			scheduledTasks.offer(sw);
			if(statusView != null)
				statusView.setPendingTasks(scheduledTasks.size());
		} catch(RejectedExecutionException ex) {
			sw.removePropertyChangeListener(taskListener);
		}
	}

	/**
	 * Simply executes a {@link SwingWorkerEx} instance.
	 * @param sw the task instance to execute
	 */
	public synchronized void executeTask(SwingWorkerEx<?, ?> sw) {
		try {
			// Tasks run here get no listener and are not queued, so the status view never reflects
			// them. A rejection is only logged.
			freeExecution.execute(sw);
		} catch(RejectedExecutionException ex) {
			Logger.getLogger("cgv").warning("A task execution was rejected by the thread pool!");
		}
	}

	/**
	 * The task's status has been set to DONE
	 */
	private synchronized void finishTask(SwingWorkerEx<?, ?> sw) {
		// remove is a no-op if cancelTask already polled this task.
		sw.removePropertyChangeListener(taskListener);
		scheduledTasks.remove(sw);
		if(statusView != null)
			statusView.setPendingTasks(scheduledTasks.size());
	}

	/**
	 * Cancel all tasks stopping the currently running task but
	 * waiting not until this tasks respond.
	 */
	public synchronized void cancelAllTasks() {
		// A snapshot is taken because cancellations lead to finishTask removing entries.
		// cancel(false) does not interrupt running tasks.
		Object[] tasks = scheduledTasks.toArray();
		for(Object sw : tasks)
			((SwingWorkerEx<?, ?>)sw).cancel(false);
	}

	/**
	 * Cancel the first task in the queue stopping it but waiting not until the task
	 * responds.
	 */
	public synchronized void cancelTask() {
		// poll removes the head immediately, but the pending count in the view updates only when
		// its DONE event reaches finishTask.
		SwingWorkerEx<?, ?> sw = scheduledTasks.poll();
		if(sw != null)
			sw.cancel(false);
	}

	/**
	 * Shuts down internal executors and cancels all remaining tasks.
	 */
	public static synchronized void shutDown() {
		// After this, both executors reject new tasks.
		SwingWorkerScheduler.getInstance().cancelAllTasks();
		SwingWorkerScheduler.getInstance().freeExecution.shutdown();
		SwingWorkerScheduler.getInstance().queuedExecution.shutdown();
	}

}
