package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ClientBranding;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeWillExpandListener;

public class MainFrame extends JFrame implements BackupEventListener2, events.ProgressListener, KeyListener, TreeWillExpandListener {  

	public static String abortLabel;
	public static String stopLabel;
	public static String backupLabel;							
	private static String deleteTaskLabel;
	public static String restoreLabel;
	public static String cancelLabel;
	
	public static final String decodedValue = new app.util.TextCodec().shiftUp("DR@DKO^DQNL^NM");
	
	public static String abortTip;
	private static String backupTip;
	
	private boolean aborted = false;
	private JProgressBar progressBar;
	private JButton newProfileButton;
	private JButton backupButton;
	private JButton deleteTaskButton;
	private JButton restoreButton;
	private JButton saveButton;
	private JCheckBox deleteOldBox;
	private JCheckBox sendEmailCheckBox = null;
	private JCheckBox encryptionBox;
	private JCheckBox openOnStartupBox;
	private JCheckBox compressCheckBox;
	
	private JCheckBox encryptCheckBox = null;
	private JCheckBox vssBox = null;
	private JCheckBox deleteOrphansCheckBox;
	private JComboBox<String> profileComboBox;
	private int selectedIndex = -1;
	private boolean updatingControls = false;
	
	private List<ExcludedFile> excludedPaths = new ArrayList<ExcludedFile>();
	
	private JLabel profileNameLabel;
	private File backupLogFile; 
	private JMenuItem addFolderMenuItem;
	private JMenuItem helpMenuItem;
	private JPanel backupPanel;
	private JPanel profilePanel;
	private int profileState = 0;
	private JComboBox<String> folderComboBox;
	private JLabel statusLabel;
	private JTabbedPane tabbedPane;
	private JTextField pathField = null;
	private JPasswordField passwordField;
	private JTextField profileNameField;
	private JTextField serverPathField;
	private JTextField serverUrlField;
	private JTextField loginEmailField;
	
	
	String currentStatus;
	
	
	private void onBackupFinished(int success, long timeTaken, int licenseType, boolean htmlReport) {

		
		progressBar.setValue(100);
		statusLabel.setText("100% complete");
		
		ClientProfile2 currentProfile = new ClientProfile2(profileNameField.getText());
				
		BackupLogResult logHolder = null;
		
		if (aborted) {
			logHolder = new BackupLogResult();
			logHolder.logText = LocalizedManager.getInstance().getMessage("LM_BACKUP_ABORTED");
		} else {
			logHolder = buildBackupLog(currentProfile, success,timeTaken,true, this.backupLogFile, licenseType, htmlReport);
		}
		
		if (ClientProfile.getInstance().isSendEmailAlways() ) {
			
			SyncriServerClient cUtils = new SyncriServerClient();
			String serverUrl = cUtils.buildOperationUrl(getServerUrl(true), "usps"); 
			
			ReportSubjectBuilder subjectHolder = cUtils.fetchEmailSubjects( currentProfile.getPreferredServer() );
			
			String subject;
			if (success == 0) {		 // success					
				subject =  subjectHolder.buildSuccessSubject(currentProfile);
				
			} else if (success == -1 ) {  // failed
				subject =  subjectHolder.buildFailureSubject(currentProfile);
				
			} else {   // success with errors
				subject = subjectHolder.buildSuccessWithErrorsSubject(currentProfile);
			}
			

			
			// Send the email only if the "send email" checkbox is selected
			if ( sendEmailCheckBox.isSelected()) {
				
				 cUtils.sendEmailSimple(serverUrl,
						  loginEmailField.getText().trim(), 
						  new String(passwordField.getPassword()) , 
						  pathField.getText() , 									
						  subject , 
						  logHolder.html ? logHolder.htmlBody : logHolder.getFullText()  ,   
								logHolder.html ,
								false);
			}
			 
		}
			
		if (success >=0) {
			
		 
			String message;
			if (success == 0) {
				message =  LocalizedManager.getInstance().getPatternMessage("PROMPT_WANNA_SEE_LOG", app.util.CommonUtils.formatElapsed(timeTaken ));
			} else {
				message = LocalizedManager.getInstance().getPatternMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS", app.util.CommonUtils.formatElapsed(timeTaken ));
			}
			
			if (askYesNo(message )) {
					
				dialogs.LogViewerDialog viewer = new dialogs.LogViewerDialog(this, "Backup Log", true);						
				viewer.setCloseButtonText( LocalizedManager.getInstance().getMessage("BTN_CLOSE"));										
				viewer.setLogText(logHolder.getFullText() );						
				viewer.setVisible(true);			
			} 
		} 

		setIdleState(true, true);
		
		if (this.backupLogFile != null) {		
			this.backupLogFile.delete();
		}
			
		 
	}

