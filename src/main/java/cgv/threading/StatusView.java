package cgv.threading;

import cgv.util.Icons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Status bar class containing a progress bar and a cancel button.
 * The progress bar is used to communicate the state of the scheduled
 * tasks.
 * The cancel button will, when pressed, just tell the active scheduler
 * to cancel the first task in its queue.
 * 
 * @see SwingWorkerScheduler
 */
public class StatusView extends JComponent {

	private JPanel jPanel = null;
	/** the progress bar to view the tasks' progress */
	public JProgressBar progressBar = null;
	/** the button that actually cancels a queued task */
	private JButton cancelBtn = null;
	/** the scheduler to tell when canceling a task */
	private SwingWorkerScheduler sws = null;

	/**
	 * Constructor binding this status view to a specific scheduler.
	 * @param sws the scheduler to connect to
	 */
	public StatusView(SwingWorkerScheduler sws) {
		super();
		initialize();
		// sws is read only when the cancel button is clicked, and the button starts disabled.
		this.sws = sws;
		// Registers this view, so the scheduler pushes progress, messages and pending-task counts
		// into it.
		this.sws.setStatusView(this);
	}

	/**
	 * This method initializes this class
	 * 
	 */
	private void initialize() {
		this.setSize(274, 113);
		this.setLayout(new BorderLayout());
		this.add(getJPanel(), BorderLayout.SOUTH)   ;
	}

	/**
	 * This method initializes jPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.setLayout(new BorderLayout());
			JPanel p = new JPanel();
			BorderLayout bl = new BorderLayout();
			bl.setHgap(2);
			p.setLayout(bl);
			p.add(getProgressBar(), BorderLayout.CENTER);
			p.add(getCancelBtn(), BorderLayout.EAST);
			jPanel.add(p, BorderLayout.NORTH);
		}
		return jPanel;
	}

	/**
	 * This method initializes progressBar	
	 * 	
	 * @return javax.swing.JProgressBar	
	 */
	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setStringPainted(true);
			progressBar.setString("Idle");
			progressBar.setFont(progressBar.
					getFont().deriveFont(10.0f));
			progressBar.setMinimumSize(new Dimension(20, 20));
			// The wide preferred and maximum widths let the bar take all horizontal space next to
			// the fixed 20x20 button.
			progressBar.setPreferredSize(new Dimension(2000, 20));
			progressBar.setMaximumSize(new Dimension(2000, 20));
		}
		return progressBar;
	}

	/**
	 * Sets the progress value for the progress bar.
	 * Value can be in range 0-100 for deterministic processes.
	 * Setting a negative value will toggle to indeterminate mode.
	 * @param progress progress value of the process
	 */
	public void setProgress(int progress) {
		// A negative value switches to indeterminate mode and leaves the previous value unchanged.
		// The scheduler maps progress 0 to -1.
		if(progress < 0) {
			getProgressBar().setIndeterminate(true);
		} else {
			getProgressBar().setIndeterminate(false);
			getProgressBar().setValue(progress);
		}
	}

	/**
	 * Sets the text message printed on the progress bar
	 * @param msg the text message to display
	 */
	public void setMessage(String msg) {
		getProgressBar().setString(msg);
	}

	/**
	 * Sets the number of pending tasks. If 0 was passed, this method sets
	 * the progress to 0, message to "Idle" and disables cancel
	 * button.
	 * @param i the number of pending tasks
	 */
	public void setPendingTasks(int i) {
		// Only a count of exactly 0 resets the bar. Any other count just enables the cancel
		// button.
		if(i == 0) {
			setProgress(0);
			setMessage("Idle");
			getCancelBtn().setEnabled(false);
		} else {
			if(!getCancelBtn().isEnabled())
				getCancelBtn().setEnabled(true);
		}
	}

	/**
	 * Gets the cancel button
	 * @return the cancel button object
	 */
	private JButton getCancelBtn() {
		if (cancelBtn == null) {
			cancelBtn = new JButton();
			// The button stays disabled until setPendingTasks reports a pending task.
			cancelBtn.setEnabled(false);
			cancelBtn.setToolTipText("Cancel task");
			cancelBtn.setIcon(Icons.Icon.CROSS.get());
			cancelBtn.setMinimumSize(new Dimension(20, 20));
			cancelBtn.setPreferredSize(new Dimension(20, 20));
			cancelBtn.setMaximumSize(new Dimension(20, 20));
			cancelBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// This cancels the head of the scheduler's queue and removes it from the queue
					// at once.
					sws.cancelTask();
				}
			});
		}
		return cancelBtn;
	}

}
