/*
 * A modal Swing dialog that collects a mode (encrypt or decrypt), a password and a file or folder
 * path, then runs a FolderCryptor on a background thread. The constructor builds the buttons, then
 * the form controls, then packs and centres the dialog. startProcessing checks the input on the
 * event dispatch thread, disables the start button and launches runEncryption on a new thread,
 * which re-enables the button when it finishes. As the cryptor's ProgressListener, the dialog gets
 * progress callbacks and moves every label and bar change onto the event dispatch thread through
 * setStatus and updatePercentDone. Errors collected from the cryptor's log can be opened in a log
 * viewer afterwards.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.FolderCryptor;

import app.util.CommonUtils;
import app.net.ProgressListener;
import com.velronia.syncrify.client.LogViewerDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Provides a convenient mechanism to encrypt files or folders.
 */
@SuppressWarnings("serial")
public class EncryptDecryptDialog extends JDialog implements ProgressListener {

	private JPanel contentPanel = new JPanel();
	private JPanel buttonPanel = new JPanel();
	/**
	 * The option order matters: the combo's selected index (0 for encrypt, 1 for decrypt) is
	 * passed straight to FolderCryptor as the mode.
	 */
	private String[] modeOptions = {LocalizedManager.getInstance().getMessage("LBL_ENCRYPT"), LocalizedManager.getInstance().getMessage("LBL_DECRYPT")};
	private JComboBox<String> modeCombo = new JComboBox<String>(modeOptions);
	private JTextField pathField = new JTextField();
	private JCheckBox includeSubfoldersBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_INCLUDE_SUB_FOLDERS"));
	private JCheckBox showPasswordBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_SHOW_PWD"));

	private JLabel statusLabel = new JLabel();	
	private JProgressBar progressBar = new JProgressBar(0, 100);

	
	/**
	 * passwordField and passwordText sit at the same bounds, and only one is visible at a time;
	 * the show-password checkbox decides which one holds the current value.
	 */
	private JPasswordField passwordField = new JPasswordField();
	private JTextField passwordText = new JTextField();
	/**
	 * runEncryption replaces this buffer with a fresh one at the start of each run, so errors from
	 * earlier runs are not carried over.
	 */
	private StringBuffer errorLog = new StringBuffer(4096);


	private String currentItem = null;
	
	/**
	 * Constructor 
	 * @param owner
	 */
	public EncryptDecryptDialog(Frame owner) {
		super(owner, LocalizedManager.getInstance().getMessage("TTL_ENCRYPT_DECRYPT"), true);
		initialize(owner);		
	}

	/**
	 * Sets the icon to the specified button.
	 * @param item
	 * @param imagePath
	 */
	private void loadButtonIcon(AbstractButton item, String imagePath){
		try{			
			// Any exception while loading the image is logged, and the button simply has no icon,
			// so a missing image does not stop the dialog from being built.
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		}catch(Exception e){
			LoggingFW.log(30000, this, "Error loading " + imagePath + " file");
		}
	}