	private BackupLogResult buildBackupLog(ClientProfile2 profile, int success, long timeTaken, boolean skipNoAction, File backupLogFile,
			int licenseType, boolean htmlReport) {
		BackupLogBuilder logBuilder = new BackupLogBuilder();
		return logBuilder.buildLog(profile , success,  backupLogFile , 
				 System.currentTimeMillis() - timeTaken, 
				 System.currentTimeMillis(), 
				 skipNoAction, 
				 licenseType, 
				 ClientProfile.getInstance().isSendSummaryReport(), 
				 htmlReport);
	 
	}
 
   
    
	private void checkForUpdate() {
		
		if (getServerUrl(true).trim().length() == 0 ) {
			app.util.CommonUtils.showMessage( this,  LocalizedManager.getInstance().getMessage("MSG_NO_VERSION_AVAILABLE")); 
			return;
			
		}
		
		int serverBuildNumber = new SyncriServerClient().fetchBuildNumber( getServerUrl(true)); 
		 	
		if (serverBuildNumber > 555 && serverBuildNumber > BuildInfo.getInstance().getBuildNumber() ) {
			
			
			Runnable task = new Runnable () {
				
				
				public void run() {
					
					upgradeClient();
				}
				
			};
			app.util.CommonUtils.setWaitCursor(this, true);
			
			new Thread(task).start();
			
			
		} else  {
			app.util.CommonUtils.showMessage( this,  LocalizedManager.getInstance().getMessage("MSG_NO_VERSION_AVAILABLE")); 
		}
	}

	/**
	 * Fetches the profile from the server and merges it into the given profile.
	 * The given profile is saved when the merge changed it.
	 * 
	 * @return true if the profile was saved. 
	 */
	private boolean mergeServerProfile(ClientProfile2 oneProfile) {

		String fetchedProfile = fetchProfileFromServer();        
		boolean modified = false;
		if (fetchedProfile.length() > 10 ) {
			ClientProfile2 tempProfile = new ClientProfile2(null);
			tempProfile.loadFromXml( fetchedProfile );
			
			if ( oneProfile.mergeFrom(tempProfile, true, false)) {
				oneProfile.save(false);
				modified = true;
			}
			
		}
		
		
		return modified;
	}
 
	 
	/**
	 * Checks if the top-level of the given folder exists on the server
	 * @return false if the top level folder doesn't exist, true in all other cases
	 */
	private boolean topLevelFolderExists(BackupSelectionEntry oneHolder) {
		
		SyncriServerClient cUtils = new SyncriServerClient();
		
		try {
		
			String answer = cUtils.fetchFileList(  serverUrlField.getText() ,
					getSelectedProfileName(),
					this.loginEmailField.getText(),
					new String(this.passwordField.getPassword())  , 
					 "" , 
					oneHolder.getServerPath(), 
					false,
					false,
					2,
					false, 
					false, 
					false,
					0);
			
			if (answer == null) {
				
				LoggingFW.log(30000,
						this, 
						ClientContext.getInstance().getLogPrefix() + "Answer is null inside checkIfATopLevelFolderExistOnServer. This should never happen" );

				return true;
			} else if (  answer.trim().length() == 0 ) {
				return false;
			} else {
				return true;
			}			
			
		} catch (IOException exc ) {
			LoggingFW.log(30000,
					this, 
					ClientContext.getInstance().getLogPrefix() + "Cannot ensure the existing of a top-level folder. Unable to retreive file list from server. " + exc.getMessage() );
			
			return true;
		}
		 
		
	}
 
 
    private boolean isProEdition() {
    	
    	if (! app.util.OsDetector.isWindows()) {
    		return false;
    	}
    	
    	return true;
    }
    
    
	
