package com.velronia.syncrify.client;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Options of restoring the selected folder: include subfolders, and restore to another folder instead of the
 * original one (chosen with a folder chooser).
 */
public class BackupOptionsDialog {

	private final JFrame owner;

	public BackupOptionsDialog(JFrame owner) {
		this.owner = owner;
	}

	/** Fills the options from the user's answers; false when the user cancels. */
	public boolean confirm(RestoreOptions params) {
		LocalizedManager lm = LocalizedManager.getInstance();
		JCheckBox recursiveBox = new JCheckBox(lm.getMessage("CHK_INCLUDE_SUB_FOLDERS"), params.isRecursive());
		JCheckBox otherFolderBox = new JCheckBox(lm.getMessage("CHK_RESTORE_TO_ANOTHER_FOLDER"), false);
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(recursiveBox);
		panel.add(otherFolderBox);
		if (JOptionPane.showConfirmDialog(owner, panel, lm.getMessage("TTL_RESTORE_PATH"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return false;
		}
		params.setRecursive(recursiveBox.isSelected());
		params.setRestoreFolderChanged(false);
		if (otherFolderBox.isSelected()) {
			JFileChooser chooser = new JFileChooser(new File(params.getOriginalFolderPath()));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return false;
			params.setRestoreFolderPath(chooser.getSelectedFile().getAbsolutePath());
			params.setRestoreFolderChanged(true);
		}
		return true;
	}
}
