/*
 * Draws the job-status view in a fixed 370 by 100 pixel area with absolute component positions,
 * and turns its exit button, next button and mouse drags into calls on a StatusSink. setJobs takes
 * the current job list and keeps totalJobs and activeJobIndex in range. refreshDisplay then fills
 * the labels and progress bar on the Swing event thread. A null or empty list shows the idle view;
 * otherwise the job at activeJobIndex is shown, with its message split on '|' into profile name
 * and detail.
 */
package jobstatus;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.JobMessage;
import com.velronia.syncrify.client.LocalizedManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import app.util.DelimitedTokens;

public class JobStatusPanel extends JPanel {

	private JLabel activeJobsLabel, totalJobsLabel, detailLabel, profileLabel, statusLabel, statusIdleLabel, profileNameLabel;
	private JProgressBar progressBar;
	private JButton nextButton, exitButton;
	private Icon nextIcon, nextDisabledIcon;
	/**
	 * Stays 0 in the shown code, so the next button starts with its disabled icon.
	 */
	private int startDisabled = 0;
	private StatusSink handler;
	/**
	 * activeJobIndex is -1 when there are no jobs and is otherwise meant to lie in 0..totalJobs-1;
	 * setJobs restores that range.
	 */
	private int totalJobs = 0, activeJobIndex = 0;

	public JobStatusPanel(StatusSink handler) {
		this.handler = handler;
		initComponents();
	}

	private void setNextEnabled(boolean enable) {
		nextButton.setIcon(enable ? nextIcon : nextDisabledIcon);
		nextButton.setEnabled(enable);
	}