	/**
	 * Displays the About dialog
	 */
	private void openAboutDialog() {
		AboutDialog dlg = new AboutDialog(this) ;
		dlg.showDialog(); 		
	}

	/**
	 * If a backup is in progress, display a yes/no confirmation message
	 * 
	 * @return true if a backup is in progress and the user chose not to close the window, false otherwise
	 */
	private boolean confirmCloseDuringBackup() {
		
		if ( ! backupButton.getText().equals(abortLabel) ) {
			return false;
		}
 
		String[] yesNo = new String[2];
		yesNo[0] = LocalizedManager.getInstance().getMessage("BTN_YES");
		yesNo[1] = LocalizedManager.getInstance().getMessage("BTN_NO");
		 
		if (  ! app.util.CommonUtils.showYesNoDialog(this, LocalizedManager.getInstance().getMessage("LBL_QUESTION"), 
				LocalizedManager.getInstance().getMessage("PROMPT_BACKUP_IN_PROGRESS"), yesNo   )) {
			this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			return true;
		}  
	
		return false;
	}


	private JButton getNewProfileButton() {
		
		if (newProfileButton == null) {
			newProfileButton = new JButton();
			newProfileButton.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_BTN_NEW_PROFILE"));
			setButtonIcon(newProfileButton, "images/new.gif");			
			newProfileButton.setPreferredSize(new Dimension(35, 35));

			newProfileButton.addMouseListener(new MouseAdapter() {

				public void mouseClicked(final MouseEvent event) {
					createNewProfile();

				}
			});
		}

		return newProfileButton;
	}

