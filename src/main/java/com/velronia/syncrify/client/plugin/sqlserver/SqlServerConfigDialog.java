/*
 * Modal Swing dialog that edits an SqlServerPluginConfig in place. editParams builds the
 * absolute-positioned form, copies the config into the fields, then shows the dialog, which blocks
 * until it is hidden, and writes the fields back only when OK set the confirmed flag. Key
 * listeners re-evaluate whether OK is enabled, and a document listener on the database field fills
 * the backup file path when the loaded path was blank. The Test button runs a connection check on
 * a separate thread with a wait cursor shown while it runs.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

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

import app.util.OsDetector;
import app.util.CommonUtils;

public class SqlServerConfigDialog extends JDialog {
	/**
	 * Extra width added to labels, fields and panels on non-Linux systems; for example the content
	 * panel is 450 wide on Linux and 450 + 3 * 40 = 570 elsewhere.
	 */
	private static final int sizeOffset = 		(OsDetector.isLinux() ? 0 : 40); 
	
	/**
	 * Shared border that createBorderedPanel applies to type 1 panels.
	 */
	private Border outerBorder = 				new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));;
	private EmptyBorder panelPadding = 			new EmptyBorder(5, 5, 5, 5);
	private JPanel contentPanel =				new JPanel(); 
	private JButton okButton;
	private JButton testButton;

	/**
	 * True when the loaded backup path was blank; set in populateFields and read by
	 * updateBackupPath to decide whether to overwrite the path.
	 */
	private boolean autoFillBackup;
	/**
	 * Set to true only by the OK button; editParams reads it after the modal dialog returns.
	 */
	private boolean confirmed = 				false;
	
	/**
	 * Server URL handed to SqlServerPlugin for both driver verification and the connection test.
	 */
	private String serverUrl;
	
	private JTextField friendlyNameField = 		new JTextField(); 
	private JTextField hostField = 				new JTextField(); 
	private JTextField portField = 				new JTextField();  
	private JTextField loginField = 			new JTextField();
	private JPasswordField passwordField = 		new JPasswordField(); 
	private JTextField databaseField = 			new JTextField();
	private JTextField instanceField =	 		new JTextField();
	private JTextField tempFilePathField = 		new JTextField();  
	private JCheckBox autoRestoreCheck = 		new JCheckBox(LocalizedManager.getInstance().getMessage("LBL_AUTO_RESTORE"));
	private JCheckBox retainFileCheck = 		new JCheckBox(LocalizedManager.getInstance().getMessage("LBL_RETAIN_WORKING_FILE"));

	/**
	 * Create the dialog.
	 */
	public SqlServerConfigDialog(JFrame parent, String syncrifyServerUrl) {		
		// Modal, so the setVisible(true) call in editParams blocks until a button hides the
		// dialog.
		super(parent, true);
		this.serverUrl = syncrifyServerUrl;
		
		getContentPane().add(contentPanel);
		// pack() sizes the dialog from this preferred size, giving 450x345 on Linux and 570x345
		// elsewhere.
		contentPanel.setPreferredSize( new Dimension( 450 + (3 * sizeOffset), 345));
		contentPanel.setLayout(new BorderLayout());

		setTitle("Microsoft SQL Server plugin");
		pack();
		setLocationRelativeTo(parent);
	}	
	
	/**
	 * Loads the icon from the classpath; any failure, such as a missing resource, is caught and
	 * logged, and the button keeps no icon.
	 */
	private void setButtonIcon(AbstractButton item, String imagePath) {
		try {
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch (Throwable ex ) {
			LoggingFW.log(30000, this, "Error loading " + imagePath + " file");
		}		
	}
	
	/**
	 * Builds the whole form inside contentPanel and attaches every listener; editParams calls it
	 * before each display.
	 */
	private void  buildLayout() {
		final int Y_START =						0;
		final int Y_MARGIN =					25;

		JPanel centerPanel= new JPanel();
		JPanel buttonPanel= new JPanel();
		
		centerPanel.setSize(390 + 3 * sizeOffset, 285);
		buttonPanel.setSize(390 + 3 * sizeOffset, 70);
		// With a null layout the children are placed only by the setBounds calls below.
		centerPanel.setLayout( null );
		
		contentPanel.add(centerPanel , BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		JPanel holderPanel = 					createBorderedPanel(2, LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS"));
		holderPanel.setBounds(10, 10, 430 + 3 * sizeOffset, 280);
		holderPanel.setLayout( null );
		centerPanel.add( holderPanel );
		
		JLabel lblFriendlyName = 				new JLabel(LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME") + ":");
		JLabel lblSQLServerHost = 				new JLabel(LocalizedManager.getInstance().getMessage("LBL_SQL_HOST") + ":");
		JLabel lblTCPIPPort = 					new JLabel(LocalizedManager.getInstance().getMessage("LBL_SQL_PORT") + ":");		
		JLabel lblLogin = 						new JLabel(LocalizedManager.getInstance().getMessage("LBL_SQL_LOGIN") + ":");
		JLabel lblPassword = 					new JLabel(LocalizedManager.getInstance().getMessage("LBL_SQL_PASSWORD") + ":");
		JLabel lblDatabase = 					new JLabel(LocalizedManager.getInstance().getMessage("LBL_SQL_DATABASE") + ":");
		JLabel lblInstanceName = 				new JLabel(LocalizedManager.getInstance().getMessage("LBL_SQL_INSTANCE_NAME") + ":");
		JLabel lblFileLocation = 				new JLabel(LocalizedManager.getInstance().getMessage("LBL_TEMP_FILE_PATH") + ":");

		// Rows are 25 pixels apart: row 1 (friendly name) sits at y = 25 and row 8 (file path) at
		// y = 200, leaving rows 9 and 10 at 225 and 250 for the two checkboxes.
		lblFriendlyName.setBounds( 				10, 	Y_START + (Y_MARGIN * 1),  140 + sizeOffset, 20 );
		lblSQLServerHost.setBounds( 			10, 	Y_START + (Y_MARGIN * 2),  140 + sizeOffset, 20 );
		lblTCPIPPort.setBounds( 				10, 	Y_START + (Y_MARGIN * 3),  140 + sizeOffset, 20 );
		lblLogin.setBounds( 					10, 	Y_START + (Y_MARGIN * 4),  140 + sizeOffset, 20 );
		lblPassword.setBounds( 					10, 	Y_START + (Y_MARGIN * 5),  140 + sizeOffset, 20 );
		lblDatabase.setBounds( 					10, 	Y_START + (Y_MARGIN * 6),  140 + sizeOffset, 20 );
		lblInstanceName.setBounds( 				10, 	Y_START + (Y_MARGIN * 7),  140 + sizeOffset, 20 );
		lblFileLocation.setBounds( 				10, 	Y_START + (Y_MARGIN * 8),  140 + sizeOffset, 20 );
				
		// Fields start right of the labels: labels span 10 to 150 + sizeOffset, so on non-Linux
		// systems fields begin at x = 190.
		friendlyNameField.setBounds( 			150 + sizeOffset, 	Y_START + (Y_MARGIN * 1),  250 + sizeOffset, 20 );
		hostField.setBounds( 					150 + sizeOffset, 	Y_START + (Y_MARGIN * 2),  125 + sizeOffset, 20 );  
		portField.setBounds( 					150 + sizeOffset, 	Y_START + (Y_MARGIN * 3),   50 + sizeOffset, 20 );  
		loginField.setBounds( 					150 + sizeOffset, 	Y_START + (Y_MARGIN * 4),   75 + sizeOffset, 20 );  
		passwordField.setBounds( 				150 + sizeOffset, 	Y_START + (Y_MARGIN * 5),   75 + sizeOffset, 20 );  
		databaseField.setBounds( 				150	+ sizeOffset, 	Y_START + (Y_MARGIN * 6),  125 + sizeOffset, 20 );  
		instanceField.setBounds( 				150	+ sizeOffset, 	Y_START + (Y_MARGIN * 7),  125 + sizeOffset, 20 );  
		tempFilePathField.setBounds( 			150 + sizeOffset, 	Y_START + (Y_MARGIN * 8),  250 + sizeOffset, 20 );

		autoRestoreCheck.setBounds( 			150 + sizeOffset, 	Y_START + (Y_MARGIN * 9),  250 + sizeOffset, 20 );
		retainFileCheck.setBounds( 				150 + sizeOffset, 	Y_START + (Y_MARGIN * 10),  250 + sizeOffset, 20 );

		holderPanel.add(lblFriendlyName);
		holderPanel.add(lblSQLServerHost);
		holderPanel.add(lblTCPIPPort);		
		holderPanel.add(lblLogin);
		holderPanel.add(lblPassword);
		holderPanel.add(lblDatabase);
		holderPanel.add(lblInstanceName);
		holderPanel.add(lblFileLocation);
		
		holderPanel.add(friendlyNameField);
		holderPanel.add(hostField);		
		holderPanel.add(portField);
		holderPanel.add(loginField);
		holderPanel.add(passwordField);
		holderPanel.add(databaseField);
		holderPanel.add(instanceField);
		holderPanel.add(tempFilePathField);

		holderPanel.add(autoRestoreCheck);
		holderPanel.add(retainFileCheck);

		// The host stays read-only unless the system property is set to something other than the
		// exact string "false"; the default "false" keeps it locked, while a value such as "true"
		// or even "FALSE" leaves it editable.
		if ( System.getProperty("allow.sqlserver.host.modification", "false").equals("false")){
			hostField.setEditable(false);
		}				
		
		// Fires on every text change, including the setText in populateFields; there the database
		// text is set before autoFillBackup is recomputed, so that call fills the path only if the
		// flag was already true.
		databaseField.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void changedUpdate(DocumentEvent arg0) {
				updateBackupPath() ;
			}
			@Override
			public void insertUpdate(DocumentEvent arg0) {
				updateBackupPath() ;				
			}
			@Override
			public void removeUpdate(DocumentEvent arg0) {
				updateBackupPath() ;				
			}
		});
		
		BevelBorder aBorder = new BevelBorder(BevelBorder.RAISED);
		buttonPanel.setBorder( aBorder);
				
		okButton = 				new JButton(LocalizedManager.getInstance().getMessage("BTN_OK"));
		JButton btnCancel = 	new JButton(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		testButton = 			new JButton(LocalizedManager.getInstance().getMessage("BTN_TEST"));
		
		okButton.setPreferredSize( new Dimension(120, 30));
		btnCancel.setPreferredSize( new Dimension(120, 30) );		
		testButton.setPreferredSize( new Dimension(120, 30) );
		
		setButtonIcon(okButton, "images/save.gif");
		setButtonIcon(btnCancel, "images/cross.gif");
		setButtonIcon(testButton, "images/test.gif");
		
		buttonPanel.add( okButton );
		buttonPanel.add( testButton );
		buttonPanel.add( btnCancel );

		// Hides without setting confirmed, so editParams returns false and leaves the config
		// unchanged.
		btnCancel.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				setVisible(false);
			}		
		});
		
		testButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				testConnection() ;			
			}		
		});

		// confirmed must be set before hiding, because hiding is what lets editParams continue and
		// read it.
		okButton.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				confirmed = true;
				setVisible( false );
			}		
		});
		// Re-checks the OK button after each key release in the six required fields; password and
		// instance fields are not watched.
		KeyListener aKeyListener = new KeyListener(){
			@Override
			public void keyPressed(KeyEvent arg0) {
			}
			@Override
			public void keyReleased(KeyEvent arg0) {
				updateOkButtonState() ;		
			}
			@Override
			public void keyTyped(KeyEvent arg0) {
			}			
		};
		friendlyNameField.addKeyListener( aKeyListener );
		databaseField.addKeyListener( aKeyListener );
		tempFilePathField.addKeyListener( aKeyListener );
		loginField.addKeyListener( aKeyListener );
		hostField.addKeyListener( aKeyListener );
		portField.addKeyListener( aKeyListener );
		
		// default to disabled button. 
		okButton.setEnabled( false ); 
	}	
	
	// Fills the backup file path from the database name while the path was initially empty
	private void updateBackupPath() {
		
		// Only fill the path when it started out blank, so a path the user loaded is never
		// overwritten.
		if (!autoFillBackup) return; 
		
		// A blank or whitespace-only database name leaves the current path as it is.
		if ( databaseField.getText().trim().length() == 0) return; 
		
		// Backups go into a MSSQLServer folder under the client config folder, created on demand.
		File parent = new File( ClientEnvironment.getInstance().getConfigFolderPath(), "MSSQLServer");
		if (!parent.exists()) parent.mkdirs();
		
		// Uses the untrimmed database text, e.g. "Sales" gives <config
		// folder>/MSSQLServer/Sales.bak as an absolute path.
		File f = new File(parent, databaseField.getText() + ".bak");
		tempFilePathField.setText(f.getAbsolutePath());
	}


	/**
	 * Returns a horizontal BoxLayout panel; type 1 gets the shared bevel border, type 2 a
	 * left-aligned titled border with 5-pixel padding, and any other type no border.
	 */
	private JPanel createBorderedPanel(int type, String title) {
		JPanel panel = new JPanel();					
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentY(Component.TOP_ALIGNMENT) ;
		panel.setAlignmentX(Component.LEFT_ALIGNMENT) ;
		
		if(type == 1 ) {						
			panel.setBorder(outerBorder);
		}
		else if (type == 2 ) {
			panel.setBorder(new CompoundBorder(new TitledBorder( null, title, TitledBorder.LEFT, TitledBorder.TOP), panelPadding));
		}
		return panel;
	}

	/**
	 * Returns true and updates params only when the user pressed OK; Cancel leaves params
	 * untouched.
	 */
	public boolean editParams(SqlServerPluginConfig params ) {
		buildLayout();
		populateFields( params ) ;
		setVisible(true);
		if(confirmed) {
			saveToParams( params );
		}
		return confirmed;
	}
		
	/**
	 * Copies every config value into its widget; the port is shown through string concatenation,
	 * e.g. 1433 becomes "1433".
	 */
	private void populateFields( SqlServerPluginConfig params )
	{
		friendlyNameField.setText( params.getFriendlyName() );
		hostField.setText( params.getHostName() );
		portField.setText( "" + params.getPort() );
		databaseField.setText( params.getDatabaseName() );
		loginField.setText( params.getUserId() );
		passwordField.setText( params.getPassword() );
		tempFilePathField.setText( params.getFileLocation() );
		instanceField.setText( params.getInstanceName() );
		autoRestoreCheck.setSelected( params.isAutoRestore() );
		retainFileCheck.setSelected( params.isRetainWorkFiles());
		// Computed after the path field is filled, so it reflects the loaded value.
		autoFillBackup = tempFilePathField.getText().trim().length() == 0; 
		updateOkButtonState() ;
	}
		
	/**
	 * Sets the wait cursor, then runs the test on a new thread so the dialog stays responsive;
	 * runConnectionTest clears the cursor on each of its exit paths.
	 */
	protected void testConnection()
	{
		Runnable run = new Runnable() {			
			@Override
			public void run() {
				runConnectionTest() ;				
			}			
		};
		CommonUtils.setWaitCursor( SqlServerConfigDialog.this, true ) ;
		new Thread( run ).start(  ); 
	}

	private void runConnectionTest()
	{
		// Runs on the background thread, reading the field values from there.
		SqlServerPlugin spi = new SqlServerPlugin();
		spi.verifyJdbcDriver( serverUrl );
		
		int port;
		try {
			// The port text is parsed untrimmed, so input such as "14x3" or " 1433" fails here,
			// shows the failure label with the exception message, and skips the test.
			port = Integer.parseInt( portField.getText() );
		} catch (NumberFormatException ex) {
			CommonUtils.setWaitCursor( SqlServerConfigDialog.this, false ) ;
			CommonUtils.showMessage( SqlServerConfigDialog.this, LocalizedManager.getInstance().getMessage("LBL_FAILED") + " " + ex.getMessage());
			return;
		}
		String answer = spi.testConnection( 
				serverUrl,
				hostField.getText(),
				port,
				databaseField.getText(),
				instanceField.getText(),
				loginField.getText(),
				new String( passwordField.getPassword() ) );
		
		CommonUtils.setWaitCursor( SqlServerConfigDialog.this, false ) ;
		// A null answer means success; any other string is an error text shown after the failure
		// label.
		if ( answer == null ) {
			CommonUtils.showMessage( SqlServerConfigDialog.this, LocalizedManager.getInstance().getMessage("LBL_EMAIL_SUCCESS" ));
		} else {
			CommonUtils.showMessage( SqlServerConfigDialog.this, LocalizedManager.getInstance().getMessage("LBL_FAILED") + " " + answer);
		}
	}

	
	/**
	 * Enables OK only when all six required fields contain non-whitespace text; password and
	 * instance may be empty.
	 */
	private void updateOkButtonState() {
		okButton.setEnabled(friendlyNameField.getText().trim().length() > 0 &&
				databaseField.getText().trim().length() > 0 && 
				tempFilePathField.getText().trim().length() > 0 && 
				loginField.getText().trim().length() > 0 &&  
				hostField.getText().trim().length() > 0 &&  
				portField.getText().trim().length() > 0);	
	}
	
	// From the dialog fields, read values and save then in the configuration  
	private void saveToParams(SqlServerPluginConfig params)
	{
		// When CommonUtils.isInt rejects the port text, the saved port falls back to 1433.
		if ( CommonUtils.isInt( portField.getText() ) ) {
			params.setPort( Integer.parseInt( portField.getText() ) );
		} else {
			params.setPort( 1433 );
		}
		params.setFriendlyName( friendlyNameField.getText() );
		params.setDatabaseName( databaseField.getText() );
		params.setHostName( hostField.getText() );
		// The password's character array is turned into a String for storage in the config.
		params.setPassword( new String( passwordField.getPassword() ) );
		params.setUserId( loginField.getText() );
		params.setFileLocation( tempFilePathField.getText() );
		params.setInstanceName( instanceField.getText() );
		params.setAutoRestore( autoRestoreCheck.isSelected() ) ;
		params.setRetainWorkFiles( retainFileCheck.isSelected() ) ;
	}	
}
