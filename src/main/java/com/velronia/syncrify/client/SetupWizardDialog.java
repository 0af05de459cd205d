package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ClientBranding;
import app.util.CommonUtils;
import app.util.HostInfo;
import app.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A wizard to help users create a new client profile or restore from a backup.
 */
public class SetupWizardDialog extends JDialog {

	/**
	 * Index in this list, the card name in cardPanel and currentPage all match: 0 login, 1 choice,
	 * 2 profile name or restore table. replacePage always swaps index 2.
	 */
	private List<JPanel> panels = new ArrayList<JPanel>();
    private int currentPage = 0;

    // Core components shared across pages
    private JTextField urlField;
    private JTextField userIdField;
    private JPasswordField passwordField;
    private JRadioButton newBackupRadio;
    private JRadioButton restoreRadio;
    private JComboBox<String> profileCombo;
    private JTextField profileNameField; // New field for profile name
    private RestoreTable restoreTable;
    private List<BackupSelectionEntry> restoreItems;
    private ClientProfile2 restoreProfile;
    private List<String> profileNames = null;

    // Navigation buttons
    private JButton backButton;
    private JButton nextButton;
    private JButton cancelButton;
    private JButton finishButton;

    // Card layout for the panels
    private JPanel cardPanel;
    private CardLayout cardLayout;

