package cgv.util;

import cgv.visualcomponents.AbstractViewSettingsPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Non-modal dialog holding the settings panel of a view. Showing it fills the panel from the
 * view, OK and Apply write the panel back to the view, and closing it clears the view's
 * show-settings flag.
 */
public class CGVViewSettingsDialog extends JDialog
{
	private AbstractViewSettingsPanel settingsPanel = null;

	public CGVViewSettingsDialog()
	{
		setTitle("Settings");
		setModal(false);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				settingsPanel.setSettingsToView();
				close();
			}
		});
		JButton apply = new JButton("Apply");
		apply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				settingsPanel.setSettingsToView();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(apply);
		buttons.add(cancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e)
			{
				close();
			}
		});
	}

	/**
	 * Hides the dialog through the view, so that the view's flag and its tool bars stay in step.
	 */
	private void close()
	{
		if (settingsPanel != null && settingsPanel.cgvView != null)
			settingsPanel.cgvView.setShowSettings(false);
		else
			setVisible(false);
	}

	public void setSettingsPanel(AbstractViewSettingsPanel panel)
	{
		if (settingsPanel != null)
			getContentPane().remove(settingsPanel);
		settingsPanel = panel;
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
		// the panels scroll, so a tall one is cut to fit on a screen, with room for the scroll bar
		if (getHeight() > 600)
			setSize(getWidth() + 20, 600);
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible && !isVisible() && settingsPanel != null)
			settingsPanel.getSettingsFromView();
		super.setVisible(visible);
	}
}
