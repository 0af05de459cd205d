/*
 * Asks, in a modal dialog, whether a restore should overwrite the original files or go to another
 * folder. The components are laid out only when showDialog runs, which then blocks until OK or
 * Cancel hides the window. OK succeeds only when the original path is chosen, or when an existing
 * path is typed or browsed. The caller reads the outcome from showDialog and the chosen folder
 * from getSelectedFile.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import app.util.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Asks the user what kind of restore (restore to original path vs restore to another path)
 * user wants to perform
 * 
 *
 */
 @SuppressWarnings("serial")
public class RestorePathDialog extends JDialog {

	private 	JPanel 			mainPanel = new JPanel();

	/**
	 * Only border type 1 in createBorderedPanel uses this.
	 */
	private     Border 			panelBorder 	= new CompoundBorder( new SoftBevelBorder(BevelBorder.LOWERED ), 
								  						new EmptyBorder(5,5,5,5)  ); 
	private     EmptyBorder 	emptyBorder		= new EmptyBorder(5,5,5,5);

	private     JRadioButton 	replaceOriginalRadio = new JRadioButton(LocalizedManager.getInstance().getMessage("CHK_REPLACE_ORIGINAL"));
	private     JRadioButton 	restoreToFolderRadio = new JRadioButton(LocalizedManager.getInstance().getMessage("CHK_RESTORE_TO_ANOTHER_FOLDER"));
	private     JTextField 		folderPathField 	 = new JTextField(); 
	private		JButton 		browseButton 		 = new JButton(LocalizedManager.getInstance().getMessage("BTN_BROWSE"));
	/**
	 * This becomes true only after OK passes validation; Cancel or closing the window leaves it
	 * false.
	 */
	private     boolean 		confirmed    		 = false;
	private  	JFrame 			parentFrame;
	private 	File 			selectedFolder 		 = null;    // set only when restoring to another folder
	/**
	 * Passed to the file chooser as its starting folder.
	 */
	private		String 			initialFolder 		 = null;

	
	public RestorePathDialog(JFrame frame){
		// The dialog is modal, so setVisible(true) in showDialog does not return until a button
		// hides the dialog.
		super(frame,true);
		
		this.parentFrame = frame;
		mainPanel.setLayout(new BorderLayout());
		
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(400,225));
		mainPanel.setLayout(new BorderLayout());   			
		this.setTitle(LocalizedManager.getInstance().getMessage("TTL_RESTORE_PATH"));
		// Packs against the 400 by 225 preferred size while mainPanel is still empty. The contents
		// are added later, by layoutComponents.
		pack();
		this.setLocationRelativeTo(frame);			
		
		
	}

	private void setButtonIcon(AbstractButton item, String imagePath){
		try{
			item.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(imagePath)));
		}catch( Exception e ){
			LoggingFW.log(30000, this, "Error loading " + imagePath + " file");
		}
	}
	
	/**
	 * Builds the panels, places every control with absolute bounds and wires the listeners. It is
	 * called from showDialog, so the controls exist only once the dialog is about to show.
	 */
	private void layoutComponents(){

		JPanel centerPanel 				= new JPanel();
		JPanel buttonPanel				= new JPanel(); 
		centerPanel.setSize(390, 205);
		buttonPanel.setSize(390, 70);
		// centerPanel has no layout manager, so holderPanel is positioned only by its own
		// setBounds call.
		centerPanel.setLayout(null);

		mainPanel.add(centerPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		//======================  Titled panel
		JPanel holderPanel = createBorderedPanel(2, LocalizedManager.getInstance().getMessage("TTL_RESTORE_PATH")); 
		holderPanel.setBounds(10, 10, 380, 160);
		// holderPanel also has no layout manager. Rows sit at multiples of Y_MARGIN from Y_START:
		// the warning at y 25, the two radios at 75 and 100, and the path field with the Browse
		// button at 125. All of them fit inside the 160 pixel high holder.
		holderPanel.setLayout(null);
		centerPanel.add(holderPanel);
		
		int Y_START = 0;
		final int Y_MARGIN = 25;
		
		// Main Instructions
		JLabel lblWarning = new JLabel("<html>" + LocalizedManager.getInstance().getMessage("LBL_RESTORE_WARNING") + "</html>");
		lblWarning.setBounds(10, Y_START + (Y_MARGIN * 1), 360, 30); 
		
		// Restore to origin
		replaceOriginalRadio.setBounds(10, Y_START + (Y_MARGIN * 3), 360, 20);
		
		// Restore to alternate location
		restoreToFolderRadio.setBounds(10, Y_START + (Y_MARGIN * 4), 360, 20);
		
		// Alternate location specifier
		folderPathField.setBounds(28, Y_START + (Y_MARGIN * 5), 255, 20);
		browseButton.setBounds(295, Y_START + (Y_MARGIN * 5), 75, 22);
		
		// Prepare default state
		replaceOriginalRadio.setSelected(true);
		
		// Add all components 
		holderPanel.add(lblWarning);
		
		holderPanel.add(replaceOriginalRadio);
		holderPanel.add(restoreToFolderRadio);
		holderPanel.add(folderPathField);
		holderPanel.add(browseButton);

		// Group the radio buttons
		ButtonGroup radioGroup = new ButtonGroup();
		// The group makes the radios mutually exclusive, so selecting one clears the other.
		radioGroup.add(replaceOriginalRadio);
		radioGroup.add(restoreToFolderRadio);
		


		
		// Both radios notify on any state change, including the one being cleared, so the path
		// controls follow whichever radio is selected. The default selection was set before these
		// listeners were registered, which is why updateEnabledState is also called at the end of
		// this method.
		replaceOriginalRadio.addChangeListener( new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent arg0) {
				updateEnabledState();
			}
		});
		restoreToFolderRadio.addChangeListener( new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent arg0) { 
				updateEnabledState();
			}
		});
		

		//=== Folder specifier
		browseButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {

				// Only a non-null result replaces the text, so cancelling the chooser leaves any
				// typed path untouched.
				File selectedFile = CommonUtils.showFileChooser(parentFrame, initialFolder, "", true, 2);

				if( selectedFile != null ){
					folderPathField.setText(selectedFile.getAbsolutePath());
				}
			}
			
		});
		
		
		
		//=================  Buttons
		BevelBorder bottomBorder = new BevelBorder(BevelBorder.RAISED);
		buttonPanel.setBorder(bottomBorder);
		JButton btnOkay   		= new JButton(LocalizedManager.getInstance().getMessage("BTN_OK"));     
		JButton btnCancel 		= new JButton(LocalizedManager.getInstance().getMessage("BTN_CANCEL")); 
		btnOkay.setPreferredSize(new Dimension(120,30));
		btnCancel.setPreferredSize(new Dimension(120,30));
		
		setButtonIcon(btnOkay, "images/backup.gif");
		setButtonIcon(btnCancel, "images/cross.gif");
		
		buttonPanel.add(btnOkay);
		buttonPanel.add(btnCancel);

		//=================  Action listeners -- buttons
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				RestorePathDialog.this.setVisible(false);
			}
		});
		btnOkay.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				// Validation runs only for the other-folder choice. Choosing the original path
				// confirms at once and leaves selectedFolder null.
				if( restoreToFolderRadio.isSelected() ){
					// If user wants to restore to another path but did not specify it, show error
					if( folderPathField.getText().trim().length() == 0){
						// For example, a path of only spaces trims to length 0 and reaches this
						// error, which returns and leaves the dialog open.
						CommonUtils.showError(parentFrame, LocalizedManager.getInstance().getMessage("ERROR_FOLDER_MISSING_4_RESTORE") );
						return;
					}
					// Path specified -- check it is valid
					File candidateFile = new File( folderPathField.getText() );
					// The untrimmed text is checked and stored here, and the error return keeps
					// the dialog open so the user can correct the path.
					if( !candidateFile.exists() ){
						CommonUtils.showError(parentFrame, LocalizedManager.getInstance().getPatternMessage("ERROR_NOT_VALID_PATH",folderPathField.getText()) );
						return;
					}
					selectedFolder = candidateFile;
				}
				confirmed = true;
				RestorePathDialog.this.setVisible(false);
			}
		});
		// Applies the default selection, so the path field and Browse button start disabled.
		updateEnabledState();
		
	}
	
	/**
	 * Creates a JPanel intended to be inserted into any parent container.
	 *
	 * @param  borderType 1 = compound soft bevel border / 2 = titled; any other value leaves the panel without border
	 * @param  borderTitle title used for the titled border
	 *
	 * @return JPanel bordered
	 */
	private JPanel createBorderedPanel(int borderType, String borderTitle) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setAlignmentY(Component.TOP_ALIGNMENT);
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Type 1 reuses the single shared panelBorder instance, while type 2 creates a fresh
		// titled border on each call.
		if ( borderType==1 ) {
			p.setBorder( panelBorder );
		}else if ( borderType == 2 ) {
			p.setBorder( new CompoundBorder( new TitledBorder(null, borderTitle, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder) );
		}
		return p;
	}
	
	public boolean showDialog(){
		layoutComponents();
		// Blocks until a button or the window's close control hides the dialog; the dialog is
		// hidden here, not disposed.
		setVisible(true);
		return confirmed;
	}

	public File getSelectedFile(){
		// This is null unless OK was pressed with the other-folder option and an existing path.
		return selectedFolder;
	}
	
	private void updateEnabledState(){
		// Path entry and browsing are enabled only while the other-folder radio is selected.
		folderPathField.setEnabled(restoreToFolderRadio.isSelected());
		browseButton.setEnabled(restoreToFolderRadio.isSelected());
	}
	 
}
