/*
 * Swing base for a modal dialog that lets the user pick a server backup version to restore.
 * showDialog stores the profile and plugin, builds the layout, lets a subclass adjust it through
 * onBeforeShow, starts a background version load, and then blocks in setVisible until a button
 * hides the dialog. Afterwards it packs the OK flag and, when confirmed, the chosen version into a
 * PluginResult. Subclasses supply the title and may override collectSelection; entries in
 * versionCombo line up by index with versionList.
 */
package com.velronia.syncrify.client.plugin;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.RemoteVersionService;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.util.ServerVersionFile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import app.util.OsDetector;
import app.util.CommonUtils;

public abstract class RestoreDialogBase extends JDialog {
	/**
	 * Extra width added outside Windows; three times it widens the content panel from 275 to 395
	 * pixels.
	 */
	protected static final int SPACING = (OsDetector.isWindows() ? 0: 40);

	protected Border border = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5,5,5,5)); 
	protected EmptyBorder paddingBorder = new EmptyBorder(5,5,5,5);

 
	protected JPanel contentPanel = new JPanel();
	protected JButton restoreButton ;
	protected boolean okPressed = false;
	
	protected JComboBox<String> versionCombo = new JComboBox<>();
	protected ClientProfile2 profile;
	protected RestorePlugin plugin;

	public RestoreDialogBase(JFrame frame ) {
		super(frame,true);

		this.getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension( 275 + (SPACING * 3) , 185 ));
		contentPanel.setLayout(new BorderLayout());
		// getDialogTitle runs inside the superclass constructor, before a subclass's own field
		// initializers, so an override must not rely on those fields.
		setTitle( getDialogTitle() );
		// contentPanel has a fixed preferred size, so packing now sizes the dialog even though its
		// children are only added later in showDialog.
		pack();

		setLocationRelativeTo(frame);
	
	}

	/**
	 * Any failure to load the image, such as a missing resource, is logged, and the button keeps
	 * its text without an icon.
	 */
	private void setButtonIcon (AbstractButton item  , String imagePath) {
		try { 

			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch(Throwable e) {
			LoggingFW.log(30000, this, "Error loading " + imagePath + " file");
		}
	}

	
	protected void setupButtons(JPanel buttonPanel) {
		buttonPanel.setSize( 25 + (SPACING * 3), 70);
		BevelBorder bottomBorder = new BevelBorder(BevelBorder.RAISED);
		buttonPanel.setBorder( bottomBorder );
		
		restoreButton = new JButton( LocalizedManager.getInstance().getMessage("BTN_RESTORE"));
		JButton btnCancel = new JButton( LocalizedManager.getInstance().getMessage("BTN_CANCEL"));

		restoreButton.setPreferredSize( new Dimension(120,30) );
		btnCancel.setPreferredSize( new Dimension(120,30) );

		setButtonIcon( restoreButton, "images/save.gif") ;
		setButtonIcon( btnCancel, "images/cross.gif" ) ;
		
		buttonPanel.add(restoreButton); 
		buttonPanel.add(btnCancel);

		 // Hiding the modal dialog ends the blocking setVisible(true) call in showDialog, which
		 // then reads okPressed.
		 btnCancel.addActionListener(new ActionListener() {
			  public void actionPerformed(ActionEvent arg0){
				  okPressed=false;
				  setVisible(false);
			  }
		  });

		restoreButton.addActionListener(new ActionListener() {
			  public void actionPerformed(ActionEvent arg0) {
				  okPressed = true;
				  setVisible(false);
			  }
		  });	
	}
	
	/**
	 * Set on the event thread once the fetch returns; stays null if the server call fails.
	 */
	private List<ServerVersionFile> versionList;

	/**
	 * Performs the server query on the calling thread and posts the combo update to the Swing
	 * event thread. Entries are appended, never cleared. A null database name is passed to
	 * getDatabaseFile, so the plugin picks its own file.
	 */
	protected void loadVersions() {
		// Create a backup holder and add it to the profile. This is the object we'll be working on
		SyncriServerClient cUtils = new SyncriServerClient();
		
		BackupSelectionEntry temporaryHolder = this.plugin.createHolder();
		profile.getIncludedObjects().add(temporaryHolder);
		RemoteVersionService serverFile = cUtils.buildBackupRecord(profile,
				temporaryHolder.getIncludedFileName(), this.plugin.getDatabaseFile(null));
		serverFile.setServerUrl(profile.resolveServerHost(-1, false) );
		
		try {
			final List<ServerVersionFile> fetched = serverFile.fetchVersions(true);
			// The cast holds because a JComboBox built with the no-argument constructor uses a
			// DefaultComboBoxModel.
			SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
			DefaultComboBoxModel<String> versions = (DefaultComboBoxModel<String>) versionCombo.getModel();
			
			versionList = fetched;
			// With no versions, only a "current" entry is added; the combo then has one entry, so
			// collectSelection never indexes the empty list.
			if (versionList == null || versionList.size() == 0) {
				 versions.addElement(LocalizedManager.getInstance().getMessage("VDLG_CURRENT"));
				 return;
			}

			for (int i = 0 ; i < versionList.size() ; i ++) {
				versions.addElement(versionList.get(i).getDisplayName());
			}
			}
			});
			
		} catch (IOException e) {
			// After a connection error the combo stays empty, and collectSelection leaves the
			// version null.
			CommonUtils.showError(this, LocalizedManager.getInstance().getPatternMessage("VDLG_UNABLE_TO_CONNECT", e.getMessage()));
		}
	}

	/**
	 * A separate thread lets showDialog reach its blocking setVisible call without waiting for the
	 * server.
	 */
	protected void loadVersionsAsync() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				loadVersions();
			}
		};
		new Thread( task ).start();
 	}

	protected abstract String getDialogTitle();
	
	/**
	 * Uses absolute positioning: with Y_MARGIN 25, the label sits at y=25 and the combo at y=50
	 * inside the titled panel.
	 */
	private JPanel createVersionPanel() {
		JPanel holderPanel = createBorderedPanel(2, getDialogTitle());
	    holderPanel.setBounds(10, 10, 250 + (SPACING * 3), 110);
	    holderPanel.setLayout(null);	
		
		JLabel lblVersions  = new JLabel( LocalizedManager.getInstance().getMessage("LBL_AVAILABLE_VERIONS") + ":");
		int Y_START = 0;
		int Y_MARGIN = 25;

		lblVersions.setBounds( 10, Y_START + Y_MARGIN * 1 ,	140 + SPACING, 20);
		versionCombo.setBounds( 10,  Y_START + Y_MARGIN * 2, 225 + SPACING, 20);

		holderPanel.add(lblVersions);
		holderPanel.add(versionCombo);
		return holderPanel;
	}
	
	private void buildLayout() {

		JPanel centerPanel = new JPanel() ;
		JPanel buttonPanel = new JPanel();

		setupButtons(buttonPanel);
		
		centerPanel.setSize( 390 + (SPACING * 3), 220);
		centerPanel.setLayout(null );

		contentPanel.add(centerPanel, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		 
		JPanel holderPanel = createVersionPanel();
		centerPanel.add(holderPanel);

	}


	/**
	 * borderType 1 gives a lowered bevel with padding, 2 a titled border with padding; any other
	 * value leaves the panel without a border.
	 */
	private JPanel createBorderedPanel(int borderType , String borderTitle)  {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setAlignmentY(Component.TOP_ALIGNMENT);
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		if (borderType == 1) {
			p.setBorder(border);
		} else if (borderType == 2 ) {
			p.setBorder(new CompoundBorder(new TitledBorder(null, borderTitle, TitledBorder.LEFT, TitledBorder.TOP) , paddingBorder));
		}

		return p;
	}


	/**
	 * The order matters: the layout must exist before onBeforeShow, and the load starts before
	 * setVisible because that call blocks until the dialog is hidden.
	 */
	public PluginResult showDialog(ClientProfile2 profile, RestorePlugin plugin) {
		this.profile = profile;
		this.plugin = plugin;
		buildLayout();
		onBeforeShow();
		
		loadVersionsAsync();
		
		/* This call blocks until the modal dialog is closed */
		setVisible(true);
		
		// Return user's selection
		PluginResult results = new PluginResult();
		if (okPressed) {
			results.setOkPressed(true);
			collectSelection(results);
		} else {
			results.setOkPressed(false);
		}

		return results;
	}
	 
	/**
	 * Allows derived class to make modifications to the UI before it is displayed.
	 */
	protected void onBeforeShow() {
	}
		
	/**
	 * Index 0 is treated like no choice and leaves the version null; for example, with versions
	 * [a, b, c] and index 2 selected, c is returned.
	 */
	protected void collectSelection(PluginResult results) {
		if (versionList == null) {
			results.setSelectedVersion(null);
		}

		if (versionCombo.getSelectedIndex() > 0 ) {
			results.setSelectedVersion(versionList.get(versionCombo.getSelectedIndex()));
		}
	}
}
