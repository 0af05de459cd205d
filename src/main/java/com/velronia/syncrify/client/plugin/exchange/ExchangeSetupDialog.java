/*
 * Collects the three Exchange setup values (shared folder name, shared folder path and install
 * directory) in a modal Swing dialog, prepares the export scripts, and writes the results back to
 * the caller's parameter objects. showDialog builds the layout, loads the fields and then blocks
 * in setVisible(true) until the dialog is hidden. The OK button starts saveAndClose, which runs
 * validateFields on a new thread. That check confirms the paths exist and calls downloadScripts to
 * fetch a zip and extract it into the script directory. Only after a successful check are
 * confirmed set and the dialog hidden, so showDialog then fills the PrePostParams and stores the
 * field values. The textEdited flag is set by typing or browsing and becomes the dirty flag that
 * forces a fresh download.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.logging.LoggingFW;
import app.net2.HttpClient;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.MainFrame;
import com.velronia.syncrify.client.plugin.prepost.PrePostParams;
import com.velronia.syncrify.util.ClientBranding;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import app.util.CommonUtils;
import app.util.OsDetector;
import app.util.TempFiles;
import app.util.ZipArchiver;
import app.util.HostInfo;

public class ExchangeSetupDialog extends JDialog {
	
	/**
	 * Widens the label and field columns off Windows: the content width is 450 there and
	 * 450+3*40=570 elsewhere.
	 */
	private static final int LAYOUT_OFFSET = OsDetector.isWindows() ? 0 : 40;
	
	private Border panelBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	private EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
	
	private JPanel contentPanel = new JPanel();
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Set only by the background validation task once every check passes; showDialog reads it
	 * after the modal setVisible(true) returns.
	 */
	private boolean confirmed = false;

	private JTextField sharedNameField = new JTextField();
	private JTextField sharedPathField = new JTextField();
	private JTextField installDirField = new JTextField();
	
	/**
	 * Reset in showDialog after the fields are loaded, so only the user's typing or folder picks
	 * in this showing count as edits.
	 */
	private boolean textEdited = false;

	/**
	 * Creates a modal dialog centered on the given frame
	 * @param frame
	 */
	public ExchangeSetupDialog( JFrame frame ) {

		// Passing true makes the dialog modal, which is why setVisible(true) in showDialog waits
		// until the dialog is hidden.
		super(frame, true);
		
		getContentPane().add(contentPanel );
		// The preferred size is set before pack() so the window takes this size even though the
		// components are only added later, in buildLayout.
		contentPanel.setPreferredSize(new Dimension(450+3*LAYOUT_OFFSET, 195));
		contentPanel.setLayout( new BorderLayout() );
		pack();
		setLocationRelativeTo(frame);
		
	}

	private void loadIcon(AbstractButton item, String imagePath){
		try {
			// If the resource is missing or the icon cannot be built, the Throwable catch logs the
			// path and the button keeps no icon.
			item.setIcon(new ImageIcon( getClass().getClassLoader().getResource(imagePath)));
		} catch (Throwable e) {
			LoggingFW.log(30000, this, "Error loading " + imagePath + " file" );
		}
	}
	
	/**
	 * Populates the script parameters given the exchange parameters
	 * 
	 * @param scriptParams
	 * @param exchangeParams
	 */
	public static void fillScriptParams( PrePostParams scriptParams, ExchangePluginParams exchangeParams ) { 
		// This is the same script file name that downloadScripts checks for and extracts, so the
		// pre-script is only set up after a download or an existing copy.
		File scriptPath = new File(exchangeParams.resolveScriptDir() + CommonUtils.fileSeparator + "CreateExchangeExport.cmd" );
		File logPath = new File( ClientEnvironment.getInstance().getConfigFolderPath(), "logs" + CommonUtils.fileSeparator + "MSExchange.log" );
		// If the script is absent, scriptParams is left untouched and the problem is only logged,
		// so showDialog still returns true.
		if ( scriptPath.exists() ) {
			scriptParams.setDirection(0);
			scriptParams.setEnabled(true);
			scriptParams.setFriendlyName("MS Exchange");
			scriptParams.setOutputPath(logPath.getAbsolutePath() );
			scriptParams.setPreScript(true);
			scriptParams.setScriptPath(scriptPath.getAbsolutePath() );
		} else {
			LoggingFW.log(40000, "ExchangePluginDlg", "Unable to save script parameters. " + scriptPath.getAbsolutePath() + " not found." );
		}
	}
	
	protected void browseScriptPath() {
		CommonUtils.setWaitCursorLater(this, true);
		// A null result (no folder chosen) leaves both the field and textEdited unchanged.
		File selectedFile = CommonUtils.showFileChooser(this, "", "", true, 2);
		if(selectedFile != null) {
			sharedPathField.setText(selectedFile.getAbsolutePath());
			textEdited = true;
		}
		CommonUtils.setWaitCursor(this, false);
	}

	private void browseInstallDir(){
		CommonUtils.setWaitCursorLater(this, true);
		File selectedFile = CommonUtils.showFileChooser(this, "", "", true, 2);
		if(selectedFile != null) {
			installDirField.setText(selectedFile.getAbsolutePath());
			textEdited = true;
		}
		CommonUtils.setWaitCursor(this, false);
	}
	
	private void buildLayout() {
		JPanel centerPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		
		centerPanel.setSize(390+3*LAYOUT_OFFSET, 135);
		buttonPanel.setSize(390+3*LAYOUT_OFFSET, 70);
		
		// With a null layout, holderPanel below is placed only by its setBounds call.
		centerPanel.setLayout(null);
		contentPanel.add(centerPanel,BorderLayout.CENTER);
		contentPanel.add(buttonPanel,BorderLayout.SOUTH);
		
		// Center panel containes details
		JPanel holderPanel = createBorderedPanel(2, LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS"));
		holderPanel.setBounds(10, 10, (430 + 3*LAYOUT_OFFSET), 130);
		holderPanel.setLayout(null);
		centerPanel.add(holderPanel);

		JLabel lblSharedFolderName = new JLabel(LocalizedManager.getInstance().getMessage("LBL_EXCHANGE_SFN") + ":");
		JLabel lblScriptPath = new JLabel(LocalizedManager.getInstance().getMessage("LBL_EXCHANGE_SFP") + ":");
		JLabel lblExchangeInstallDir = new JLabel(LocalizedManager.getInstance().getMessage("LBL_EXCHANGE_INST_DIR") + ":");
		
		JButton btnBrowse = new JButton("");
		loadIcon(btnBrowse, "images/browseFiles.gif");
		
		JButton btnBrowse2 = new JButton("");
		loadIcon(btnBrowse2, "images/browseFiles.gif");
		
		JLabel lblWhatIsThis = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage("LBL_WHAT_IS_THIS") + "</b></u></html>");
		
		lblWhatIsThis.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatIsThis.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent arg0) {
				MainFrame.getInstance().openUrl(ClientBranding.getInstance().getLinksUrl()+"SyncrifyExchangePlugin.htm");
			}
		});
		lblWhatIsThis.setForeground( Color.blue);
		lblWhatIsThis.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));
			
		// Rows sit at y = 25, 50 and 75 inside the holder, each 20 pixels high.
		int Y_START = 0;
		int Y_MARGIN = 25;
		
		lblSharedFolderName.setBounds(10, Y_START + (Y_MARGIN * 1), 140+LAYOUT_OFFSET, 20);
		lblScriptPath.setBounds(10, Y_START + (Y_MARGIN * 2), 140+LAYOUT_OFFSET, 20);
		lblExchangeInstallDir.setBounds(10, Y_START + (Y_MARGIN * 3), 140+LAYOUT_OFFSET, 20);
		
		// The field column starts where the label column ends: labels span x 10 to 150+offset, so
		// off Windows a label ends at 190 and the field begins at 190.
		sharedNameField.setBounds(150+LAYOUT_OFFSET, Y_START + (Y_MARGIN * 1), 125+LAYOUT_OFFSET, 20);
		lblWhatIsThis.setBounds(300+LAYOUT_OFFSET, Y_START + (Y_MARGIN * 1), 125+LAYOUT_OFFSET, 20);

		sharedPathField.setBounds(150+LAYOUT_OFFSET, Y_START + (Y_MARGIN * 2), 240+LAYOUT_OFFSET, 20);
		// The shared path field ends at 150+offset+240+offset = 390+2*offset, so the button sits
		// right after it; the y of -3 and height of 25 center it against the 20-pixel field.
		btnBrowse.setBounds(390+LAYOUT_OFFSET+LAYOUT_OFFSET, Y_START + (Y_MARGIN * 2) - 3, 25, 25);
		
		installDirField.setBounds(150+LAYOUT_OFFSET, Y_START + (Y_MARGIN * 3), 240+LAYOUT_OFFSET, 20);
		btnBrowse2.setBounds(390+LAYOUT_OFFSET+LAYOUT_OFFSET, Y_START + (Y_MARGIN * 3) - 3, 25, 25);
		
		// One listener is shared by all three fields, so a keystroke in any of them marks the
		// input as edited.
		KeyAdapter adapter = new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent arg0) {
				textEdited = true;
			}
		};
		
		sharedNameField.addKeyListener(adapter);
		sharedPathField.addKeyListener(adapter);
		installDirField.addKeyListener(adapter);
		
		btnBrowse.setToolTipText(LocalizedManager.getInstance().getMessage("BTN_BROWSE"));
		btnBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				browseScriptPath();
			}
		});
		
		btnBrowse2.setToolTipText(LocalizedManager.getInstance().getMessage("BTN_BROWSE"));
		btnBrowse2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				browseInstallDir();
			}
		});
		
		holderPanel.add(lblSharedFolderName);
		holderPanel.add(lblScriptPath);
		holderPanel.add(btnBrowse);
		holderPanel.add(btnBrowse2);
		holderPanel.add(lblExchangeInstallDir);
		
		holderPanel.add(sharedNameField);
		holderPanel.add(sharedPathField);
		holderPanel.add(installDirField);
		holderPanel.add(lblWhatIsThis);
		 
		// Bottom panel constains Ok / Cancel button
		BevelBorder bottomBorder = new BevelBorder( BevelBorder.RAISED);
		buttonPanel.setBorder(bottomBorder);
				
		okButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_OK"));
		cancelButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		
		okButton.setPreferredSize(new Dimension(120, 30));
		cancelButton.setPreferredSize(new Dimension(120, 30));
		
		loadIcon(okButton, "images/save.gif");
		loadIcon(cancelButton, "images/cross.gif");

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);		

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Cancel only hides the dialog; confirmed stays false, so showDialog returns false
				// and writes nothing back.
				ExchangeSetupDialog.this.setVisible(false);
			}
		});

		okButton.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				saveAndClose();
			}
		});

	}

	/**
	 * Type 1 reuses the shared panelBorder, type 2 builds a titled border with the given title,
	 * and any other value leaves the panel with no border.
	 */
	private JPanel createBorderedPanel( int borderType, String borderTitle ) {
		JPanel p = new JPanel();
		p.setLayout( new BoxLayout(p, BoxLayout.X_AXIS));
		p.setAlignmentY(JComponent.TOP_ALIGNMENT);
		p.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		if (borderType == 1 ) {
			p.setBorder( panelBorder );
		} else if ( borderType == 2 ) {
			p.setBorder( new CompoundBorder(new TitledBorder(null, borderTitle, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder) );
		}
		return p;
	}

	/**
	 * Returns whether the user confirmed; the write-back happens only after the modal dialog
	 * closes on a successful OK.
	 */
	public boolean showDialog( ExchangePluginParams exchangeParams, PrePostParams scriptParams ) {
		setTitle(LocalizedManager.getInstance().getMessage("PPM_EXCHANGE"));
		buildLayout();
		loadParams(exchangeParams);
		// Clearing the flag here means a showing where the user changed nothing passes
		// dirty=false, so existing scripts are reused.
		textEdited = false;
		setVisible(true);
		if ( confirmed ) {
			// fillScriptParams takes only the script directory from exchangeParams, so calling it
			// before storeParams does not depend on the new field values.
			fillScriptParams(scriptParams, exchangeParams );
			storeParams(exchangeParams);
		}
		return confirmed;
	}
	
	/**
	 * Downloads the scripts from the server
	 * 
	 * @param sharedFolderName Name of shared folder provided by the user
	 * @param sharedFolderPath Shared folder path on the file system
	 * @param exchangeInstallDir Where Exchange server is installed
	 * @param scriptPath Where the scripts to be stored
	 * @param dirty Boolean flag to force re-download of the scripts
	 * @return boolean Returns true if the scripts were downlaoded successfully.
	 */
	public static boolean downloadScripts( String sharedFolderName, String sharedFolderPath, String exchangeInstallDir, String scriptPath, boolean dirty ) {
		
		// With dirty false and the export script already present, the network step is skipped and
		// the method returns true.
		File exportScriptFile = new File(scriptPath, "CreateExchangeExport.cmd");
		if(!dirty && exportScriptFile.exists())
			return true; // Assume existing scripts are same ones as on the server
		
		HttpClient poster = new HttpClient();
		String serverUrl = "https://www.vendor.example/WebApp/ExchangeScript.jsp" ;
		
		try {
			// The downloaded zip is written to this temp file and then extracted into scriptPath.
			File outputFile = TempFiles.getInstance().createTempFile("exScript", true );
			Map<String, String> parameters = new HashMap<String,String>();
			
			// This is the same host name that validateFields uses to build the UNC path of the
			// shared folder.
			String macHostName = HostInfo.getHostName2();
			parameters.put("SERVER_HOST", macHostName );
			parameters.put("SHARED_FOLDER", sharedFolderName);
			parameters.put("TEMP_FOLDER_4_PST", sharedFolderPath);
			parameters.put("EXCHANGE_INSTALL_DIR", exchangeInstallDir);
			parameters.put("SCRIPT_DIR", scriptPath );
			
			// Extraction runs only if the download reports success and the output file exists;
			// otherwise control falls to the failure log below.
			if ( poster.downloadFileWithParams(outputFile, serverUrl, parameters, 5000)) {
				if ( outputFile.exists() ) {
					List<String> extractedFileNames = new ArrayList<String>();
					// A trailing separator is added to the target directory, and the extracted
					// names are collected so each can be logged.
					ZipArchiver.extractFiles(outputFile.getAbsolutePath(), scriptPath + CommonUtils.fileSeparator, (String)null, extractedFileNames);
					for ( String oneFile : extractedFileNames ) {
						LoggingFW.log(20000, "ExchangePluginDlg", "Extracted: " + oneFile );
					}
					return true;
				} 
			}
			
			LoggingFW.log(40000, "ExchangePluginDlg", "Unable to download scripts for MS Exchange. " );
			return false;

		} catch (Exception e) {
			// Any exception from the temp file, the download or the extraction is logged here, and
			// the method then falls through to return false.
			LoggingFW.log(40000, "ExchangePluginDlg", "Unable to download Exchange scripts. " + e.getMessage() );
		}
			
		return false; 
	}
	
	private void loadParams(ExchangePluginParams params) {
		// applyDefaults runs on the caller's own params object, so that object is changed before
		// the fields read from it.
		params.applyDefaults();
		sharedNameField.setText(params.getSharedFolderName());
		sharedPathField.setText(params.getSharedFolderPath());
		installDirField.setText(params.getExchangeInstallDir());
	}
	
	/**
	 * validateFields runs on a background thread, so the error is queued on the event dispatch
	 * thread unless the call is already on it.
	 */
	private void showError( String error ) {
	
		final Component parent = this;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				CommonUtils.showError(parent, error);
			}
		};
		
		if ( SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task );
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure: a non-blank name, the shared UNC path,
	 * the shared folder path, the install directory, and then the script download.
	 */
	private boolean validateFields() {
		if ( sharedNameField == null || sharedNameField.getText().trim().length() == 0 ) {
			String fieldName = LocalizedManager.getInstance().getMessage("LBL_EXCHANGE_SFN");
			String error = LocalizedManager.getInstance().getPatternMessage("ERROR_BLANK_FIELD", fieldName );
			CommonUtils.showError(this, error );
			return false;
			
		} else {
			
			String sharedName = sharedNameField.getText();
			
			// Builds a UNC path from the local host name and the share name; for a host "srv" and
			// share "pst" this is \\srv\pst.
			File sharedFile = new File( "\\\\" + HostInfo.getHostName2() + "\\" + sharedName );
			if ( !sharedFile.exists() ) {
				String error = LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", sharedFile.getPath());
				showError( error );
				return false;
			}
			
			sharedFile = new File( sharedPathField.getText());
			if ( !sharedFile.exists() ) {
				String error = LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", sharedFile.getPath());
				showError( error );
				return false;
			}

			sharedFile = new File( installDirField.getText());
			if ( !sharedFile.exists() ) {
				String error = LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", sharedFile.getPath());
				showError( error );
				return false;
			}

			// The script directory comes from a fresh defaults-only params object, not from the
			// caller's params.
			ExchangePluginParams ep = new ExchangePluginParams();
			ep.applyDefaults();
			// textEdited is passed as the dirty flag, so unchanged fields plus an existing export
			// script mean no download.
			if ( !ExchangeSetupDialog.downloadScripts(sharedNameField.getText(), sharedPathField.getText(), installDirField.getText(), ep.resolveScriptDir(), textEdited) ) {
				String error = LocalizedManager.getInstance().getMessage("ERROR_EXCHANGE_DOWNLOAD_SCRIPT");
				showError( error );
				return false;
			}
			
			return true;
		}
		
	}
	
	/**
	 * Validates the fields in a background thread, since downloading the
	 * scripts may take a while, and closes the dialog if they are valid.
	 */
	private void saveAndClose() {
		// Both buttons are disabled so a second OK or Cancel cannot start while validation runs,
		// and they are re-enabled whatever the outcome.
		final Component frm = this;
		CommonUtils.setWaitCursor(frm, true);
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);

		Runnable task = new Runnable() {
			@Override
			public void run() {
				
				// Validation may wait on the script download, so it runs on its own thread rather
				// than on the event thread.
				if ( validateFields() ) {
					confirmed = true;
					// Hiding the dialog releases the modal setVisible(true) call in showDialog,
					// which then reads confirmed.
					setVisible(false);
				}		
				
				okButton.setEnabled(true);
				cancelButton.setEnabled(true);
				CommonUtils.setWaitCursor(frm, false);
			}
		};
		
		new Thread(task).start();
	}
	
	/**
	 * Copies the field text unchanged, without trimming, into params; showDialog calls this only
	 * after the user confirms.
	 */
	private void storeParams( ExchangePluginParams params ) {

		params.setSharedFolderName(sharedNameField.getText());
		params.setExchangeInstallDir( installDirField.getText());
		params.setSharedFolderPath( sharedPathField.getText());
		
	}
}
