/*
 * Runs a system tray icon that shows whether backup jobs are paused, running or unreachable, and
 * opens a job status dialog. start2 checks the branding and a marker file in the config folder,
 * builds the tray, locks a pid file and starts a background thread that loops pollJobStatus. Each
 * poll sends a summary request through UdpMessenger, then one status request per job number in the
 * reply, and passes the results to updateTray and to the dialog if it is open. Icon and tooltip
 * changes are applied on the Swing event thread, while polling runs on its own thread.
 */
package jobstatus;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.JobMessage;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.LogConfigurator;
import com.velronia.syncrify.util.BuildOverride;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.UdpMessenger;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import app.util.CommonUtils;

/**
 * This class shows a <code>TrayIcon</code> that reflects the status of the
 * running jobs and opens the job status dialog.
 **/

public class JobStatusTray implements StatusListener, ActionListener, MouseListener {

	/**
	 * loadIcons fills the three images and updateTray picks one for states 0, 1 and 2; pausedIcon
	 * is also the image the tray starts with.
	 */
	private Image pausedIcon = null;
	private Image runningIcon = null;
	private Image stoppedIcon = null;
	/**
	 * Stays null when the system tray is unsupported; updateTray uses it without a null check.
	 */
	private TrayIcon trayIcon;
	/**
	 * toggleWindow creates this when needed and sets it back to null when the dialog closes;
	 * updateJobs forwards data only while it is non-null.
	 */
	private JobStatusDialog statusWindow;
	/**
	 * Localized label read once in setupTray and used in every tooltip.
	 */
	private String activeJobsLabel;

	/**
	 * Tray action events arrive here and are ignored; the dialog opens through mouseClicked or the
	 * Open menu item.
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
	}

	/** Contains the count of failures while trying to poll job status. This is used to identify the server is running or not **/
	private int failureCount = 0;

