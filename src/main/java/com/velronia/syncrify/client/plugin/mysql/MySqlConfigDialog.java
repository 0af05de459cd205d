/*
 * Modal Swing dialog that edits a MySqlPluginParams. showDialog builds the form, copies the params
 * into the fields, blocks while the dialog is visible, and writes the fields back only if OK was
 * pressed. Controls are placed with absolute bounds, widened on non-Windows platforms. While the
 * user types, the OK button stays enabled only when the required fields are filled, and a temp
 * path that was loaded blank is derived from the database name. Test runs a connection check on a
 * background thread, using the server URL given at construction.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.ClientEnvironment;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import app.util.CommonUtils;
import app.util.OsDetector;

public class MySqlConfigDialog extends JDialog {
	/**
	 * Extra pixels added to widths outside Windows: 0 on Windows, otherwise 40. So the form's
	 * preferred width is 450 on Windows and 450+40*3 = 570 elsewhere.
	 */
	private static final int EXTRA_WIDTH = (OsDetector.isWindows() ? 0 : 40);
	private Border outerBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	private EmptyBorder paddingBorder = new EmptyBorder(5, 5, 5, 5);

	private JPanel formPanel;
	private JButton okButton;
	private JButton testButton;
	/**
	 * True when the params arrived with a blank file location; only then does updateFileLocation
	 * derive the path from the database name. Stays false until populateFields sets it.
	 */
	private boolean pathEmpty;
	private boolean confirmed = false; // Whether or not the OK button was clicked
	/**
	 * Server URL passed on to MySQLPlugin for both the driver check and the connection test.
	 */
	private String serverUrl;

	private JTextField friendlyNameField;
	private JTextField hostField;
	private JTextField portField;
	private JTextField loginField;
	private JPasswordField passwordField;
	private JTextField databaseField;
	private JTextField fileLocationField;
	private JCheckBox autoRestoreBox;
	private JCheckBox retainFilesBox;

	/**
	 * Creates the fields and sizes the dialog, but places no form controls; buildUi, called from
	 * showDialog, does that. The dialog is modal, so setVisible(true) blocks the caller until it
	 * is hidden.
	 */
	public MySqlConfigDialog(JFrame parent, String sUrl) {
		super(parent, true);

		formPanel = new JPanel();
		formPanel.setPreferredSize(new Dimension(450+EXTRA_WIDTH*3, 325));
		serverUrl = sUrl;
		
		getContentPane().add(formPanel);
		formPanel.setLayout(new BorderLayout());
		
		friendlyNameField = new JTextField();
		hostField = new JTextField();
		portField = new JTextField();
		loginField = new JTextField();
		passwordField = new JPasswordField();
		databaseField = new JTextField();
		fileLocationField = new JTextField();
		autoRestoreBox = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_AUTO_RESTORE"));
		retainFilesBox = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_RETAIN_WORKING_FILE"));

		setTitle ("MySQL plugin");
		// pack sizes the dialog from formPanel's preferred size, because the form panels are not
		// added yet at this point.
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Loads the icon as a class-path resource. Any failure, including a missing resource, is
	 * logged and the button is left without an icon.
	 */
	private void setButtonIcon (AbstractButton btn, String imageUrl) {
		try {
			btn.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imageUrl)));
		} catch (Exception e) {
			LoggingFW.log (30000, this, "Error loading " + imageUrl +" file");
		}
	}

	/**
	 * Builds the form: a null-layout main panel holding a titled connection section of label and
	 * field rows, and a button strip below it. Wires the listeners for the derived path, OK
	 * enabling and the three buttons, and leaves OK disabled until updateOkEnabled passes.
	 */
	private void buildUi () {
		// Set size of the controls
		JPanel mainPanel = new JPanel();
		JPanel buttonPanel = new JPanel();

		mainPanel.setSize (390+EXTRA_WIDTH*3, 265);
		buttonPanel.setSize (390+EXTRA_WIDTH*3, 70);

		mainPanel.setLayout(null);
		
		formPanel.add (mainPanel, BorderLayout.CENTER);
		formPanel.add (buttonPanel, BorderLayout.SOUTH);

		JPanel connectionPanel = createSectionPanel(2, LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS"));
		connectionPanel.setBounds(10, 10, 430+EXTRA_WIDTH*3, 260);
		// The null layout replaces the BoxLayout set by createSectionPanel, so the setBounds calls
		// below decide every position.
		connectionPanel.setLayout(null);
		mainPanel.add(connectionPanel);

		// Create all the labels etc, to be displayed as part of the dialog box
		JLabel lblFriendlyName = new JLabel (LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME") + ":");
		JLabel lblSQLServerHost = new JLabel (LocalizedManager.getInstance().getMessage("LBL_SQL_HOST") + ":");
		JLabel lblTCPIPPort = new JLabel (LocalizedManager.getInstance().getMessage("LBL_SQL_PORT") + ":");
		JLabel lblLogin = new JLabel (LocalizedManager.getInstance().getMessage("LBL_SQL_LOGIN") + ":");	
		JLabel lblPassword = new JLabel (LocalizedManager.getInstance().getMessage("LBL_SQL_PASSWORD") + ":");
		JLabel lblDatabase = new JLabel (LocalizedManager.getInstance().getMessage("LBL_SQL_DATABASE") + ":");
		JLabel lblFileLocation = new JLabel (LocalizedManager.getInstance().getMessage("LBL_TEMP_FILE_PATH") + ":");
		
		// Row n sits at y = 25*n. For example, the retain-files box in row 9 is at y=225 and ends
		// at 245, inside the 260-pixel-high section.
		final int Y_START = 0, Y_MARGIN = 25;
		
		lblFriendlyName.setBounds(10, Y_START + Y_MARGIN * 1, 140+EXTRA_WIDTH, 20);
		lblSQLServerHost.setBounds(10, Y_START + Y_MARGIN * 2, 140+EXTRA_WIDTH, 20);
		lblTCPIPPort.setBounds(10, Y_START + Y_MARGIN * 3, 140+EXTRA_WIDTH, 20);
		lblLogin.setBounds(10, Y_START + Y_MARGIN * 4, 140+EXTRA_WIDTH, 20);
		lblPassword.setBounds(10, Y_START + Y_MARGIN * 5, 140+EXTRA_WIDTH, 20);
		lblDatabase.setBounds(10, Y_START + Y_MARGIN * 6, 140+EXTRA_WIDTH, 20);
		lblFileLocation.setBounds(10, Y_START + Y_MARGIN * 7, 140+EXTRA_WIDTH, 20);
 
		friendlyNameField.setBounds(150+EXTRA_WIDTH, Y_START + Y_MARGIN * 1, 250+EXTRA_WIDTH, 20);
		hostField.setBounds(150+EXTRA_WIDTH, Y_START + Y_MARGIN * 2, 125+EXTRA_WIDTH, 20);
		portField.setBounds(150+EXTRA_WIDTH, Y_START + Y_MARGIN * 3, 50+EXTRA_WIDTH, 20);
		loginField.setBounds(150+EXTRA_WIDTH, Y_START + Y_MARGIN * 4, 75+EXTRA_WIDTH, 20);
		passwordField.setBounds(150+EXTRA_WIDTH, Y_START + Y_MARGIN * 5, 75+EXTRA_WIDTH, 20);
		databaseField.setBounds(150+EXTRA_WIDTH, Y_START + Y_MARGIN * 6, 125+EXTRA_WIDTH, 20);
		fileLocationField.setBounds(150+EXTRA_WIDTH, Y_START + Y_MARGIN * 7, 250+EXTRA_WIDTH, 20);
		autoRestoreBox.setBounds(150+EXTRA_WIDTH, Y_START + Y_MARGIN * 8, 250+EXTRA_WIDTH, 20);
		retainFilesBox.setBounds(150+EXTRA_WIDTH, Y_START + Y_MARGIN * 9, 250+EXTRA_WIDTH, 20);

		connectionPanel.add(lblFriendlyName);
		connectionPanel.add(lblSQLServerHost);
		connectionPanel.add(lblTCPIPPort);
		connectionPanel.add(lblLogin);
		connectionPanel.add(lblPassword);
		connectionPanel.add(lblDatabase);
		connectionPanel.add(lblFileLocation);

		connectionPanel.add(friendlyNameField);
		connectionPanel.add(hostField);
		connectionPanel.add(portField);
		connectionPanel.add(loginField);
		connectionPanel.add(passwordField);
		connectionPanel.add(databaseField);
		connectionPanel.add(fileLocationField);
		connectionPanel.add(autoRestoreBox);
		connectionPanel.add(retainFilesBox);

		// The host stays read-only unless the JVM property allow.mysql.host.modification is set to
		// anything other than "false".
		if (System.getProperty("allow.mysql.host.modification", "false").equals("false")) {
			hostField.setEditable(false);
		}
		
		// Any change to the database name may refresh the derived file location;
		// updateFileLocation itself decides whether to act.
		databaseField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent arg0) {
				updateFileLocation();
			}
			@Override
			public void insertUpdate(DocumentEvent arg0) {
				updateFileLocation();
			}
			@Override
			public void removeUpdate(DocumentEvent arg0) {
				updateFileLocation();
			}
		});

		BevelBorder bb = new BevelBorder(BevelBorder.RAISED);
		buttonPanel.setBorder(bb);

		okButton = new JButton (LocalizedManager.getInstance().getMessage("BTN_OK"));
		JButton cancelButton = new JButton (LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		testButton = new JButton (LocalizedManager.getInstance().getMessage("BTN_TEST"));
		okButton.setPreferredSize(new Dimension(120, 30));
		cancelButton.setPreferredSize(new Dimension(120, 30));
		testButton.setPreferredSize(new Dimension(120, 30));
		
		setButtonIcon(okButton,"images/save.gif");
		setButtonIcon(cancelButton,"images/cross.gif");
		setButtonIcon(testButton,"images/test.gif");
		buttonPanel.add(okButton);
		buttonPanel.add(testButton);
		buttonPanel.add(cancelButton);

		/******************************************************
		 * Now include the necessary action event listeners
		 ******************************************************/

		cancelButton.addActionListener (new ActionListener() {
			// Cancel only hides the dialog. confirmed stays false, so showDialog returns false and
			// leaves the params untouched.
			public void actionPerformed (ActionEvent evt) {
				setVisible(false);
			}
		});
		
		testButton.addActionListener (new ActionListener() {
			public void actionPerformed (ActionEvent evt) {
				testConnection();
			}
		});
		
		okButton.addActionListener (new ActionListener() {
			public void actionPerformed (ActionEvent evt) {
				// Set before hiding, because hiding releases the modal setVisible call in
				// showDialog, which then reads this flag.
				confirmed = true;
				setVisible(false);
			}
		});

		
		// Runs on key release, so the field text already includes the typed character when the
		// required fields are checked. In the database field this also runs after the document
		// listener has filled the file location.
		KeyListener updateEnabledListener = new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {}
			@Override
			public void keyReleased(KeyEvent e) {
				updateOkEnabled();
			}
			@Override
			public void keyPressed(KeyEvent e) {}
		};

		ActionListener aActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateOkEnabled();
			}
		};

		friendlyNameField.addKeyListener(updateEnabledListener);
		databaseField.addKeyListener(updateEnabledListener);
		fileLocationField.addKeyListener(updateEnabledListener);
		loginField.addKeyListener(updateEnabledListener);
		hostField.addKeyListener(updateEnabledListener);
		portField.addKeyListener(updateEnabledListener);
		
		autoRestoreBox.addActionListener(aActionListener);
		retainFilesBox.addActionListener(aActionListener);
		
		// Starts disabled; populateFields calls updateOkEnabled right after, to reflect the loaded
		// values.
		okButton.setEnabled(false);
	}

	/**
	 * Sets the file location to the absolute path of MySQL/<database name> under the config
	 * folder, creating that folder if it is missing. Does nothing when the loaded params had a
	 * path or the database name is blank. pathEmpty is not reset here, so the path keeps following
	 * the name on every later edit; typing "shop" points it at MySQL/shop.
	 */
	private void updateFileLocation () {
		if (pathEmpty == false)
			return;

		if (this.databaseField.getText().trim().length() == 0)
			return;

		File f = new File (ClientEnvironment.getInstance().getConfigFolderPath(), "MySQL/" + this.databaseField.getText());
		if (f.exists() == false) {
			f.mkdirs();
		}
		this.fileLocationField.setText(f.getAbsolutePath());
	}


	/**
	 * Creates and returns a JPanel that will be used as the parent of all the components or control on the screen
	 * which are specific to this tab.
	 * 
	 * @param style 1 for a bevelled border, 2 for a titled border
	 * @param title
	 * @return
	 */

	private JPanel createSectionPanel(int style, String title){
		JPanel sectionPanel = new JPanel();
		sectionPanel.setLayout(new BoxLayout(sectionPanel, BoxLayout.X_AXIS));
		sectionPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		sectionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Any style other than 1 or 2 leaves the panel without a border, and the title is used
		// only for style 2.
		if (style == 1){
			sectionPanel.setBorder (outerBorder);    
		}
		else if (style == 2){
			sectionPanel.setBorder (  new CompoundBorder(new TitledBorder (null, title, TitledBorder.LEFT, TitledBorder.TOP), paddingBorder));
		}
		return sectionPanel;
	}


	/**
	 * Builds the UI, loads p, then blocks in setVisible until OK, Cancel or closing the window
	 * hides the dialog. p is updated in place only on OK, and the return value tells the caller
	 * whether that happened.
	 */
	public boolean showDialog (MySqlPluginParams p) {
		buildUi();
		// Populating must follow buildUi, because the field listeners are registered there and
		// updateOkEnabled needs okButton to exist.
		populateFields (p);
		// Subsequent code is only to get executed when the dialog is closed.
		setVisible (true);

		if (confirmed) {
			collectParams (p);
		}

		return confirmed;
	}

	/**
	 * Copies p into the fields. The database name is set while pathEmpty still holds its previous
	 * value (false on first use), so its listener does not overwrite the loaded path. pathEmpty is
	 * computed only after the path is set.
	 */
	private void populateFields (MySqlPluginParams p) {
		// Connection parameters
		friendlyNameField.setText (p.getFriendlyName());
		hostField.setText         (p.getHostName());
		// getPort never returns less than 1, so the field shows at least the 3306 default.
		portField.setText         (p.getPort() + "");
		databaseField.setText     (p.getDatabaseName());
		loginField.setText        (p.getUserId());
		passwordField.setText     (p.getPassword());
		fileLocationField.setText (p.getFileLocation());
		autoRestoreBox.setSelected(p.isAutoRestore());
		retainFilesBox.setSelected(p.isRetainWorkFiles());
		pathEmpty = fileLocationField.getText().trim().length() == 0;
		updateOkEnabled();
	}
	
	/**
	 * Checks whether the connection details are correct
	 */
	protected void testConnection () {
		Runnable aRunnable = new Runnable () {
			@Override
			public void run() {
				runConnectionTest();
			}
		};
		// Sets the wait cursor and runs the test off the event thread so the dialog keeps
		// repainting. runConnectionTest clears the cursor on each of its exit paths.
		CommonUtils.setWaitCursor(this, true);
		new Thread(aRunnable).start();
	}

	/**
	 * Checks the driver, parses the port, and calls MySQLPlugin.testConnection with the field
	 * values. A null result means success; anything else is shown as the failure text. A
	 * non-numeric port such as "33o6" reports the NumberFormatException message and skips the
	 * test.
	 */
	private void runConnectionTest () {
		MySQLPlugin sp = new MySQLPlugin();
		sp.checkDriver(serverUrl);
		int port;
		try {
			port = Integer.parseInt(portField.getText());
		} catch (NumberFormatException e) {
			CommonUtils.setWaitCursor(this, false);
			CommonUtils.showMessage(this, LocalizedManager.getInstance().getMessage("LBL_FAILED") + " " + e.getMessage());
			return;
		}
		// The password char array is turned into a String for the plugin call.
		String error = sp.testConnection(serverUrl, hostField.getText(), port, databaseField.getText(), loginField.getText(), new String (passwordField.getPassword()));
		CommonUtils.setWaitCursor(this, false);
		
		if (error == null)
			CommonUtils.showMessage(this, LocalizedManager.getInstance().getMessage("LBL_EMAIL_SUCCESS"));
		else
			CommonUtils.showMessage(this, LocalizedManager.getInstance().getMessage("LBL_FAILED") + " " + error);
	}

	/**
	 * The OK button is only enabled when the required fields are filled in.
	 */
	private void updateOkEnabled () {
		// Password is the only text field not required, so an empty password still allows OK.
		okButton.setEnabled (friendlyNameField.getText().trim().length() > 0 && 
				databaseField.getText().trim().length() > 0 &&
				fileLocationField.getText().trim().length() > 0 &&
				loginField.getText().trim().length() > 0 &&
				hostField.getText().trim().length() > 0 &&
				portField.getText().trim().length() > 0);
	}
	
	private void collectParams (MySqlPluginParams p) {
		// When isInt rejects the port text, 3306 is stored instead.
		if (CommonUtils.isInt(this.portField.getText())) {
			p.setPort(Integer.parseInt(this.portField.getText()));
		} else {
			p.setPort(3306);
		}
		p.setFriendlyName (friendlyNameField.getText());
		p.setDatabaseName (databaseField.getText());
		p.setHostName (hostField.getText());
		p.setPassword (new String (passwordField.getPassword()));
		p.setUserId (loginField.getText());
		p.setFileLocation (fileLocationField.getText());
		p.setAutoRestore (autoRestoreBox.isSelected());
		p.setRetainWorkFiles(retainFilesBox.isSelected());
	}
}