    /**
     * Constructs a new setup wizard dialog.
     *
     * @param owner The parent frame for the dialog.
     */
    public SetupWizardDialog(JFrame owner) {
        super(owner, true);
        setTitle(LocalizedManager.getInstance().getMessage("IW_TITLE"));
        // Closing is handled by the window listener, which shuts down the app
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exitApplication();
			}
		});
        
        getContentPane().setLayout(new BorderLayout());
        
        // Set a fixed size for the dialog
        getContentPane().setPreferredSize(new Dimension(600, 400));

        buildLayout();
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Builds the main layout of the dialog, including the content panel and button bar.
     */
    private void buildLayout() {
        // Top: Title label
        JLabel lblTitle = new JLabel(LocalizedManager.getInstance().getMessage("IW_TITLE"));
        lblTitle.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
        getContentPane().add(lblTitle, BorderLayout.NORTH);
        
        // Center: Panels with CardLayout
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        // Add panels to the list
        panels.add(createLoginPane());
        panels.add(createRestoreChoicePane());
        panels.add(createProfileNamePane()); // This can be replaced by createRestorePane()
        
        // Add panels to the card layout manager
        for (int i = 0; i < panels.size(); i++) {
            cardPanel.add(panels.get(i), String.valueOf(i));
        }

        getContentPane().add(cardPanel, BorderLayout.CENTER);

        // Bottom: Navigation buttons
        backButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_BACK"));
        nextButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_NEXT"));
        cancelButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
        finishButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_FINISH"));

        // Set icons for buttons
        setButtonIcon(backButton, "images/back.png");
        setButtonIcon(nextButton, "images/next.png");
        setButtonIcon(cancelButton, "images/btnExit.gif");
        setButtonIcon(finishButton, "images/proceed.png");

        // Assign actions to buttons
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                goBack();
            }
        });

        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                goNext();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });

        finishButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finish();
            }
        });

        // Arrange navigation buttons
        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        pnlButtons.add(backButton);
        pnlButtons.add(nextButton);
        pnlButtons.add(finishButton);
        pnlButtons.add(cancelButton);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);

        // Initialize the first page
        showPage(0);
    }

    // Page 0
    /**
     * Creates the first page of the wizard for user login.
     *
     * @return JPanel containing login fields
     */
    private JPanel createLoginPane() {
        JPanel pane = new JPanel(new GridBagLayout());
        pane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        GridBagConstraints lbl = new GridBagConstraints();
        lbl.anchor = GridBagConstraints.WEST;
        lbl.insets = new Insets(4, 0, 4, 8);

        GridBagConstraints fld = new GridBagConstraints();
        fld.fill = GridBagConstraints.HORIZONTAL;
        fld.weightx = 1;
        fld.insets = new Insets(4, 0, 4, 0);

        int y = 0;

        // URL
        lbl.gridx = 0;
        lbl.gridy = y;
        pane.add(new JLabel(LocalizedManager.getInstance().getMessage("LBL_REMOTE_URL") + ":"), lbl);
        urlField = new JTextField(ClientBranding.getInstance().getServerUrl(""), 30);
        fld.gridx = 1;
        fld.gridy = y++;
        pane.add(urlField, fld);

        // User ID / Email
        lbl.gridx = 0;
        lbl.gridy = y;
        pane.add(new JLabel(LocalizedManager.getInstance().getMessage("LBL_LOGIN_EMAIL") + ":"), lbl);
        userIdField = new JTextField(30);
        fld.gridx = 1;
        fld.gridy = y++;
        pane.add(userIdField, fld);

        // Password
        lbl.gridx = 0;
        lbl.gridy = y;
        pane.add(new JLabel(LocalizedManager.getInstance().getMessage("LBL_LOGIN_PWD") + ":"), lbl);
        passwordField = new JPasswordField(30);
        fld.gridx = 1;
        fld.gridy = y++;
        pane.add(passwordField, fld);

        // Vertical spacer
        GridBagConstraints spacer = new GridBagConstraints();
		spacer.gridx = 0;
		spacer.gridy = y;
		spacer.gridwidth = 2;
		spacer.weighty = 1;
		spacer.fill = GridBagConstraints.BOTH;
		pane.add(new JPanel(), spacer);

        return pane;
    }

    // Page 1
    /**
     * Creates the second page of wizard asking to choose
     * between new backup or restore option
     *
     * @return JPanel containing the restore choice.
     */
    private JPanel createRestoreChoicePane() {
        JPanel pane = new JPanel(new GridBagLayout());
        pane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        ButtonGroup group = new ButtonGroup();
        newBackupRadio = new JRadioButton(LocalizedManager.getInstance().getMessage("IW_CREATE_NEW_BACKUP"));
        newBackupRadio.setSelected(true);
        group.add(newBackupRadio);

        restoreRadio = new JRadioButton(LocalizedManager.getInstance().getMessage("IW_RESTORE_FROM_BACKUP"));
        group.add(restoreRadio);

        profileCombo = new JComboBox<String>();
        profileCombo.setVisible(false);

        restoreRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                profileCombo.setVisible(true);
            }
        });
        
        newBackupRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                profileCombo.setVisible(false);
            }
        });

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(6, 0, 6, 0);
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridy = 0;
        pane.add(newBackupRadio, c);
        c.gridy = 1;
        pane.add(restoreRadio, c);
        c.gridy = 2;
        pane.add(profileCombo, c);

        // Vertical spacer
        c.gridy = 3;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        pane.add(new JPanel(), c);

        return pane;
    }

    // Page 2
    /**
     * Creates the third page of the wizard for adding a new profile name.
     *
     * @return JPanel containing the profile name field.
     */
    private JPanel createProfileNamePane() {
        JPanel pane = new JPanel(new GridBagLayout());
        pane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(4, 0, 8, 0);
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;

        JLabel lblDescription = new JLabel("<html>" + LocalizedManager.getInstance().getMessage("LBL_WHAT_IS_A_PROFILE_DESC") + "</html>");
        pane.add(lblDescription, c);

        c.gridy = 1;
        c.gridwidth = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(4, 0, 4, 8);
        pane.add(new JLabel(LocalizedManager.getInstance().getMessage("LBL_NEW_PROFILE_NAME")), c);

        profileNameField = new JTextField(30);
        String hostName = HostInfo.getHostName2();
        if (hostName != null && !hostName.trim().isEmpty()) {
            profileNameField.setText(hostName);
        }
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets = new Insets(4, 0, 4, 0);
        pane.add(profileNameField, c);

        // Vertical spacer to push components to the top
        GridBagConstraints spacer = new GridBagConstraints();
        spacer.gridx = 0;
        spacer.gridy = 2;
        spacer.gridwidth = 2;
        spacer.weighty = 1;
        spacer.fill = GridBagConstraints.BOTH;
        pane.add(new JPanel(), spacer);

        return pane;
    }

    /**
     * Creates the restore page of the wizard, which shows the list of items to be restored.
     *
     * @param includedObjects A list of backup selection entries to display.
     * @return JPanel containing the restore table.
     */
    private JPanel createRestorePane(List<BackupSelectionEntry> includedObjects) {
        JPanel pane = new JPanel(new BorderLayout(0, 8));
        pane.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));

        pane.add(new JLabel(LocalizedManager.getInstance().getMessage("LBL_RESTORE_PROFILE")), BorderLayout.NORTH);

        restoreTable = new RestoreTable(this);
        this.restoreItems = includedObjects;

        for (BackupSelectionEntry holder : includedObjects) {
			String remoteFolderName = holder.getServerPath();
			boolean isFolder = false;
			String localPath = holder.getIncludedFileName();

			if (!OsDetector.isWindows()) {
				localPath = CommonUtils.replaceFirst(localPath, "\\", "/", true);
				// A drive prefix is dropped on other systems, e.g. "C:/data/a.txt" becomes
				// "/data/a.txt". The length check keeps a bare "C:" as it is.
				if (localPath.length() > 2 && localPath.charAt(1) == ':') {
					localPath = localPath.substring(2);
				}
			}
			// An empty server path marks a single file, filter "F", shown by its file name. Its
			// local path is rebuilt from the absolute parent, or left empty when there is no
			// parent.
			if (remoteFolderName.trim().length() == 0) {
				holder.setSelectionFilter("F");
				File remoteFile = new File(localPath);
				remoteFolderName = remoteFile.getName();
				if (remoteFile.getParentFile() != null) {
					localPath = remoteFile.getParentFile().getAbsolutePath() + CommonUtils.fileSeparator + remoteFolderName;
				} else {
					localPath = "";
				}
			} else {
				holder.setSelectionFilter("D");
				isFolder = true;
				// When the folder's server and local paths match, ignoring case, the local column
				// is left empty.
				if (remoteFolderName.equalsIgnoreCase(localPath)) {
					localPath = "";
				}
			}
			// Rows are added in list order, so table row i always matches restoreItems.get(i).
			// validateRestoreTargets and browseLocalPath depend on this.
			restoreTable.addRow(isFolder, remoteFolderName, localPath);
		}

        restoreTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A single click opens the chooser for the selected row.
				if (e.getClickCount() == 1) {
					browseLocalPath();
				}
			}
		});

        pane.add(new JScrollPane(restoreTable), BorderLayout.CENTER);
        return pane;
    }

    /**
     * Displays the specified page in the card layout.
     *
     * @param index The index of the page to show.
     */
    private void showPage(int index) {
        currentPage = index;
        cardLayout.show(cardPanel, String.valueOf(currentPage));

        // Update navigation button states
        backButton.setEnabled(currentPage > 0);
        // Finish is enabled only on the last page, Next on every page before it.
        nextButton.setEnabled(currentPage < panels.size() - 1);
        finishButton.setEnabled(currentPage == panels.size() - 1);
    }

    /**
     * Handles the Back button action.
     */
    private void goBack() {
        if (currentPage > 0) {
            // When going back from the restore pane, replace it with the profile name pane
            if (currentPage == 2) {
                replacePage(createProfileNamePane());
            }
            showPage(currentPage - 1);
        }
    }

    /**
     * Handles the Cancel button action. It shuts down the app.
     */
    private void cancel() {
    	exitApplication();
    }
    
    private void exitApplication() {
    	System.exit(0); // Shut down the app
    }

    /**
     * Handles the Finish button action.
     */
    private void finish() {
        // For a new backup the wizard only hands its values to the main screen through system
        // properties. For a restore it closes only when the targets are valid.
        if (newBackupRadio.isSelected()) {
            System.setProperty("desired.profile.name.for.new.profile", profileNameField.getText().trim());
            // Set user name, password and server url as system properties & prompt the main
            // screen to create and activate this profile
            System.setProperty("user.name.4.new.profile", userIdField.getText().trim());
            System.setProperty("password.4.new.profile", new String(passwordField.getPassword()));
            System.setProperty("server.url.4.new.profile", urlField.getText().trim());
            setVisible(false);
            dispose();

        } else if (validateRestoreTargets()) {
            // Validation successful, close the wizard
            setVisible(false);
            dispose();
        }
    }

    /**
     * Handles the Next button action.
     */
    private void goNext() {
        // Page 0, and page 1 with restore chosen, move forward only from a background task. Page 1
        // with new backup goes straight to page 2.
        if (currentPage == 0) {
            // validateLogin() invokes the next page
            // after successful login
            validateLogin();
            return;

        } else if (currentPage == 1) {
            if (!validateRestoreSelection()) {
                return; // Do not proceed if restore validation fails
            }
            // Only proceed if the "Restore" radio button is selected
            if (restoreRadio.isSelected()) {
                loadRestoreProfile();
                // loadRestoreProfile() will invoke the next page after loading
                return;
            }
        }

        // Move to the next page if no special conditions were met
        if (currentPage < panels.size() - 1) {
            showPage(currentPage + 1);
        }
    }
    
    private void validateLogin() {
    	String errorTitle = LocalizedManager.getInstance().getMessage("LOG_ERROR");
        // --- Validation for Page 0 ---
        if (urlField.getText().trim().isEmpty()) {
            showError(errorTitle, LocalizedManager.getInstance().getMessage("IW_URL_IS_REQUIRED"));
            urlField.requestFocus();
            return;
        }
        String resolvedUrl;
        try {
        	String url = urlField.getText().trim();
        	// A malformed or relative URL throws here. Any exception is reported as a missing URL.
        	URI.create(url).toURL();
        	resolvedUrl = CommonUtils.baseUrl(url);
        }catch(Exception e) {
        	showError(errorTitle, LocalizedManager.getInstance().getMessage("IW_URL_IS_REQUIRED"));
            urlField.requestFocus();
            return;
        }
        if (userIdField.getText().trim().isEmpty()) {
            showError(errorTitle, LocalizedManager.getInstance().getMessage("IW_USER_ID_IS_REQUIRED"));
            userIdField.requestFocus();
            return;
        }
        if (new String(passwordField.getPassword()).isEmpty()) {
            showError(errorTitle, LocalizedManager.getInstance().getMessage("IW_PASSWORD_IS_REQUIRED"));
            passwordField.requestFocus();
            return;
        }
        
        final String uid = userIdField.getText().trim();
        final String pwd = new String(passwordField.getPassword());
        
        nextButton.setEnabled(false);
        backButton.setEnabled(false);
        
        // The field is overwritten with the base URL, so later steps and finish use that form.
        urlField.setText(resolvedUrl);
        
        // The server check runs on a daemon thread so the dialog stays responsive and the thread
        // cannot keep the JVM alive. Results reach Swing through invokeLater.
        Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final StringBuffer errorBuffer = new StringBuffer();
				testConnection(resolvedUrl, uid, pwd,errorBuffer);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// listProfileNames can also write into errorBuffer, so a server that
						// passes validation can still stop here with an error.
						if(errorBuffer.length()==0){
							if(profileNames != null) {
								profileCombo.setModel(new DefaultComboBoxModel<String>(profileNames.toArray(new String[] {})));
							}
				            showPage(currentPage+1);
						}else{
							showError(errorTitle, errorBuffer.toString());
							// Still on page 0, so only Next is re-enabled for another try.
							backButton.setEnabled(false);
					        nextButton.setEnabled(true);
						}
					}
				});
			}
		});
		thread.setDaemon(true);
		thread.start();
    }
    
    private boolean validateRestoreSelection() {
        // --- Validation for Page 1 ---
        if (restoreRadio.isSelected() && profileCombo.getSelectedItem() == null) {
            showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), LocalizedManager.getInstance().getMessage("IW_PROMPT_PROFILE_TO_RESTORE"));
            profileCombo.requestFocus();
            return false; // Validation failed, do not proceed
        }
        return true; // Validation succeeded
    }
    
    private boolean validateRestoreTargets() {
		String errorTitle = LocalizedManager.getInstance().getMessage("LOG_ERROR");
        
        // --- Validation for Page 2 ---
		for (int i = 0; i < restoreTable.getRowCount(); i++) {
			String path = restoreTable.getLocalPath(i);
			BackupSelectionEntry holder = restoreItems.get(i);
			boolean isFolder = "D".equals(holder.getSelectionFilterOrEmpty());
			
			File f = new File(path);
			
			if(isFolder) {
				if(f.exists()){
					if (!f.isDirectory()) {
						showError(errorTitle, LocalizedManager.getInstance().getMessage("IW_PATH_IS_NOT_A_FOLDER") +": "+ path);
						return false;
		            }
				}else{
					if(!f.mkdirs()){
						showError(errorTitle,LocalizedManager.getInstance().getMessage("IW_CANNOT_CREATE_FOLDER")+": "+ path);
						return false;
					}
				}
			}else{ // Not a folder, a file
				if(!f.exists()){
					try {
						if(f.getParentFile() != null && !f.getParentFile().exists()){
							f.getParentFile().mkdirs();
						}
						if(!f.createNewFile()){
							showError(errorTitle, LocalizedManager.getInstance().getMessage("IW_CANNOT_CREATE_FILE") +": "+ path);
							return false;
						}
					} catch (Exception e) {
						showError(errorTitle, LocalizedManager.getInstance().getMessage("IW_CANNOT_CREATE_FILE") +": "+ path + ". Error: " + e.getMessage());
						return false;
					}
				}else{
					if(!f.isFile()){
						showError(errorTitle, LocalizedManager.getInstance().getMessage("IW_PATH_IS_NOT_A_FILE") +": "+ path);
						return false;
					}
				}
			}
			// Only checked paths are written back into the entry.
			holder.setIncludedFileName(restoreTable.getLocalPath(i));
		}
		
		// User settings are valid, set up the client profile for restore & close the wizard
		restoreProfile.setServerUrl(urlField.getText().trim());
        restoreProfile.setUserEmail(userIdField.getText().trim());
        restoreProfile.setPassword(new String(passwordField.getPassword()));
        restoreProfile.setProfileName((String)profileCombo.getSelectedItem());
		restoreProfile.save(false);
        // Prompt the main UI to create and activate this profile
        System.setProperty("prompt.user.to.restore.profile", "true");
		
		return true; // Validation successful
    }
    
    private boolean testConnection(String url, String uid, String pwd, StringBuffer errorBuffer) {
		SyncriServerClient.ValidationResult testResults = new SyncriServerClient().validateServer(url, uid, pwd);
		// A null result from validateServer means the server accepted the login. Profile names are
		// then fetched and sorted for the restore combo.
		if(testResults == null){
			profileNames = new SyncriServerClient().listProfileNames(url, uid, pwd, false, errorBuffer);
			
			if(profileNames != null){
				Collections.sort(profileNames);
			}
			
			return true;
			
		}else{
			errorBuffer.append(testResults.message);
			return false;
		}
	}
    
    private void loadRestoreProfile() {
		final String url = urlField.getText().trim();
		final String uid = userIdField.getText().trim();
		final String pwd = new String(passwordField.getPassword());
		final String profileName = (String) profileCombo.getSelectedItem();
		
		nextButton.setEnabled(false);
        backButton.setEnabled(false);
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String serverXML = SyncrifyClient.fetchProfileXml(url, uid, pwd, profileName, true);
					// A null or blank profile document counts as failure and shows the generic
					// error title as its message.
					if(serverXML == null || serverXML.trim().isEmpty()) {
						throw new Exception(LocalizedManager.getInstance().getMessage("LOG_ERROR"));
					}
					// restoreProfile is set on the worker thread before the restore pane is built
					// on the Swing thread.
					restoreProfile = new ClientProfile2(null);
					restoreProfile.loadFromXml(serverXML);
					List<BackupSelectionEntry> includedObjects = restoreProfile.getIncludedObjects();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Replace the current restore pane with the newly created one
							replacePage(createRestorePane(includedObjects));
							// Go to the next page to show on screen
							showPage(currentPage+1);
						}
					});
				} catch (Exception e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), e.getMessage());
							// On failure both buttons are re-enabled so the user can change the
							// choice or try again.
							backButton.setEnabled(true);
					        nextButton.setEnabled(true);
						}
					});
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
    
    /**
     * Replaces a panel in the card layout with a new one.
     *
     * @param newPanel The new panel to replace the old one with.
     */
    private void replacePage(JPanel newPanel) {
        // First, remove the old component from the UI
        cardPanel.remove(panels.get(2));

        // Update the list to keep track of the new component at the same index
        panels.set(2, newPanel);

        // Add the new component to the card layout manager's view, assigning it the same index number
        cardPanel.add(newPanel, "2");

        // Refresh the layout manager to apply these changes
        cardPanel.revalidate();
    }

    /**
     * Opens a file chooser dialog to browse for a local path for the selected row.
     */
    private void browseLocalPath() {
		int row = restoreTable.getSelectedRow();
		// Guards against no selection, where getSelectedRow returns -1.
		if(row < 0 || row >= restoreItems.size()){
			return;
		}

		BackupSelectionEntry holder = restoreItems.get(row);
		boolean isFolder = "D".equals(holder.getSelectionFilterOrEmpty());
		File oldFile = new File(holder.getIncludedFileName());

		JFileChooser fc = new JFileChooser();

		if(isFolder){
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if(oldFile.exists() && oldFile.isDirectory()){
				fc.setCurrentDirectory(oldFile);
			}
		}else{
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if(oldFile.exists()){
				// For a file, the chooser opens in its folder with the old file selected, but only
				// when it exists.
				fc.setCurrentDirectory(oldFile.getParentFile());
				fc.setSelectedFile(oldFile);
			}
		}

		int result = fc.showOpenDialog(this);
		if(result == JFileChooser.APPROVE_OPTION){
			File selected = fc.getSelectedFile();
			// Update both holder and UI
			holder.setIncludedFileName(selected.getAbsolutePath());
			restoreTable.setLocalPath(row, selected.getAbsolutePath());
		}
    }

    /**
     * Helper method to set the icon for a button.
     *
     * @param btn The button to set the icon for.
     * @param imagePath The path to the image resource.
     */
    private void setButtonIcon(AbstractButton btn, String imagePath) {
        try {
        	// A failure loading the image is logged and the button is left without an icon.
        	btn.setIcon(new ImageIcon (getClass().getClassLoader().getResource(imagePath)));
        } catch (Exception e) {
            LoggingFW.log(30000, this, "Error loading icon: " + imagePath);
        }
    }

    /**
     * Shows an error dialog with the specified title and message.
     *
     * @param title Title of the dialog.
     * @param message Error message to display.
     */
    private void showError(String title, String message) {
        JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }
}
