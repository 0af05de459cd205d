/*
 * Modal dialog, owned by the MainFrame singleton, that shows the base path, describes the report
 * and lets the user choose whether matched files are skipped. One button first asks MainFrame to
 * start the file-difference task and then becomes an abort button. Pressing it again only sets the
 * aborted flag, which running code can read through isAborted. isSkipMatchedFiles exposes the
 * checkbox choice the same way.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.widgets.HeadingLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * Dialog for starting a file differences report from the given starting path.
 */
@SuppressWarnings("serial")
public class FileDiffReportDialog extends JDialog {

	/**
	 * Resolved once when the class loads. The button listener compares its own text with this
	 * value to tell start from abort, so the two localized messages must differ.
	 */
	private static final String generateButtonText = LocalizedManager.getInstance().getMessage("BTN_GENERATE_REPORT");
	private static final String abortButtonText = LocalizedManager.getInstance().getMessage("BTN_ABORT");

	private JCheckBox skipMatchedCheckBox;
	private boolean aborted = false;

	FileDiffReportDialog(String startingPath) {
		// MainFrame is the owner and the dialog is modal, so input to the main window is blocked
		// while it is shown.
		super(MainFrame.getInstance(), "", true); // Modal
		initLayout(startingPath);

		// The fixed, non-resizable size fits the absolute bounds used in the center panel.
		setResizable(false);
		setSize(500, 300);
		setTitle(LocalizedManager.getInstance().getMessage("TTL_FILE_DIFF_REPORT"));
	}
	
	/**
	 * Sets the icon to the specified button.
	 */
	private void loadButtonIcon(AbstractButton item, String imagePath){
		try{			
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		}catch(Exception e){
			LoggingFW.log(30000, this, "Error loading " + imagePath + " file");
		}
	}
	

	private void initLayout(String startingPath) {
		setLayout(new BorderLayout());
		addHeading(startingPath);
		addCenterPanel();
		addButtons();
	}

	private void addButtons() {
		JPanel bottomPanel = new JPanel();

		final JButton btnStartReport = new JButton(generateButtonText);		
		final JButton btnCloseWindow = new JButton(LocalizedManager.getInstance().getMessage("BTN_CLOSE"));

		btnStartReport.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The button's current label is the only record of whether it starts or aborts.
				if (btnStartReport.getText().equals(generateButtonText)) {
					generateReport();
					btnStartReport.setText(abortButtonText);
					// Close is disabled once the report starts, so the dialog stays open and can
					// still offer abort.
					btnCloseWindow.setEnabled(false);
				}else {
					abortReport();					
				}
			}
		});
		btnCloseWindow.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				setVisible(false);
			}
		});

		Dimension buttonDimension = new Dimension(135, 30);		
        btnStartReport.setPreferredSize(buttonDimension);
        btnCloseWindow.setPreferredSize(buttonDimension);
        
        loadButtonIcon(btnStartReport, "images/report.gif");
        loadButtonIcon(btnCloseWindow, "images/cross.gif");

		bottomPanel.add(btnStartReport);
		bottomPanel.add(btnCloseWindow);

		add(bottomPanel, BorderLayout.SOUTH);
	}

	protected void abortReport() {
		// Only records the request. The report stops only if the code checking isAborted acts on
		// it.
		aborted = true;		
	}

	public boolean isAborted() {
		return aborted;
	}

	private void addCenterPanel() {
		JPanel centerPanel = new JPanel();
		
		centerPanel.setLayout(null);
		JLabel descrip = new JLabel();
		// Wrapping the text in html lets the label break it across lines within its 480-pixel
		// width.
		descrip.setText("<html>" + LocalizedManager.getInstance().getMessage("LBL_FILE_DIFF_HEADER") + "</html>");		
		descrip.setBounds(10, 0, 480, 100);

		skipMatchedCheckBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_SKIP_MATCHED_FILES"));		
		// With the null layout, these coordinates place the checkbox below the 100-pixel-high
		// description.
		skipMatchedCheckBox.setBounds(10, 165, 480, 25);
		skipMatchedCheckBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_SKIP_MATCHED_FILE"));
		skipMatchedCheckBox.setSelected(true);
		centerPanel.add(descrip);
		centerPanel.add(skipMatchedCheckBox);
		centerPanel.setBorder(new EtchedBorder());
		add(centerPanel, BorderLayout.CENTER);
	}

	public boolean isSkipMatchedFiles() {
		return skipMatchedCheckBox.isSelected();
	}

	private void addHeading(String startingPath) {
		HeadingLabel lbl_heading = new HeadingLabel();
		// The leading spaces indent the heading text from the dialog edge.
		lbl_heading.setText("    " + LocalizedManager.getInstance().getPatternMessage("LBL_BASE_PATH", startingPath));
		lbl_heading.setHeadingColor(Color.gray);
		lbl_heading.setPreferredSize(new Dimension(450, 30));

		add(lbl_heading, BorderLayout.NORTH);
	}

	/**
	 * Asks MainFrame to start generating the report.
	 */
	protected void generateReport() {
		MainFrame.getInstance().startFileDiffTask();
	}
}
