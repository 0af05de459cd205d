/*
 * Shows a modal dialog that collects a new profile's name, server URL, login e-mail, password and
 * a for-restore flag. showDialog stores the initial values, builds the controls, and blocks until
 * the dialog is hidden; it then returns whether Create was accepted. The fetch button is enabled
 * only while URL, e-mail and password are all non-empty. It lists profile names from the server on
 * a separate thread, then offers them in a selection dialog on the event thread so that one can
 * fill the name field. Read the getters after showDialog returns.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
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
import java.util.List;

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
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

/**
 * Modal dialog that asks for the parameters of a new profile.
 */
public class NewProfileDialog extends JDialog {

	/**
	 * softBorder is used for holder panels of type 1; paddingBorder is the inner padding of titled
	 * (type 2) panels.
	 */
	private Border softBorder = new CompoundBorder( new SoftBevelBorder(SoftBevelBorder.LOWERED),	new EmptyBorder(5,5,5,5)); 
	private EmptyBorder paddingBorder 		= new EmptyBorder( 5,5,5,5 );

	/**
	 * These hold the values passed to showDialog until Create copies the field texts over them.
	 * After Cancel they still hold the values passed in.
	 */
	private String serverUrl;
	private String userEmail;
	private String password;
	private String profileName;
	/**
	 * Only the Create button sets this to true, so Cancel or closing the window makes showDialog
	 * return false.
	 */
	private boolean confirmed = false;

	private JPanel contentPanel 		= new JPanel();
	private JTextField serverUrlField 	= new JTextField();
	private JTextField emailField 		= new JTextField();
	private JTextField profileNameField	= new JTextField();
	private JPasswordField passwordField= new JPasswordField();
	private JCheckBox restoreCheckBox   = new JCheckBox( 
			LocalizedManager.getInstance().getMessage("LBL_FOR_RESTORE") );
	private JButton fetchButton;

	public NewProfileDialog(JFrame fr) {
		// The dialog is modal, so setVisible(true) in showDialog blocks the caller until the
		// dialog is hidden.
		super(fr, true);
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel);

		contentPanel.setPreferredSize(new Dimension(400, 230));
		contentPanel.setLayout(new BorderLayout());
		setTitle( LocalizedManager.getInstance().getMessage("TTL_NEW_PROFILE"));