	/**
	 * Creates buttons 
	 */
	private void createButtons() {		
		JButton btnProcess = new JButton(LocalizedManager.getInstance().getMessage("BTN_START_PROCESSING"));
		JButton btnExit = new JButton(LocalizedManager.getInstance().getMessage("BTN_EXIT"));


		loadButtonIcon(btnProcess, "images/test.gif");
		loadButtonIcon(btnExit, "images/exit16.gif");
		
		btnProcess.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_BTN_START_PROCESSING"));
		btnExit.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_BTN_CLOSE_WINDOW"));

		Dimension buttonSize = new Dimension(150, 30);
		btnProcess.setPreferredSize(buttonSize);
		btnExit.setPreferredSize(buttonSize);
		
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The dialog is hidden, not disposed, which ends the modal wait in whoever called
				// setVisible(true).
				EncryptDecryptDialog.this.setVisible(false);				
			}
		});		

		btnProcess.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The button is passed along so that it can be disabled while a run is in
				// progress.
				startProcessing(btnProcess);				
			}
		});		

		buttonPanel.add(btnProcess);
		buttonPanel.add(btnExit);
	}
	
	/**
	 * Creates form elements
	 */
	private void createFormControls(){
		int Y_START = 10;
		int Y_HEIGHT = 20;
		// Rows sit at Y_START + Y_MARGIN * row, 28 pixels apart; for example, row 3 (the path) is
		// at 10 + 84 = 94, and row 6 (the progress bar) is at 178 and ends at 201, inside the
		// 230-pixel panel.
		int Y_MARGIN = Y_HEIGHT + 8;
		int CONT_HEIGHT = 23;

		JLabel lblConversionType = new JLabel(LocalizedManager.getInstance().getMessage("LBL_CONVERSION_TYPE"));
		JLabel lblFileFolder = new JLabel(LocalizedManager.getInstance().getMessage("LBL_FILE_TREE_HEADER"));
		JLabel lblPassword= new JLabel(LocalizedManager.getInstance().getMessage("LBL_ENC_PASSWORD"));
		JLabel lblHeader = new JLabel();
		lblHeader.setText(LocalizedManager.getInstance().getMessage("TTP_LBL_ENCRYPT_SCREEN"));
		JButton btnBrowse = new JButton(LocalizedManager.getInstance().getMessage("BTN_BROWSE"));
		
		/* Set the bounds */
		lblHeader.setBounds(10, Y_START + Y_MARGIN * 0, 430, CONT_HEIGHT);
		lblConversionType.setBounds(10, Y_START + Y_MARGIN * 1, 100, CONT_HEIGHT);
		lblFileFolder.setBounds(10, Y_START + Y_MARGIN * 3, 100, CONT_HEIGHT);
		lblPassword.setBounds(10, Y_START + Y_MARGIN * 2, 100, CONT_HEIGHT);
		
		passwordText.setBounds(120, Y_START + Y_MARGIN * 2, 100, CONT_HEIGHT);
		passwordField.setBounds(120, Y_START + Y_MARGIN * 2, 100, CONT_HEIGHT);
		
		showPasswordBox.setBounds(230, Y_START + Y_MARGIN * 2, 200, CONT_HEIGHT);;
		showPasswordBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				updatePasswordVisibility();	
			}
		});
		// The checkbox starts unselected, so this first call shows only the masked field.
		updatePasswordVisibility();

		modeCombo.setBounds(120, Y_START + Y_MARGIN * 1, 150, CONT_HEIGHT);
		pathField.setBounds(120, Y_START + Y_MARGIN * 3, 180, CONT_HEIGHT);
		btnBrowse.setBounds(310, Y_START + Y_MARGIN * 3, 100, CONT_HEIGHT);
		includeSubfoldersBox.setBounds(120, Y_START + Y_MARGIN * 4, 180, CONT_HEIGHT);
		// Defaults to recursive processing; the browse handler greys this box out when a single
		// file is chosen.
		includeSubfoldersBox.setSelected(true);
		
		statusLabel.setBounds(10, Y_START + Y_MARGIN * 5, 400, CONT_HEIGHT);
		progressBar.setBounds(10, Y_START + Y_MARGIN * 6, 430, CONT_HEIGHT);
		statusLabel.setText(LocalizedManager.getInstance().getMessage("LBL_NOTHING_RUNNING"));
		
		final JDialog me = this;
		btnBrowse.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				File selectedFile = CommonUtils.showFileChooser(me, null, "",
						true, 3);
				// A null result is treated as no selection, and the current path is kept.
				if (selectedFile != null) {
					pathField.setText(selectedFile.getAbsolutePath());
					// Only updated from the chooser; a path typed by hand leaves the box's enabled
					// state unchanged.
					includeSubfoldersBox.setEnabled(selectedFile.isDirectory());			}				
			}
		});
		loadButtonIcon(btnBrowse, "images/browseFiles.gif");
		/* Add components to the content panel  */
		contentPanel.setLayout(null);
		contentPanel.add(lblHeader);
		contentPanel.add(lblConversionType);
		contentPanel.add(modeCombo);
		contentPanel.add(lblFileFolder);
		contentPanel.add(pathField);
		contentPanel.add(btnBrowse);
		contentPanel.add(includeSubfoldersBox);
		contentPanel.add(statusLabel);
		contentPanel.add(progressBar);
		contentPanel.add(lblPassword);
		contentPanel.add(passwordText);
		contentPanel.add(passwordField);
		contentPanel.add(showPasswordBox);
		// With a null layout the panel has no computed size, so this explicit size is what pack()
		// uses.
		contentPanel.setPreferredSize(new Dimension(450, 230));			
	}

	/**
	 * Reads whichever widget matches the checkbox, because the hidden widget is only brought up to
	 * date when the checkbox is toggled.
	 */
	private String getPassword() {
		if (showPasswordBox.isSelected()) {
			return passwordText.getText();	
		}else {
			return new String(passwordField.getPassword()); 
		}
		
	}

	private void initialize(Frame owner) {
		createButtons();		
		createFormControls();
		// The form goes at the top and the button row at the bottom of the dialog's BorderLayout.
		add(contentPanel, BorderLayout.NORTH);
		add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);		// Center
	}

	/**
	 * Copies the text from the widget that was visible into the one about to be shown, so a typed
	 * password survives toggling in either direction.
	 */
	private void updatePasswordVisibility() {
		if (showPasswordBox.isSelected()) {
			passwordText.setText(new String(passwordField.getPassword()));
		}else {
			passwordField.setText(passwordText.getText());
		}
		
		passwordText.setVisible(showPasswordBox.isSelected());
		passwordField.setVisible(!showPasswordBox.isSelected());
	}

	private void startProcessing(final JButton btnProcess){
		String password = getPassword();
		// A blank or whitespace-only password shows an error and returns before any thread is
		// started.
		if (password == null || password.trim().length() == 0) {
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_BLANK"));
			return;
		}
		
		if (pathField.getText().trim().length() == 0){
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_NO_FILE_FOLDER_SELECTED"));
			return;
		}
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					runEncryption();
				} finally {
					// Running in finally means the button comes back even if runEncryption returns
					// early or throws; invokeLater is used because this code runs on the worker
					// thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() { btnProcess.setEnabled(true); }
					});
				}
			}
		};
		
		// The button is disabled before the thread starts, so a second click cannot launch a
		// concurrent run.
		btnProcess.setEnabled(false);
		new Thread(task).start();
	}
	
	private void runEncryption() {
		String password = getPassword();
		errorLog = new StringBuffer(32000);
		File selectedFileFolder = new File(pathField.getText());
		// A path that does not exist only updates the status; the finally block in startProcessing
		// still re-enables the button.
		if (!selectedFileFolder.exists()) {
			setStatus("File not found: " + selectedFileFolder.getAbsolutePath());
			return;
		}		
		long startTime = System.currentTimeMillis();
		FolderCryptor edRunner = new FolderCryptor(this);
		// A folder is processed with the recursion flag; a single file goes to processSelected,
		// which takes no such flag.
		if (selectedFileFolder.isDirectory()) {
			edRunner.processFolder(selectedFileFolder, modeCombo.getSelectedIndex(), password, includeSubfoldersBox.isSelected());
		}else {
			edRunner.processSelected(selectedFileFolder, modeCombo.getSelectedIndex(), password);
		}
		// A non-empty cryptor log is taken to mean errors were reported, which triggers the prompt
		// below.
		errorLog.append(edRunner.getLog());
		long endTime = System.currentTimeMillis();
		// Resets the bar to 0; since the percent is not positive, the label is not overwritten
		// with a percent message, and the completion text with the elapsed time, formatted from
		// endTime - startTime, follows.
		updatePercentDone(0, 0);
		setStatus(LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING_COMLETED", CommonUtils.formatElapsed(endTime - startTime)));
		if (errorLog.length() > 0) {
			String yesNo[] = new String[2];
			yesNo[0] = LocalizedManager.getInstance().getMessage("BTN_YES");
			yesNo[1] = LocalizedManager.getInstance().getMessage("BTN_NO");
			if (CommonUtils.showYesNoDialog(this, LocalizedManager.getInstance().getMessage("LBL_QUESTION"), LocalizedManager.getInstance().getMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS"),	yesNo)) {
				// On a yes answer, the whole collected log is shown in a modal viewer.
				LogViewerDialog viewer = new LogViewerDialog(null, "Error log", true);
				viewer.setLogText(errorLog.toString());
				viewer.setVisible(true);				
			}
		}
		
	}
	@Override
	public void updateCurrentlyProcessing(int jobNumber, String message) {
		// The cryptor's per-item message goes straight to the status label through the
		// thread-aware setStatus.
		setStatus(message);
		
	}
	@Override
	public void updatePercentDone(int jobNumber, int percentComplete) {
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				// Only positive values rewrite the label, so a 0 reset leaves the current status
				// text in place; the bar's range is 0 to 100.
				if (percentComplete > 0) {
					statusLabel.setText(LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING_PERCENT", currentItem, percentComplete));	
				}				
				progressBar.setValue(percentComplete);
			}
		};
		// Callbacks that already come from the event dispatch thread run at once; those from the
		// worker thread are queued there, in the order they were posted.
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		}else {
			SwingUtilities.invokeLater(task);
		}
	}
	
	/**
	 * Updates the label at the bottom of the dialog with the supplied text. 
	 */
	private void setStatus(final String status) {
		Runnable task = new Runnable() {			
			@Override
			public void run() {
				statusLabel.setText(status);				
			}
		};
		// Same dispatch rule as updatePercentDone, so the worker thread never touches the label
		// directly.
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		}else {
			SwingUtilities.invokeLater(task);
		}
	}
}
