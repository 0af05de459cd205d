/*
 * Shows a borderless, modal, always-on-top window that holds a JobStatusPanel and acts as its
 * StatusSink, so the panel's exit and drag actions come back here as hideDialog and moveTo calls.
 * The panel's preferred size sets the window size and its corner placement, and positionDialog
 * picks the corner by platform. Job lists come in through updateJobs. Showing and moving the
 * window are done on the Swing event thread.
 */
package jobstatus;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.JobMessage;
import com.velronia.syncrify.client.LookAndFeelInstaller;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import app.util.OsDetector;

public class JobStatusDialog extends JDialog implements StatusSink {

	/**
	 * Per-user name built from the user.name property, falling back to "_" when that property is
	 * unset.
	 */
	public static final String statusFileName = "statV" + System.getProperty("user.name", "_") + ".pid";

	public static boolean isRunning() {
		// True when the client environment does not report the file named by statusFileName as
		// stale.
		return !ClientEnvironment.getInstance().isClientPidStale(statusFileName);
	}

	private JobStatusPanel panel;

	public JobStatusDialog(final StatusListener scListener) {
		LookAndFeelInstaller.install();
		panel = new JobStatusPanel(this);
		add(panel);
		setSize(panel.getPreferredSize());
		// Swing only allows setUndecorated before the window becomes displayable, so it has to
		// stay in the constructor.
		setUndecorated(true);
		// Starts the panel in its idle view, with zero jobs and the next button disabled.
		panel.setJobs(null);
		// Because the dialog is modal, a setVisible(true) call does not return until the dialog is
		// hidden again.
		setModal(true);
	}

	public void showDialog() {
		positionDialog();
		Runnable task = new Runnable() {

			@Override
			public void run() {
				setVisible(true);
			}
		};
		// Runs the task directly when already on the event thread, and otherwise queues it there,
		// because Swing components must be touched on that thread.
		if (SwingUtilities.isEventDispatchThread())
			task.run();
		else
			SwingUtilities.invokeLater(task);
	}

	@Override
	public void hideDialog() {
		setVisible(false);
	}

	@Override
	public void showNextJob() {
	}

	private void positionAtTop() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Insets scnMax = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
		int taskBarSize = scnMax.top;

		// The right edge meets the screen's right edge, so a 1920-pixel screen and a 370-pixel
		// panel give x = 1550; y is the top inset plus 5.
		Dimension size = panel.getPreferredSize();
		// Position the JobPanel near the top right corner ...
		setLocation(screenSize.width - (int) size.getWidth(), taskBarSize + 5);
	}

	/**
	 * Place JobStatusPanel in the bottom right corner
	 */
	private void positionAtBottom() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Insets scnMax = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
		int taskBarSize = scnMax.bottom;
		
		// Example: a 1080-pixel screen, a 100-pixel panel and a 40-pixel bottom inset give y =
		// 1080 - (100 + 40) = 940.
		Dimension size = panel.getPreferredSize();
		// Position the JobPanel near the bottom right corner ...
		setLocation(screenSize.width - (int) size.getWidth(), screenSize.height - ((int) size.getHeight() + taskBarSize));

		if (LoggingFW.isDebugEnabled("JobStatusDialog"))
			LoggingFW.log(10000, "JobStatusDialog", "Location: X: " + (screenSize.width - (int) size.getWidth()) + ", Y: "
					+ (screenSize.height - ((int) size.getHeight() + taskBarSize)) + ", theJobPanel.width: "
					+ (int) size.getWidth() + ", theJobPanel.height: " + (int) size.getHeight());
	}

	@Override
	public void moveTo(int x, int y) {
		
		// Negative coordinates are dropped, so a drag that would push the left or top edge off
		// screen leaves the window where it is.
		if (x < 0 || y < 0) {
			return;
		}

		final int finalX = x;
		final int finalY = y;
		Runnable task = new Runnable() {

			@Override
			public void run() {
				setLocation(finalX, finalY);
				setVisible(true);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			task.run();
		else
			SwingUtilities.invokeLater(task);
	}

	/**
	 * Place JobStatusPanel in the top or bottom right corner, depending on the
	 * platform, and keep it on top
	 */
	public void positionDialog() {
		// macOS gets the top corner below the top inset; other systems get the bottom corner above
		// the bottom inset.
		if (OsDetector.isMac()) {
			positionAtTop();
		} else {
			positionAtBottom();
		}
		setAlwaysOnTop(true);
	}

	public void updateJobs(List<JobMessage> jobsHolder) {
		if (panel != null) {
			panel.setJobs(jobsHolder);
		}
	}
}