		// Packing happens before buildUi adds any controls, so the size comes from the 400x230
		// preferred size of contentPanel.
		pack();
		setLocationRelativeTo(fr);
	}

	private void loadButtonIcon( AbstractButton item, String imagePath) {
		try {
			// The image is loaded through the class loader. Any exception while building the icon
			// is logged at level 30000 and leaves the button without an icon.
			item.setIcon( new javax.swing.ImageIcon( getClass().getClassLoader().getResource( imagePath )) );
		} catch( Exception e ) {
			LoggingFW.log( 30000, this, "Error loading " + imagePath + " file");
		}
	}

	/**
	 * Builds every control. It runs from showDialog, after the initial values are stored, because
	 * it copies them into the text fields near its end.
	 */
	private void buildUi() {
		JPanel centerPanel	= new JPanel();
		JPanel buttonPanel	= new JPanel();
		centerPanel.setSize( 390, 180 );
		buttonPanel.setSize( 390, 70 );
		centerPanel.setLayout( null );

		contentPanel.add( centerPanel, BorderLayout.CENTER );
		contentPanel.add( buttonPanel, BorderLayout.SOUTH );

		JPanel holderPanel = createHolderPanel( 2,  
				LocalizedManager.getInstance().getMessage("LBL_NEW_PROFILE_PARAMS") );
		// The null layout set next replaces the BoxLayout from createHolderPanel, so the setBounds
		// calls below decide every position.
		holderPanel.setBounds( 10, 10, 380, 165 );
		holderPanel.setLayout( null );
		centerPanel.add( holderPanel);

		//Text: Click here to learn what "For Restore" means
		final JLabel lblWhatIsForRestore = new JLabel("<html><u><b>" + 
				LocalizedManager.getInstance().getMessage("LBL_WHAT_IS_THIS") + 
				"</b></u></html>");		
		lblWhatIsForRestore.setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// A click opens a help page whose address is the branding links URL with the page name
		// appended.
		lblWhatIsForRestore.addMouseListener( new MouseAdapter() {
			public void mouseClicked(MouseEvent arg0) {
				openUrlInBrowser( 
						ClientBranding.getInstance().getLinksUrl() +
						"SyncrifyDisasterRecovery.htm");			
			}
		} );
		lblWhatIsForRestore.setForeground( Color.blue );
		lblWhatIsForRestore.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));

		fetchButton	= new JButton("");		
		loadButtonIcon( fetchButton, "images/search.gif");
		fetchButton.setEnabled(false);

		JLabel lblProfileName = new JLabel( LocalizedManager.getInstance().getMessage("LBL_NEW_PROFILE_NAME"));		
		final JLabel lblServerUrl = new JLabel( LocalizedManager.getInstance().getMessage("LBL_REMOTE_URL"));
		final JLabel lblUserEmail = new JLabel( LocalizedManager.getInstance().getMessage("LBL_LOGIN_EMAIL"));
		final JLabel lblPassword = new JLabel( LocalizedManager.getInstance().getMessage("LBL_LOGIN_PWD"));

		final int Y_START = 0;
		final int Y_MARGIN = 25;	// Vertical Margin

		// Row n sits at y = Y_START + Y_MARGIN * n. This puts the name row at 25 and the check box
		// row at 125, inside the holder's 165-pixel height.
		lblProfileName.setBounds( 10, Y_START + Y_MARGIN * 1,	100, 20 );
		lblServerUrl.setBounds(   10, Y_START + Y_MARGIN * 2, 	100, 20 );
		lblUserEmail.setBounds(   10, Y_START + Y_MARGIN * 3, 	100, 20 );
		lblPassword.setBounds(    10, Y_START + Y_MARGIN * 4, 	100, 20 );
		profileNameField.setBounds( 110, Y_START + Y_MARGIN * 1,200, 20 );
		// The name field spans x 110 to 310, so the button at x 320 sits just to its right.
		fetchButton.setBounds( 320, Y_START + Y_MARGIN * 1, 25, 25 );
		serverUrlField.setBounds( 110, Y_START + Y_MARGIN * 2, 200, 20 );
		emailField.setBounds( 110, Y_START + Y_MARGIN * 3, 200, 20 );
		passwordField.setBounds( 110, Y_START + Y_MARGIN * 4, 100, 20 );
		restoreCheckBox.setBounds( 110, Y_START + Y_MARGIN * 5, 150, 20 );
		lblWhatIsForRestore.setBounds( 270, Y_START + Y_MARGIN * 5, 100, 20 );

		holderPanel.add( lblProfileName);
		holderPanel.add( lblServerUrl);
		holderPanel.add( lblUserEmail);
		holderPanel.add( lblPassword);
		holderPanel.add( profileNameField);
		holderPanel.add( fetchButton);
		holderPanel.add( serverUrlField);
		holderPanel.add( emailField);
		holderPanel.add( passwordField);
		holderPanel.add( restoreCheckBox);
		holderPanel.add( lblWhatIsForRestore);

		BevelBorder bottomBorder= new BevelBorder(BevelBorder.RAISED);
		buttonPanel.setBorder( bottomBorder);
		JButton btnCreateProfile = new JButton( LocalizedManager.getInstance().getMessage("BTN_CREATE_PROFILE"));
		JButton btnCancel       = new JButton( LocalizedManager.getInstance().getMessage("BTN_CANCEL"));

		btnCreateProfile.setPreferredSize( new Dimension( 120, 30 ));
		btnCancel.setPreferredSize( new Dimension( 120, 30 ));

		loadButtonIcon( btnCreateProfile, "images/newProfile.gif");
		loadButtonIcon( btnCancel, "images/cross.gif" );

		buttonPanel.add( btnCreateProfile );
		buttonPanel.add( btnCancel );

		// Prepare Listeners
		//
		btnCancel.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Hiding without setting confirmed makes showDialog return false.
				setVisible( false );
			}
		});

		btnCreateProfile.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// An invalid name leaves the dialog open and stores nothing.
				if( !validateProfileName() ) {
					return;
				}

				profileName	= profileNameField.getText();
				serverUrl	= serverUrlField.getText();
				userEmail	= emailField.getText();
				password	= new String( passwordField.getPassword() );
				confirmed	= true;
				setVisible( false );
			}
		});

		// These prefill the fields with the values passed to showDialog. updateFetchButtonState
		// runs after this so the button state reflects the prefilled text.
		serverUrlField.setText(serverUrl);
		emailField.setText( userEmail);
		passwordField.setText(password);

		fetchButton.setToolTipText( LocalizedManager.getInstance().getMessage("TTP_BTN_FETCH_PROFILES_FROM_SERVER"));
		serverUrlField.setToolTipText( LocalizedManager.getInstance().getMessage("TTP_REMOTE_URL"));
		emailField.setToolTipText( LocalizedManager.getInstance().getMessage("TTP_LOGIN_EMAIL"));
		passwordField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LOGIN_PWD"));
		profileNameField.setToolTipText( LocalizedManager.getInstance().getMessage("TTP_PROFILE_NAME"));

		updateFetchButtonState();

		serverUrlField.addKeyListener( new KeyAdapter() {
			public void keyTyped(KeyEvent arg0) {
				updateFetchButtonState();
			}
		});

		emailField.addKeyListener( new KeyAdapter() {
			public void keyTyped(KeyEvent arg0) {
				updateFetchButtonState();
			}
		});

		passwordField.addKeyListener( new KeyAdapter() {
			public void keyTyped(KeyEvent arg0) {
				updateFetchButtonState();
			}
		});
		
		fetchButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				fetchProfilesInBackground();
			}
		});
	}

	/**
	 * Spawns a new thread to contact the server, get
	 * the list of profiles and pre-select a profile chosen
	 * by the user.
	 */
	private void fetchProfilesInBackground() {
		Runnable task = new Runnable() {
			public void run() {
				fetchAndSelectProfile();
			}
		};
		// Mark the dialog busy while fetching
		app.util.CommonUtils.setWaitCursor(this, true);
		// The server call runs off the event thread. fetchAndSelectProfile clears the wait cursor
		// on both its failure and success paths.
		new Thread( task ).start();		
	}

	/**
	 * Sub-Routine of fetchProfilesInBackground()
	 * Get a list of profile names from the server 
	 * and open a dialog for the user to select.
	 */
	private void fetchAndSelectProfile() {
		StringBuffer errorBuffer = new StringBuffer();
		SyncriServerClient ssc = new SyncriServerClient();
		// The inner Runnable needs the dialog itself as owner and cursor target; inside it, this
		// would refer to the Runnable.
		final JDialog me = this;
		final List<String> profileList = ssc.listProfileNames( 
				serverUrlField.getText(),
				emailField.getText(),
				new String ( passwordField.getPassword() ),
				false,
				errorBuffer );
		
		// A null list is the failure case: the text collected in errorBuffer is shown. The cursor
		// is cleared here because the selection task never runs.
		if ( profileList == null ) {
			app.util.CommonUtils.showError( this, errorBuffer.toString());
			app.util.CommonUtils.setWaitCursor(this, false);
			return;
		}		
		Runnable task = new Runnable() {
			public void run() {				
				ProfileSelectionDialog dlg = new ProfileSelectionDialog( me );
				dlg.setProfiles(profileList);
				String selectedValue = dlg.getSelectedValue();
				// A null selection leaves the profile name field unchanged.
				if ( selectedValue != null ) {
					profileNameField.setText( selectedValue );
				}
				dlg.dispose();
				app.util.CommonUtils.setWaitCursor(me, false);
			}
		};
		// When called from the spawned thread, this hands the dialog work to the event thread. The
		// direct call covers a caller that is already on the event thread.
		if ( SwingUtilities.isEventDispatchThread() ) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}
	

	/**
	 * Create a new panel with the border specified
	 * @param borderType  1 - Soft Bevel   2 - Titled
	 * @param borderTitle
	 * @return Returns a panel that is ready to use.
	 */
	private JPanel createHolderPanel( int borderType, String borderTitle ){
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Type 1 gets the soft bevel and type 2 a left-aligned title with padding. Any other type
		// gives no border, and the title is used only for type 2.
		if( borderType == 1 ) {
			panel.setBorder(softBorder);
		} else if( borderType == 2 ) {
			panel.setBorder(
					new CompoundBorder(new TitledBorder(null, borderTitle, TitledBorder.LEFT, TitledBorder.TOP),	paddingBorder));
		}
		return panel;
	}

	public boolean showDialog( String server, String uid, String pwd ) {
		serverUrl = server;
		userEmail = uid;
		password = pwd;
		// buildUi must follow the assignments above, because it copies these values into the
		// fields.
		buildUi();
		setVisible( true );
		// For example, Create with a valid name returns true and the getters return the typed
		// values; Cancel returns false.
		return confirmed;
	}

	private void updateFetchButtonState() {
		// Whitespace counts as content here, so a URL of a single space still enables the button.
		fetchButton.setEnabled( 
				serverUrlField.getText().length() > 0 &&
				emailField.getText().length() > 0 &&
				passwordField.getPassword().length > 0 );
	}

	/**
	 * Getters
	 */
	public String getProfileName() {
		return profileName;
	}

	public String getPassword() {
		return password;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public boolean isForRestore() {
		// This is read live from the check box rather than saved when Create is pressed.
		return restoreCheckBox.isSelected();
	}

	/**
	 * Validate the profile name to check if it conforms
	 * to known rules. Show appropriate error in a message box.
	 * @return true if the profile name is valid
	 */
	private boolean validateProfileName() {
		String pName = profileNameField.getText();

		// A blank or whitespace-only name is rejected before the character check.
		if( pName == null || pName.trim().length() == 0 ) {
			app.util.CommonUtils.showError( this, 
					LocalizedManager.getInstance().getMessage("ERROR_PROFILE_NAME_MISSING") );
			profileNameField.requestFocus();
			return false;
		}

		// Characters which we do not want in the profile name
		String invalidChars = "|\"#$%&'()*+,-./:;<=>?@[\\]^_`~{|}";

		// Allow DASH
		invalidChars = "|\"#$%&'()*+,./:;<=>?@[\\]^_`~{|}";

		// Allow DASH, PERIOD and UNDERSCORE
		invalidChars = "|\"#$%&'()*+,/:;<=>?@[\\]^`~{|}";

		// The first character found in invalidChars stops the check, and the error lists the whole
		// set. For example, "my/profile" is rejected at '/', while "my-profile_1.x" passes.
		for( int i=0; i<pName.length(); i++ ) {
			char oneChar = pName.charAt(i);
			if( invalidChars.indexOf( oneChar ) >= 0 ){
				app.util.CommonUtils.showError(  this,
						LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_CHARS_IN_PROF_NAME", 
								invalidChars)
				);
				profileNameField.requestFocus();
				return false;
			}
		}

		return true;
	}

	public void openUrlInBrowser( String text ) {
		// A null or blank address shows an error instead of calling the browser launcher.
		if( (text == null ) || (text.trim().length() == 0)) {
			app.util.CommonUtils.showError(  this,
					LocalizedManager.getInstance().getMessage("ERROR_EMPTY_URL_B4_BROWSING") );
			return;
		}

		BrowserLauncher bl = new BrowserLauncher();
		// A failed launch is only logged at level 40000 with the client's log prefix; the user
		// sees no error.
		if( false == bl.openUrl( text ) ) {
			LoggingFW.log( 40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to open " + text );			
		}
	}

}