	/**
	 * Setup and initialize the tray 
	 */
	private void setupTray() {

		// Icons must be loaded before the TrayIcon is built, since its constructor below takes
		// pausedIcon.
		loadIcons();

		// Load language resources
		activeJobsLabel = LocalizedManager.getInstance().getMessage("LBL_ACTIVE_JOBS");

		//Check the SystemTray is supported
		if (SystemTray.isSupported()) {

			final SystemTray tray = SystemTray.getSystemTray();
			// Exit ends the whole JVM with status 0, which also stops the polling thread.
			final ActionListener exitListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			};

			final ActionListener openListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					toggleWindow();
				}
			};

			PopupMenu popup = new PopupMenu();
			MenuItem defaultItem = new MenuItem(LocalizedManager.getInstance().getMessage("BTN_EXIT"));
			MenuItem openItem = new MenuItem(LocalizedManager.getInstance().getMessage("BTN_OPEN"));

			defaultItem.addActionListener(exitListener);
			openItem.addActionListener(openListener);

			popup.add(openItem);
			popup.addSeparator();
			popup.add(defaultItem);

			trayIcon =
					new TrayIcon(
							pausedIcon,
							ClientBranding.getInstance().getAppTitle("Syncrify Client"), popup);
			// Sets the paused image and a tooltip count of 0 before the icon is added to the tray.
			updateTray(0, 0);
			trayIcon.setImageAutoSize(true);

			trayIcon.addActionListener(this);

			trayIcon.addMouseListener(this);

			// If adding fails the error is only printed; trayIcon stays set, so later updates
			// still change the icon object.
			try {
				tray.add(trayIcon);
			} catch (AWTException e) {
				System.err.println("TrayIcon could not be added.");
			}
		}
	}

	/**
	 * This method polls job status and updates the tray and the job view
	 */
	private void pollJobStatus() {

		// Ask for a summary of the running jobs (request type 5)
		UdpMessenger test = new UdpMessenger();
		// Job id 0 goes with the summary request type 5; a type 6 reply carries either "-" or a
		// list of job numbers that parseCsv splits.
		JobMessage summaryDataHolder = new JobMessage(5, 0);
		try {

			JobMessage response = test.send(summaryDataHolder, 500, true);

			// A null reply clears the dialog and shows the paused icon. This path returns before
			// failureCount is reset or checked, so it neither ends nor extends a failure streak.
			if (response == null) {
				LoggingFW.log(
						10000,
						"JobStatusViewerApp",
						"Monitoring disabled");
				updateJobs(null);
				updateTray(0, 0 );
				return;
			}

			// 6: summary response
			if (response.getRequestType() == 6) {

				// "-" means no job is running and resets the view the same way as a null reply.
				if (response.getMessage().equals("-")) {
					LoggingFW.log(
							10000,
							"JobStatusViewerApp",
					"No backup running...");
					updateJobs(null);
					updateTray(0, 0);
					return;
				}

				LoggingFW.log(
						10000,
						"JobStatusViewerApp",
						"Job summary response: " + response.getMessage());

				List<String> jobNumbers = CommonUtils.parseCsv(response.getMessage());
				List<JobMessage> jobsHolder = new ArrayList<JobMessage>();

				LoggingFW.log(
						10000,
						"JobStatusViewerApp",
						"Total running jobs: " + jobNumbers.size());

				// Each listed job number gets its own type 3 request and only type 4 replies are
				// kept; if three numbers are listed and one gets no reply, two holders remain and
				// the tooltip shows 2.
				for (int i = 0; i < jobNumbers.size(); i++) {
					// 3: status request for one job, answered with type 4
					JobMessage jobDataHolder =
							new JobMessage(
									3,
									Integer.parseInt(jobNumbers.get(i).trim()));
					response = test.send(jobDataHolder, 700, true);
					if (response == null) {
						LoggingFW.log(
								10000,
								"JobStatusViewerApp",
								"No response to status request.");
					} else if (response.getRequestType() == 4) {
						jobsHolder.add(response);
					} else {
						LoggingFW.log(
								10000,
								"JobStatusViewerApp",
								"Response to status request is unexpected. "
								+ response.getRequestType());
					}
				}

				LoggingFW.log(
						10000,
						"JobStatusViewerApp",
						"Total jobs holders: " + jobsHolder.size());

				// The running icon is shown whenever the summary listed jobs, even if no status
				// reply was kept and the count is 0.
				updateTray(1, jobsHolder.size());
				updateJobs(jobsHolder);
			}

			// Any poll that finishes without an IOException, including a reply whose type is not
			// 6, ends the failure streak.
			failureCount = 0;

		} catch (IOException e) {
			LoggingFW.log(
					10000,
					"JobStatusViewerApp",
					"Unable to fetch job summary or status. " + e.getMessage());
			failureCount ++;
		}

		// Three IOExceptions in a row switch the icon to stopped with a count of 0; each further
		// failing poll repeats this until one succeeds.
		if (failureCount >= 3) {
			updateTray(2, 0);
		}
	}

	/**
	 * Load the tray icons in instance variables
	 */
	private void loadIcons() {
		ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("images/jobPaused.gif"));
		pausedIcon = icon.getImage();

		icon = new ImageIcon(getClass().getClassLoader().getResource("images/jobRunning.gif"));
		runningIcon = icon.getImage();

		icon = new ImageIcon(getClass().getClassLoader().getResource("images/jobStopped.gif"));
		stoppedIcon = icon.getImage();
	}

	@Override
	public void mouseClicked(MouseEvent ev) {
		// Only the left button toggles; other buttons are left to the popup menu.
		if (SwingUtilities.isLeftMouseButton(ev)) {
			toggleWindow();
		}
	}

	/**
	 * Show or hide the dialog
	 */
	private void toggleWindow() {

		// The dialog is built lazily and given this tray as its listener.
		if (statusWindow == null) {
			statusWindow = new JobStatusDialog(this);
		}

		System.out.println("Showing....");

		// Either branch disposes the dialog and nulls the field, so the next call builds a fresh
		// dialog.
		if (statusWindow.isVisible()) {
			statusWindow.setVisible(false);
			if (statusWindow != null) { statusWindow.dispose(); }				
			statusWindow = null;
		} else {

			// This method pauses execution of this tray and waits for user to close dialog
			statusWindow.showDialog();

			// The dialog has been closed by the user
			if (statusWindow != null) { statusWindow.dispose(); }				
			statusWindow = null;
		}
		System.out.println("Exiting...");
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {}

	@Override
	public void mouseReleased(MouseEvent e) {}

	/**
	 * Passes the job statuses on to the dialog, if it is open
	 * 
	 * @param tasks
	 */
	private void updateJobs(final List<JobMessage> tasks) {
		// Job data from a poll is dropped while no dialog is open; the next poll after the dialog
		// opens supplies it.
		if (statusWindow != null) {
			statusWindow.updateJobs(tasks);
		}
	}

	/**
	 * State 0 shows the paused icon, 1 running and 2 stopped; any other value changes only the
	 * tooltip. For state 1 with 2 jobs, the tooltip is the app title, " - ", the active jobs
	 * label, then ": 2".
	 */
	public void updateTray(
			final int state,
			final int activeJobCount) {

		Runnable updateTask = new Runnable() {

			@Override
			public void run() {
				if (state == 0) {
					trayIcon.setImage(pausedIcon);
				} else if (state == 1) {
					trayIcon.setImage(runningIcon);
				} else if (state == 2) {
					trayIcon.setImage(stoppedIcon);
				}
				trayIcon.setToolTip(ClientBranding.getInstance().getAppTitle("Syncrify Client") + " - " + activeJobsLabel + ": " + activeJobCount);				
			}};

			// Callers include the polling thread, so the change runs directly on the Swing event
			// thread and is otherwise queued with invokeLater.
			if (SwingUtilities.isEventDispatchThread()) {
				updateTask.run();
			} else {
				SwingUtilities.invokeLater(updateTask);
			}

	}

	/**
	 * Starts the thread that polls the job status periodically
	 */
	private void startPolling() {

		Runnable requestor = new Runnable() {
			public void run() {

				LoggingFW.log(
						20000,
						this,
				"Starting requestor thread");
				// The loop's only break is an interrupt during the sleep between polls.
				while (true) {
					pollJobStatus();

					try {
						// The pause between polls is read from the client profile on every pass.
						Thread.sleep(ClientProfile.getInstance().getJobMonitoringUpdateFrequency());
					} catch (InterruptedException e) {
						LoggingFW.log(
								20000,
								this,
						"Requestor thread terminated");
						break;
					};

				} // End of while(true)

			}
		};

		new Thread(requestor).start();
	}

	/**
	 * Logging is set up before any check logs. Both disable checks exit with status 1 before a
	 * tray appears. setupTray runs before startPolling so the icons and trayIcon exist when the
	 * first poll calls updateTray.
	 */
	public void start2() {

		BuildOverride.applyBuildOverride();
		LogConfigurator logInitializer = new LogConfigurator();
		logInitializer.startSessionLog();

		if (ClientBranding.getInstance().isStatusViewerDisabled()) {
			LoggingFW.log(
					20000,
					this,
			"Status viewer is disabled. Terminating...");
			System.exit(1);
		}


		// Only the presence of this file in the config folder is checked; its contents are not
		// read.
		File dstatFilePointer = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "dstatv.dat");
		if (dstatFilePointer.exists()) {
			LoggingFW.log(
					20000,
					this,
			"Status viewer is disabled by dstatv. Terminating...");
			System.exit(1);
		}

		setupTray();
		// The pid file name comes from the statV.pid.file system property, falling back to the
		// dialog's statusFileName.
		ClientEnvironment.getInstance().lockPidFile(System.getProperty("statV.pid.file", JobStatusDialog.statusFileName));
		startPolling();
	}
}
