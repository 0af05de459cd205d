/*
 * Modal Swing editor for one pre- or post-sync script entry: a name, an executable path, an
 * optional log file path and a sync direction. The constructor only sizes an empty content panel.
 * showDialog then builds the controls, copies the PrePostParams values into them and blocks in
 * setVisible until OK or Cancel hides the dialog. OK is enabled only while the name and executable
 * path hold non-blank text, and that is rechecked after each key release, file pick or direction
 * change. The field values are written back into the same PrePostParams object only on OK, and
 * showDialog reports whether that happened.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.LocalizedManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import app.util.CommonUtils;
import app.util.OsDetector;

@SuppressWarnings("serial")
public class PrePostDialog extends JDialog
{
	/**
	 * Extra pixels added to many widths and x positions: 0 on Windows and 40 elsewhere. For
	 * example, the content panel becomes 450 + 3 * 40 = 570 pixels wide off Windows.
	 */
	private static final int platformOffset = OsDetector.isWindows() ? 0 : 40;

	/**
	 * Shared border that createGroupPanel uses only for border type 1.
	 */
	private Border border = new CompoundBorder( new SoftBevelBorder(1),
							new EmptyBorder(5, 5, 5, 5) );
	private EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
	private JPanel contentPanel;
	private JButton okButton;
	/**
	 * Set only by the OK button; showDialog reads it after the modal setVisible call returns to
	 * decide whether to save the fields.
	 */
	private boolean confirmed = false;
	private JTextField friendlyNameField ;
	private JTextField executablePathField;
	private JTextField outputFileField;
	/**
	 * populateFields selects, and saveFields stores, the item index 0, 1 or 2 as the params
	 * direction, so the item order must match the direction values.
	 */
	private JComboBox<String> directionCombo;
	
	public PrePostDialog(JFrame parent)
	{
		// Passing true makes the dialog modal, which is why setVisible(true) in showDialog blocks
		// until the dialog is hidden.
		super(parent, true);
		friendlyNameField   = new JTextField();
		executablePathField = new JTextField();
		outputFileField     = new JTextField();
		
		contentPanel = new JPanel();
		getContentPane().add(contentPanel);
		// Sizes the dialog before pack. The controls are only added later by buildLayout, so the
		// dialog stays empty until showDialog runs.
		contentPanel.setPreferredSize( new Dimension( 450 + 3 * platformOffset, 195 ));
		contentPanel.setLayout( new BorderLayout());

		this.pack();
		setLocationRelativeTo(parent);
	}

	private void loadButtonIcon(AbstractButton toBeSet, String path)
	{
		try
		{
			// Any Throwable from the resource lookup or icon creation is caught and logged, so a
			// missing image leaves the button without an icon instead of breaking the layout.
			toBeSet.setIcon( new ImageIcon(getClass().getClassLoader().getResource(path)));
		}
		catch (Throwable e)
		{
			LoggingFW.log(30000, this, "Error loading " + path + " file");
		}
	}
	
	protected void browseExecutable() {
		// The wait cursor stays on while the chooser is open and is reset once it returns, whether
		// or not a file was picked.
		CommonUtils.setWaitCursor(this, true);
		File file = CommonUtils.showFileChooser(this, "", "", true, 1);
		// On null the field keeps its old text and the OK state is not rechecked.
		if (file != null) {
			executablePathField.setText(file.getAbsolutePath());
			updateOkButton();
		}
		CommonUtils.setWaitCursor(this, false);
	}

	private void browseOutputFile() {
		CommonUtils.setWaitCursor(this, true);
		File file = CommonUtils.showFileChooser(this, "", "", true, 1);
		if (file != null) {
			// Same steps as browseExecutable, but the result goes into the log file field, which
			// the OK state does not depend on.
			outputFileField.setText(file.getAbsolutePath());
			updateOkButton();
		}
		CommonUtils.setWaitCursor(this, false);
	}

	
	/**
	 * Creates every control and wires its listeners, so it must run before populateFields and
	 * updateOkButton, which dereference directionCombo and okButton. The center uses absolute
	 * positions: rows sit at Y_START + Y_MARGIN * n, giving y = 25, 50, 75 and 100 for name,
	 * executable, log file and direction.
	 */
	private void buildLayout()
    {
		int Y_START = 0;
		int Y_MARGIN = 25;
		
		// LAYOUT MAIN PANEL
		JPanel  center;
		JPanel  south;
		JButton cancelButton;
		center = new JPanel();
		south  = new JPanel();
		
		int width = 390 + 3 * platformOffset;
		center.setSize( width, 135);
		south.setSize(            width, 70);

		// With a null layout each child keeps only the bounds set below; a child without setBounds
		// would have zero size.
		center.setLayout(null);

		contentPanel.add(center, BorderLayout.CENTER);
		contentPanel.add(south,  BorderLayout.SOUTH);

		// LAYOUT - CENTER - MIDDLE
		JPanel         labelPanel;

		// Type 2 gives a titled border with inner padding. The panel's BoxLayout is replaced by a
		// null layout on the next lines so that the absolute bounds apply.
		labelPanel = createGroupPanel(
				GET_CONNECTION_PROPERTIES, LocalizedManager.getInstance().getMessage( "LBL_CONNECTION_PARAMS"));
		labelPanel.setBounds(10,10, 430 + 3 * platformOffset, 130);
		labelPanel.setLayout(null);
		center.add(labelPanel);

		Vector<String> v = new Vector<String>(3);
		v.add(LocalizedManager.getInstance().getMessage("LBL_DIRECTION_C2S"));  
		v.add(LocalizedManager.getInstance().getMessage("CHK_TWO_WAY_SYNC"));
		v.add(LocalizedManager.getInstance().getMessage("LBL_DIRECTION_S2C"));
		directionCombo = new JComboBox<String>( v ) ;

		final JLabel  lblScriptPath = new JLabel("<html><b>" + LocalizedManager.getInstance().getMessage( "LBL_EXECUTABLE_PATH") + ":</b></html>");
		final JLabel  lblFriendlyName = new JLabel("<html><b>" + LocalizedManager.getInstance().getMessage( "LBL_FRIENDLY_NAME") + ":</b></html>");
		final JLabel  lblLogPath   = new JLabel( LocalizedManager.getInstance().getMessage( "LBL_LOG_FILE_PATH") + ":");
		JLabel  lblDirection   = new JLabel("<html><b>" + LocalizedManager.getInstance().getMessage( "LBL_DIRECTION") + ":</b></html>");

		JButton btnBrowse = new JButton("");
		loadButtonIcon(btnBrowse, "images/browseFiles.gif");
	
		JButton btnBrowse2 = new JButton("");
		loadButtonIcon(btnBrowse2, "images/browseFiles.gif");

		// Labels take a column 140 + platformOffset wide, and the fields start just after it at x
		// = 150 + platformOffset, which is 190 off Windows.
		lblFriendlyName.setBounds(10, 	Y_START + Y_MARGIN * 1, 140 + platformOffset, 20);
		lblScriptPath.setBounds(10, 	Y_START + Y_MARGIN * 2, 140 + platformOffset, 20);
		lblLogPath.setBounds(10, 	    Y_START + Y_MARGIN * 3, 140 + platformOffset, 20);
		lblDirection.setBounds(10, 	    Y_START + Y_MARGIN * 4, 140 + platformOffset, 20);
		
		friendlyNameField.setBounds  (150 + platformOffset,	 Y_START + Y_MARGIN * 1, 125 + platformOffset, 20);
		executablePathField.setBounds(150 + platformOffset,	 Y_START + Y_MARGIN * 2, 240 + platformOffset, 20);
		// The browse buttons sit where the path fields end, at 150 + platformOffset + 240 +
		// platformOffset = 390 + 2 * platformOffset. They are 3 pixels higher so the 25-pixel
		// button lines up with the 20-pixel field.
		btnBrowse.setBounds(390 + platformOffset + platformOffset,Y_START + Y_MARGIN * 2 - 3, 25, 25);
		outputFileField.setBounds    (150 + platformOffset,	 Y_START + Y_MARGIN * 3, 240 + platformOffset, 20);
		btnBrowse2.setBounds(390 + platformOffset + platformOffset,Y_START + Y_MARGIN * 3 - 3, 25, 25);

		directionCombo.setBounds(   200 - 50 + platformOffset,       Y_START + Y_MARGIN * 4, 150 + platformOffset, 20);
	
		btnBrowse.setToolTipText( LocalizedManager.getInstance().getMessage( "BTN_BROWSE"));
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				browseExecutable();
			}});

		btnBrowse2.setToolTipText( LocalizedManager.getInstance().getMessage( "BTN_BROWSE"));
		btnBrowse2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				browseOutputFile();
			}});

		labelPanel.add(lblFriendlyName);		
		labelPanel.add(lblScriptPath);
		labelPanel.add(btnBrowse);
		labelPanel.add(btnBrowse2);
		labelPanel.add(lblLogPath);
		labelPanel.add(lblDirection);
		
		labelPanel.add(friendlyNameField);
		labelPanel.add(executablePathField);
		labelPanel.add(outputFileField);
		labelPanel.add(directionCombo);

		// LAYOUT - BOTTOM BUTTONS
		BevelBorder bevelBorder = new BevelBorder(BevelBorder.RAISED);
		south.setBorder( bevelBorder );

		okButton = new JButton( LocalizedManager.getInstance().getMessage( "BTN_OK"));
		cancelButton = new JButton( LocalizedManager.getInstance().getMessage( "BTN_CANCEL"));
		okButton.setPreferredSize(new Dimension(120, 30));
		cancelButton.setPreferredSize(new Dimension(120, 30));

		loadButtonIcon(okButton,     "images/save.gif");
		loadButtonIcon(cancelButton, "images/cross.gif");

		south.add(okButton);
		south.add(cancelButton);

		// Cancel only hides the dialog and leaves confirmed unchanged, so showDialog skips
		// saveFields.
		cancelButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				setVisible(false);
			}
		});

		okButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// Hiding the modal dialog returns control to showDialog, which then copies the
				// fields into the params.
				confirmed = true; // We need to verify important fields here?
				setVisible(false);
			}
		});
		
		// Starts disabled. showDialog calls updateOkButton after populating, so params that
		// already hold a name and a path enable OK right away.
		okButton.setEnabled(false);
		KeyListener aKeyListener = new KeyListener() {
		
		@Override
		public void keyReleased(KeyEvent arg0) {
			// Key release is used because the field text already includes the typed character at
			// that point.
			updateOkButton();
		}
		
		@Override
		public void keyPressed(KeyEvent arg0) {
		}
		
		@Override
		public void keyTyped(KeyEvent arg0) {
		}
		};
		
		// The direction combo gets no listener here; showDialog adds it.
		friendlyNameField.addKeyListener(aKeyListener);
		outputFileField.addKeyListener(aKeyListener);
		executablePathField.addKeyListener(aKeyListener);
    }
	
	private static final int GET_CONNECTION_PROPERTIES = 2;

	/**
	 * Border type 1 uses the shared bevel border, and GET_CONNECTION_PROPERTIES uses a titled
	 * border with 5-pixel padding. Any other value leaves the panel without a border.
	 */
	private JPanel createGroupPanel(int borderType, String title)
	{
		JPanel theGroup = new JPanel();
		theGroup.setLayout(new BoxLayout(theGroup, BoxLayout.X_AXIS));
		theGroup.setAlignmentY( Component.TOP_ALIGNMENT);
		theGroup.setAlignmentX(LEFT_ALIGNMENT);

		if( borderType == 1)
			theGroup.setBorder( border );
		else if( borderType == GET_CONNECTION_PROPERTIES )
			theGroup.setBorder( new CompoundBorder(
				new TitledBorder( null, title, TitledBorder.LEFT, TitledBorder.TOP),
				emptyBorder));

		return theGroup;
	}

	
	/**
	 * Returns true and updates params only when OK was pressed. Cancel or the window close control
	 * returns false and leaves params untouched. The title comes from the pre- or post-script
	 * message, depending on params.isPreScript.
	 */
	public boolean showDialog(PrePostParams params)
    {
		setTitle( params.isPreScript() ? LocalizedManager.getInstance().getMessage("PPM_PRE_SCRIPT") : LocalizedManager.getInstance().getMessage("PPM_POST_SCRIPT"));
		
		buildLayout();
		populateFields(params) ;
		updateOkButton();
		
		directionCombo.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				updateOkButton();
			}});

		// Blocks here until the modal dialog is hidden.
		setVisible(true);

		if( confirmed ) {
			saveFields( params );
		}

		return confirmed;
    }

	private void populateFields(PrePostParams params) {
		friendlyNameField.setText( params.getFriendlyName() );
		executablePathField.setText( params.getScriptPath() );
		outputFileField.setText( params.getOutputPath() );
		// The stored direction is used directly as the combo index; a value outside 0 to 2 makes
		// setSelectedIndex throw.
		directionCombo.setSelectedIndex( params.getDirection() );
    }

	private void updateOkButton() {
		// Only the name and the executable path are required, and whitespace-only text counts as
		// empty. For example, a name of three spaces keeps OK disabled. The log file path may stay
		// blank.
		okButton.setEnabled( friendlyNameField.getText().trim().length() > 0 && 
							 executablePathField.getText().trim().length() > 0 );
	}
	
	private void saveFields( PrePostParams params ) {
		// Text is stored as typed, without the trimming that updateOkButton applies when checking
		// it.
		params.setFriendlyName( friendlyNameField.getText() );
		params.setOutputPath( outputFileField.getText() );
		params.setScriptPath( executablePathField.getText() );
		params.setDirection( directionCombo.getSelectedIndex() );
	}
}
