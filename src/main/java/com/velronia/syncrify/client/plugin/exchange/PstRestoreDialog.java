/*
 * Shows a modal list of .pst names so the user can pick which ones to restore. showDialog stores
 * the profile and plugin, then builds the layout, which fills the list from the local shared
 * folder and from the server's file list. It then blocks in setVisible until a button hides the
 * dialog. If Restore was pressed, the checked names become a PstFileFilter set on the plugin;
 * otherwise the result reports that OK was not pressed. The same vector of check boxes backs the
 * list, the toggle popup and the selection gathering.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.FileInfo;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.plugin.PluginResult;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import widget.CheckBoxList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;

import app.util.ExtensionFileFilter;

public class PstRestoreDialog extends JDialog {

	protected Border contentBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	protected EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
	protected JPanel contentPanel = new JPanel();
	/**
	 * The list is built from this vector. Loading, sorting and toggling all work on it, and
	 * toggleAllSelections calls updateUI afterwards to repaint.
	 */
	protected Vector<JCheckBox> pstCheckBoxes = new Vector<JCheckBox>();
	protected JList<JCheckBox> checkBoxList = new CheckBoxList<JCheckBox>(pstCheckBoxes);
	protected JButton restoreButton;
	/**
	 * Only the two button listeners set this, and showDialog reads it once the modal dialog
	 * returns. Closing the window any other way leaves it false.
	 */
	protected boolean restoreConfirmed = false;
	protected ClientProfile2 profile;
	protected ExchangePlugin plugin;

	//=========================================================
	public PstRestoreDialog( JFrame parent ){
		// Modal, so setVisible(true) in showDialog blocks until the dialog is hidden.
		super(parent, true);
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(350, 300));
		contentPanel.setLayout(new BorderLayout());
		
		setTitle("MS Exchange - "+LocalizedManager.getInstance().getMessage("BTN_RESTORE"));
		
		// Packed before the contents exist, so the size comes from contentPanel's 350x300
		// preferred size.
		pack();
		setLocationRelativeTo(parent);
		
	}
	//=========================================================
	private void addCheckBox( String fileName, boolean value ){
		JCheckBox oneBox = new JCheckBox(fileName);
		oneBox.setSelected(value);
		pstCheckBoxes.add(oneBox);
	}
	//=========================================================
	private void setButtonIcon( final AbstractButton item, final String imagePath ){
		try {
			// getResource gives null for a missing image. That failure, and any other, is logged
			// and the button keeps no icon.
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch (Throwable ignore) {
			LoggingFW.log(30000, this, "Error loading "+imagePath+" file");
		} 
	}
	//=========================================================
	private void createButtons(JPanel buttonPanel) {
		
		buttonPanel.setSize(25,70);
		BevelBorder bottomBorder = new BevelBorder(BevelBorder.RAISED);
		buttonPanel.setBorder(bottomBorder);
		restoreButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_RESTORE"));
		JButton btnCancel = new JButton(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		restoreButton.setPreferredSize(new Dimension(120,30));
		btnCancel.setPreferredSize(new Dimension(120,30));
		setButtonIcon(restoreButton, "images/restore.gif");
		setButtonIcon(btnCancel, "images/cross.gif");
		buttonPanel.add(restoreButton);
		buttonPanel.add(btnCancel);
		
		
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				restoreConfirmed = false;
				setVisible(false);
			}});
		restoreButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				
				onRestore();
				// The flag is set before hiding, because hiding lets showDialog continue and read
				// it at once.
				restoreConfirmed = true;
				setVisible(false);
				
			}});
		
	}
	//=========================================================
	private void buildLayout() {
		
		JPanel centerPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		createButtons(buttonPanel);
		centerPanel.setSize(350, 300);
		centerPanel.setLayout(new BorderLayout());
		centerPanel.add(new JScrollPane(checkBoxList), BorderLayout.CENTER);
		
		contentPanel.add(centerPanel, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		// Create popup menu
		JPopupMenu popup = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem(LocalizedManager.getInstance().getMessage("MENU_TOGGLE_SELECTION"));
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				toggleAllSelections();
			} });
		popup.add(menuItem);
		checkBoxList.setComponentPopupMenu(popup);
		// Filling the list needs profile and plugin, so buildLayout only works after showDialog
		// has set both.
		loadFileList();
	}

	/**
	 * Each checked box's text is a file name. The filter built here is rooted at the same shared
	 * folder that loadFileList scanned.
	 */
	private void restoreSelected() {
		Set<String> pstNames = new HashSet<String>();
		for (int i = 0; i < pstCheckBoxes.size(); i++) {
			if (pstCheckBoxes.get(i).isSelected()) {
				pstNames.add(pstCheckBoxes.get(i).getText());
			}
		}
		PstFileFilter filter = new PstFileFilter(new File(plugin.getExchangeParams().getSharedFolderPath()), pstNames);
		plugin.setRestoreFilter(filter);
	}

	//=========================================================
	public PluginResult showDialog(ClientProfile2 profile, RestorePlugin selectedPlugin) {
		this.profile = profile;
		plugin = (ExchangePlugin) selectedPlugin;
		// Runs after profile and plugin are assigned, because loading the list reads both.
		buildLayout();
		setVisible(true);
		
		PluginResult results = new PluginResult();
		if (restoreConfirmed) {
			results.setOkPressed(true);
			// The filter is set only on confirmation, so a cancel leaves the plugin's filter
			// untouched.
			restoreSelected();
		} else {
			results.setOkPressed(false);
		}
		return results;
	}

	//=========================================================
	private void loadFileList() {
		// Fetch list of local folder
		File localFiles = new File(plugin.getExchangeParams().getSharedFolderPath());

		// Load all pst files in local folder. Accept only *.pst
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addAcceptedExtension(".pst");

		// listFiles gives null for a missing or unreadable folder, in which case only server names
		// appear.
		File pstFiles[] = localFiles.listFiles(filter);
		// Records the local names so a file that is both local and on the server gets one box
		// only.
		Set<String> addedFiles = new HashSet<String>();
		if (pstFiles != null) {
			for (File onePstFile : pstFiles) {
				addedFiles.add(onePstFile.getName());
				addCheckBox(onePstFile.getName(), true);
			}
		}

		SyncriServerClient cUtils = new SyncriServerClient();
		try {
			// The server is queried on the calling thread. Its text reply is split into entries by
			// parseFileEntries.
			String fileList = cUtils.fetchFileListShort(
					profile.resolveServerHost(-1, false),  profile.getProfileName(), 
					profile.getUserEmail(), profile.getPassword(), profile.getEncryptionKey(), plugin.getSubfolderName(), false, false, false, false, 0);
			List<FileInfo> serverFileArray = cUtils.parseFileEntries(fileList);
			
			// Add any more check boxes if there exists some file on the server which we did not encounter locally
			for (FileInfo oneFileFromServer : serverFileArray) {
				if (!addedFiles.contains(oneFileFromServer.getFileName())) {
					addCheckBox(oneFileFromServer.getFileName(), true);	
				}
			}
			
		} catch (IOException e) {
			// A server failure is logged and the local boxes still show.
			LoggingFW.log(40000, this, "Unable to fetch file lists from the server. "+e.getMessage());
		}
		
		sortCheckBoxes();
		
	}
	
	//=========================================================
	private void onRestore() {
		
	}
	//=========================================================
	private void sortCheckBoxes() {
		// Sorting ignores case, so "archive.pst" comes before "Backup.pst", which a plain
		// compareTo would reverse because 'B' sorts before 'a'.
		Collections.sort(pstCheckBoxes, new Comparator(){
			public int compare(Object o1, Object o2) {
				return compareCheckBoxes((JCheckBox) o1, (JCheckBox) o2);
			} });	
	}
	//=========================================================
	private int compareCheckBoxes(JCheckBox thisBox, JCheckBox thatBox) {
		return thisBox.getText().toLowerCase().compareTo(thatBox.getText().toLowerCase());
	}

	/**
	 * Flips each box on its own rather than selecting all: with boxes checked, unchecked, checked,
	 * the result is unchecked, checked, unchecked.
	 */
	protected void toggleAllSelections() {
		for (int i = 0; i < pstCheckBoxes.size(); i++) {
			pstCheckBoxes.get(i).setSelected((pstCheckBoxes.get(i).isSelected())==true?false:true);
		}
		checkBoxList.updateUI();
	}

}