	private void initComponents() {
		// JobStatusDialog sizes and places its window from this preferred size.
		setPreferredSize(new Dimension(370, 100));
		setBorder(BorderFactory.createEtchedBorder());

		statusLabel = new JLabel("<html><b>" + LocalizedManager.getInstance().getMessage("LBL_STATUS") + ":</b></html>");
		statusIdleLabel = new JLabel(LocalizedManager.getInstance().getMessage("LBL_STATUS_IDLE"));
		detailLabel = new JLabel();

		activeJobsLabel = new JLabel("<html><b>" + LocalizedManager.getInstance().getMessage("LBL_ACTIVE_JOBS") + ":</b></html>");
		totalJobsLabel = new JLabel("0");

		profileLabel = new JLabel("<html><b>" + LocalizedManager.getInstance().getMessage("LBL_PROFILE") + ":</b></html>");
		profileNameLabel = new JLabel("Test");

		progressBar = new JProgressBar();

		nextIcon = new ImageIcon(getClass().getClassLoader().getResource("images/btnNext.gif"));
		nextDisabledIcon = new ImageIcon(getClass().getClassLoader().getResource("images/btnNextD.gif"));
		Icon btnExitIcon = new ImageIcon(getClass().getClassLoader().getResource("images/btnExit.gif"));

		nextButton = new JButton(nextIcon);
		exitButton = new JButton(btnExitIcon);

		nextButton.setBorder(null);
		exitButton.setBorder(null);

		nextButton.setFocusPainted(false);
		nextButton.setMargin(new Insets(0, 0, 0, 0));
		nextButton.setContentAreaFilled(false);
		nextButton.setBorderPainted(false);
		nextButton.setOpaque(false);

		exitButton.setFocusPainted(false);
		exitButton.setMargin(new Insets(0, 0, 0, 0));
		exitButton.setContentAreaFilled(false);
		exitButton.setBorderPainted(false);
		exitButton.setOpaque(false);

		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setValue(0);

		profileLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		activeJobsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		activeJobsLabel.setBounds(10, 10, 90, 20);
		totalJobsLabel.setBounds(105, 10, 100, 20);
		nextButton.setBounds(320, 10, 20, 20);
		exitButton.setBounds(345, 10, 20, 20);
		profileLabel.setBounds(10, 30, 90, 20);
		profileNameLabel.setBounds(105, 30, 100, 20);
		detailLabel.setBounds(10, 70, 350, 20);
		// The progress bar shares the row at y = 50 with statusLabel and statusIdleLabel;
		// refreshDisplay shows either the bar or those two labels, never both.
		progressBar.setBounds(10, 50, 350, 20);
		statusLabel.setBounds(10, 50, 90, 20);
		statusIdleLabel.setBounds(105, 50, 350, 20);

		// With no layout manager, the setBounds values above are the final positions.
		setLayout(null);

		if (startDisabled == 0) {
			nextButton.setIcon(nextDisabledIcon);
		}

		add(detailLabel);
		add(progressBar);
		add(nextButton);
		add(exitButton);
		add(activeJobsLabel);
		add(totalJobsLabel);
		add(profileLabel);
		add(profileNameLabel);
		add(statusLabel);
		add(statusIdleLabel);

		exitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent thisEvent) {
				handler.hideDialog();
			}
		});

		nextButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				handler.showNextJob();
				// The display moves to the new index only on the next setJobs call, which resets
				// an index past the last job to 0.
				activeJobIndex++;
			}
		});

		addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseMoved(MouseEvent e) {
			}

			/**
			 * Reports a new position to the handler, so that the centre of this
			 * panel follows the mouse pointer while dragging
			 */
			@Override
			public void mouseDragged(MouseEvent e) {
				Point screenPoint = MouseInfo.getPointerInfo().getLocation();
				// Example: the pointer at (100, 40) with a 370 by 100 panel gives (-85, -10),
				// which JobStatusDialog.moveTo ignores because it is negative.
				handler.moveTo(screenPoint.x - getWidth() / 2, screenPoint.y - getHeight() / 2);
			}
		});
	}
			
	public void setJobs(List<JobMessage> jobs) {
		// A null or empty list means no jobs and an index of -1, which refreshDisplay treats as
		// idle.
		if(jobs == null || jobs.isEmpty()){
			totalJobs = 0;
			activeJobIndex = -1;
		} else {
			totalJobs = jobs.size();
			// Example: index 3 after the list shrinks to 2 jobs fails because 3 + 1 > 2, so it
			// resets to 0; index 1 with 2 jobs is kept.
			if(activeJobIndex == -1 || activeJobIndex + 1 > totalJobs) {
				activeJobIndex = 0;
			}
		}
		refreshDisplay(jobs);
	}

	private void refreshDisplay(final List<JobMessage> jobs) {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				// Index -1 covers an empty list, which is not null but must still show the idle
				// view.
				if(jobs == null || activeJobIndex == -1){
					setNextEnabled(false);
					totalJobsLabel.setText("0");
					progressBar.setValue(0);
					progressBar.setVisible(false);
					statusIdleLabel.setVisible(true);
					statusLabel.setVisible(true);
					profileNameLabel.setText("");
					detailLabel.setText("");
				} else {
					progressBar.setVisible(true);
					statusIdleLabel.setVisible(false);
					statusLabel.setVisible(false);
					LoggingFW.log(10000, "JobStatusPanel", "TotalJobs: " + totalJobs + ", activeJobIndex: " + activeJobIndex);
					setNextEnabled(totalJobs > 1 ? true : false);
					totalJobsLabel.setText(totalJobs + "");
					// Example: the message "Docs|Copying a.txt" shows Docs as the profile name and
					// Copying a.txt as the detail.
					String theMessage = jobs.get(activeJobIndex).getMessage();
					DelimitedTokens tokens = new DelimitedTokens(theMessage, "|");
					// The percent complete fits the bar's 0 to 100 range set in initComponents.
					progressBar.setValue(jobs.get(activeJobIndex).getPercentComplete());
					profileNameLabel.setText(tokens.getToken(0));
					detailLabel.setText(tokens.getToken(1));
				}
			}
		};
		// A task queued here reads totalJobs and activeJobIndex when it runs, not when it was
		// queued.
		if (SwingUtilities.isEventDispatchThread())
			task.run();
		else
			SwingUtilities.invokeLater(task);	
	}
}