	/**
	 * @param addLabel - include Available profiles label in the top panel?
	 */
	private JComboBox<String> createProfileComboBox(boolean addLabel) {

		JLabel lblExistingProfiles = new JLabel("        " + LocalizedManager.getInstance().getMessage("LBL_AVAILABLE_PROFILES") + ":");
		if (addLabel) {
			profilePanel.add(lblExistingProfiles);
		}

		
		profileComboBox.setPreferredSize(new Dimension(200, 23));

		final JFrame me = this;
		profileComboBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				if (me.isVisible()) {
					// Reset the cached profile state so that it is checked again
					profileState = 0;
					
					LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix() + "Resetting profile state to DONT_KNOW");
					
					refreshTree(false, false, true);

				}
			}

		});

		profileComboBox.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {

				// While there are unsaved changes, require the user to
				// save the settings before switching profiles
				if (saveButton.isEnabled()) {

					e.consume();
					saveButton.grabFocus();

					if (getProfileStatus(false) == 1) {
						saveButton.setEnabled(false);
					}

				}
			}

		});

		loadProfileNames();

		return profileComboBox;

	}

	/**
	 * Builds the bottom panel with the save, backup and restore buttons and the progress bar
	 */
	private Component createBottomPanel() {
		JPanel bottomPanel = new JPanel();
		bottomPanel.setPreferredSize(new Dimension(10, 75));
		bottomPanel.setLayout(new BorderLayout());
		JPanel statusBarPanel = new JPanel();
		JPanel backupButtonPanel = new JPanel();

		bottomPanel.add(statusBarPanel, BorderLayout.NORTH);
		bottomPanel.add(backupButtonPanel, BorderLayout.CENTER);

		saveButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_SAVE"));
		backupButton = new JButton(backupLabel);
		restoreButton = new JButton(restoreLabel);

		backupButton.addActionListener(new ActionListener() {

			public void actionPerformed(final ActionEvent arg0) {

				if (backupButton.getText().equals(backupLabel) || backupButton.getText().equals(cancelLabel)) {

					startBackup(null, null, false, false, true, false);

				} else if (backupButton.getText().equals(abortLabel)) {
					setAbortingState();
				}

			}
		});

		saveButton.addActionListener(new ActionListener() {

			public void actionPerformed(final ActionEvent arg0) {

				saveSettings(true);
			}
		});

		saveButton.setToolTipText("Click here to save the current profile settings");
		backupButton.setToolTipText(backupTip);

		restoreButton.setToolTipText("Click here to restore every file that is backed up");
		restoreButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				if (restoreButton.getText().equals(restoreLabel)) {
					confirmRestore();
				} else {
					markReloading();
				}

			}
		});

		setButtonIcon(saveButton, "images/save.gif");
		setButtonIcon(backupButton, "images/backup.gif");
		setButtonIcon(restoreButton, "images/restore.gif");

		Dimension preferredSize = new Dimension(135, 30);
		saveButton.setPreferredSize(preferredSize);
		backupButton.setPreferredSize(preferredSize);
		restoreButton.setPreferredSize(preferredSize);

		saveButton.setEnabled(false);

		backupButtonPanel.add(saveButton);
		backupButtonPanel.add(backupButton);
		backupButtonPanel.add(restoreButton);

		// Progress Bar
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		statusLabel = new JLabel();
		statusBarPanel.add(progressBar);
		statusBarPanel.add(statusLabel);
		statusLabel.setText(" ");
		progressBar.setVisible(false);
		bottomPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		return bottomPanel;
	}

	private JPanel getProfilePanel() {

		if (profilePanel == null) {
			
			String brandingImage = ClientBranding.getInstance().getDefaultValues().getProperty("client.branding.image", "");            
			
			
			String brandingBkColor = ClientBranding.getInstance().getDefaultValues().getProperty("client.branding.bkColor", "");            
		 
			boolean rightAlign = ClientBranding.getInstance().getDefaultValues().getProperty("client.branding.image.rightAlign", "false").equals("true");            
			 
			
			if (brandingImage == null || brandingImage.length() == 0) {
				profilePanel = new JPanel();
			} else {
				profilePanel = new branding.BrandingPanel(brandingImage, brandingBkColor,true, rightAlign);
			}
			FlowLayout layout = new FlowLayout();
			layout.setAlignment(FlowLayout.LEFT);

			profilePanel.setLayout(layout);

			// Add exit button always
			profilePanel.add(getExitButton());
 
			boolean newProfilesCanBeAdded = ClientBranding.getInstance().allowAddingProfiles();
			if (newProfilesCanBeAdded) {
				profilePanel.add(getNewProfileButton());
			}

			JComboBox<String> availableProfiles = createProfileComboBox(newProfilesCanBeAdded);

			if (newProfilesCanBeAdded) {
				profilePanel.add(availableProfiles);
			}

		}

		return profilePanel;
	}

	private Component createCenterPanel() {

		final JPanel centerPanel = new JPanel();

		final int FIRST_COLUMN_X = 10;
		final int SECOND_COLUMN_X = 150;

		final int VERT_SPACING = 23;
		final int TOP_GUTTER = 10;

		final int LABEL_WIDTH = 270;

		centerPanel.setLayout(null);  

		int currentVerticalLine = 0;


		profileNameLabel = new JLabel(LocalizedManager.getInstance().getMessage("LBL_PROFILE_NAME") + ": "); 
		profileNameLabel.setLocation(FIRST_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		profileNameLabel.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		profileNameField = new JTextField(getSelectedProfileName());
		profileNameField.setLocation(SECOND_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		profileNameField.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		profileNameField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_PROFILE_NAME"));
		profileNameField.setEditable(false);


		currentVerticalLine++;
		
		JLabel lblServer = new JLabel(LocalizedManager.getInstance().getMessage("LBL_REMOTE_URL") + ": ");
		lblServer.setLocation(FIRST_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		lblServer.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		serverUrlField = new JTextField("http://");
		serverUrlField.setLocation(SECOND_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		serverUrlField.setSize(LABEL_WIDTH + 40, LookAndFeelInstaller.controlHeight);
		
		if ( ClientBranding.getInstance().allowModifyingServerUrl() ) {
			
			serverUrlField.setToolTipText( LocalizedManager.getInstance().getMessage("TTP_REMOTE_URL"));
			serverUrlField.addKeyListener(this);
		} else {
			serverUrlField.setEditable(false);			
		}

		

		currentVerticalLine++;
		
		JLabel lblUserEmail = new JLabel( LocalizedManager.getInstance().getMessage("LBL_LOGIN_EMAIL") + ": ");
		lblUserEmail.setLocation(FIRST_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		lblUserEmail.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		loginEmailField = new JTextField("");
		loginEmailField.setLocation(SECOND_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		loginEmailField.setSize(LABEL_WIDTH + 40, LookAndFeelInstaller.controlHeight);

		loginEmailField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LOGIN_EMAIL"));
		loginEmailField.addKeyListener(this);

		currentVerticalLine++;

		JLabel lblPassword = new JLabel(LocalizedManager.getInstance().getMessage("LBL_LOGIN_PWD")+ ": ");
		lblPassword.setLocation(FIRST_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		lblPassword.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		passwordField = new JPasswordField("");
		passwordField.setLocation(SECOND_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		passwordField.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		passwordField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LOGIN_PWD"));
		passwordField.addKeyListener(this);

		currentVerticalLine++;

		JLabel lblServerPath = new JLabel(LocalizedManager.getInstance().getMessage("LBL_REMOTE_PATH") + ": ");
		lblServerPath.setLocation(FIRST_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		lblServerPath.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		serverPathField = new JTextField("");
		serverPathField.setLocation(SECOND_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		serverPathField.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		serverPathField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_REMOTE_PATH"));
		serverPathField.setEditable(false);
		serverPathField.addKeyListener(this);

		JButton testButton = new JButton("");
		
		
		testButton.setLocation(passwordField.getX() + passwordField.getWidth() + 10 , passwordField.getY()-2);
		testButton.setSize(24, 24);

		testButton.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_TEST_CONNECTIVITY"));
		setButtonIcon(testButton, "images/test.gif");
	 
		testButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {

				testConnection();
			}
		});

		// Server path
		boolean showServerPath = ClientProfile.getInstance().isServerPathVisible(); 

		currentVerticalLine++;

		tabbedPane = createOptionsTabs();
		// Location
		tabbedPane.setLocation(FIRST_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);

		// Size
		if (app.util.OsDetector.isWindows()) {
			tabbedPane.setSize(LABEL_WIDTH + 230, LookAndFeelInstaller.controlHeight + 170);
		} else {
			tabbedPane.setSize(LABEL_WIDTH + 360, LookAndFeelInstaller.controlHeight + 190);
		}

		// Update the fields when the server URL or the login field loses the focus
		FocusListener focusListener = new FocusListener() {

			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				normalizeUrlFields();

			}

		};

		serverUrlField.addFocusListener(focusListener);
		loginEmailField.addFocusListener(focusListener);

		// Add all the controls
		centerPanel.add(profileNameLabel);
		centerPanel.add(profileNameField);

		centerPanel.add(lblServer);
		centerPanel.add(serverUrlField);

		
		// Server path is shown only when enabled
		if (showServerPath) {
			centerPanel.add(lblServerPath );
			
		}
		
		centerPanel.add(lblUserEmail);
		centerPanel.add(loginEmailField);

		centerPanel.add(lblPassword);
		centerPanel.add(passwordField);
		
		// Server path is shown only when enabled
		if (showServerPath) {
			centerPanel.add(serverPathField);
			
		}
		
		centerPanel.add(testButton);
		centerPanel.add(tabbedPane);

		
		return centerPanel;
	}
	
	
}
