package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lets the user map each top-level folder or file of a profile fetched from the server to a local path
 * (a click on a row browses for it). The chosen paths are written into the entries when OK is pressed.
 */
public class ProfileMapper extends JDialog {

	private final RestoreTable table = new RestoreTable(this);
	private boolean accepted;

	public ProfileMapper(JFrame owner) {
		super(owner, LocalizedManager.getInstance().getMessage("TTL_RESTORE_PATH"), true);
	}

	public boolean mapIncludedObjects(final List<BackupSelectionEntry> entries) {
		for (BackupSelectionEntry entry : entries) {
			boolean isFolder = entry.getServerPath() != null && entry.getServerPath().trim().length() > 0;
			String remote = isFolder ? entry.getServerPath() : new File(entry.getIncludedFileName()).getName();
			table.addRow(isFolder, remote, entry.getIncludedFileName());
		}
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = table.getSelectedRow();
				if (row < 0) return;
				JFileChooser chooser = new JFileChooser(new File(table.getLocalPath(row)));
				chooser.setFileSelectionMode(Boolean.TRUE.equals(table.getValueAt(row, 0)) ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
				if (chooser.showOpenDialog(ProfileMapper.this) == JFileChooser.APPROVE_OPTION) {
					table.setLocalPath(row, chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		JButton okButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_OK"));
		JButton cancelButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		okButton.addActionListener(e -> { accepted = true; setVisible(false); });
		cancelButton.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(new JLabel(LocalizedManager.getInstance().getMessage("LBL_RESTORE_PROFILE")), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(600, 350);
		setLocationRelativeTo(getOwner());
		setVisible(true);
		dispose();
		if (!accepted) return false;
		for (int i = 0; i < entries.size(); i++) {
			entries.get(i).setIncludedFileName(table.getLocalPath(i));
		}
		return true;
	}
}
