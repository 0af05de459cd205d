package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import app.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.view.ProgressListener;
import com.velronia.syncrify.util.ServerVersionFile;

/**
 * Lists the versions of a file kept on the server and restores the chosen one, over the original or into a new
 * file beside it (the Swing counterpart of fx.VersionDialogController). An older version is first rebuilt on the
 * server, then downloaded, then removed from the server again.
 */
public class VersionDialog extends JDialog {

	private final ProgressListener restorer;
	private final DefaultTableModel model = new DefaultTableModel(new Object[] { VersionDialogConstants.versionColumnTitle,
			VersionDialogConstants.lastModifiedColumnTitle, VersionDialogConstants.fileSizeColumnTitle }, 0) {
		public boolean isCellEditable(int row, int column) { return false; }
	};
	private final JTable table = new JTable(model);
	private final JRadioButton replaceOriginal = new JRadioButton();
	private final JRadioButton saveToNew = new JRadioButton();
	private final JLabel statusLabel = new JLabel(" ");
	private List<ServerVersionFile> versions;
	private RemoteVersionService service;
	private File currentFile;
	private BackupSelectionEntry holder;

	public VersionDialog(MainFrame owner) {
		super(owner, LocalizedManager.getInstance().getMessage("VDLG_WINDOW_TITLE"), true);
		this.restorer = owner;
	}

	public void showDialog(JFrame owner, File selectedFile, String serverUrl, BackupSelectionEntry fileHolder, ClientProfile2 profile, String topLevelFolder) {
		LocalizedManager lm = LocalizedManager.getInstance();
		currentFile = selectedFile;
		holder = fileHolder;
		service = new SyncriServerClient().buildBackupRecord(profile, topLevelFolder, selectedFile);
		service.setServerUrl(serverUrl);
		try {
			versions = service.fetchVersions(true);
		} catch (IOException e) {
			CommonUtils.showError(owner, lm.getPatternMessage("VDLG_UNABLE_TO_CONNECT", e.getMessage()));
			return;
		}
		if (versions == null || versions.isEmpty()) {
			CommonUtils.showError(owner, lm.getMessage("VDLG_NO_VERSIONS"));
			return;
		}
		for (ServerVersionFile v : versions) {
			model.addRow(new Object[] { v.getVersionNumber() < 0 ? VersionDialogConstants.CURRENT_LABEL : "" + v.getVersionNumber(),
					CommonUtils.formatDateAndTime(v.getTimeWithOffset(profile.getTimeZoneOffset())), CommonUtils.formatFileSize(v.getFileSize()) });
		}
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(e -> onRowSelected());

		ButtonGroup group = new ButtonGroup();
		group.add(replaceOriginal);
		group.add(saveToNew);
		replaceOriginal.setText(lm.getMessage("VDLG_REPLACE_ORIGINAL") + " (" + selectedFile.getName() + ")");
		JPanel choices = new JPanel(new GridLayout(0, 1));
		choices.add(replaceOriginal);
		choices.add(saveToNew);
		choices.add(statusLabel);

		JButton restoreButton = new JButton(lm.getMessage("BTN_RESTORE"));
		JButton closeButton = new JButton(lm.getMessage("BTN_CLOSE"));
		restoreButton.addActionListener(e -> restoreInBackground());
		closeButton.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(restoreButton);
		buttons.add(closeButton);
		JPanel south = new JPanel(new BorderLayout());
		south.add(choices, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);

		getContentPane().add(new JLabel(selectedFile.getName()), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		statusLabel.setText(lm.getPatternMessage("VDLG_AVAIL_VER_COUNT", versions.size()));
		table.setRowSelectionInterval(0, 0);
		setSize(560, 420);
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	private int selectedVersion() {
		int row = table.getSelectedRow();
		return row < 0 ? -1 : versions.get(row).getVersionNumber();
	}

	private void onRowSelected() {
		int version = selectedVersion();
		String saveText = LocalizedManager.getInstance().getMessage("VDLG_SAVE_TO_NEW_FILE");
		saveToNew.setEnabled(version >= 0);
		if (version < 0) {
			saveToNew.setText(saveText);
			replaceOriginal.setSelected(true);
		} else {
			saveToNew.setText(saveText + " (" + ServerVersionFile.prefixedFileFor(currentFile, version).getName() + ")");
			saveToNew.setSelected(true);
		}
	}

	private void setStatus(final String text) {
		SwingUtilities.invokeLater(() -> statusLabel.setText(text));
	}

	private void restoreInBackground() {
		if (table.getSelectedRow() < 0) return;
		final int version = selectedVersion();
		final boolean replace = replaceOriginal.isSelected();
		CommonUtils.setWaitCursor(this, true);
		new Thread(() -> {
			LocalizedManager lm = LocalizedManager.getInstance();
			StringBuffer log = new StringBuffer();
			boolean success = false;
			try {
				if (version < 0) {
					setStatus(lm.getMessage("VDLG_RESTORING"));
					success = restorer.restoreWithLog(currentFile, log, holder);
				} else {
					File rebuilt = ServerVersionFile.prefixedFileFor(currentFile, version);
					setStatus(lm.getMessage("VDLG_REBUILDING"));
					if (service.downloadVersion(version)) {
						setStatus(lm.getMessage("VDLG_DOWNLOADING"));
						success = restorer.restoreWithLog(rebuilt, log, holder);
						service.cleanupVersion(version);
						if (success && replace) {
							currentFile.delete();
							rebuilt.renameTo(currentFile);
						}
					}
				}
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to restore version " + version + " of " + currentFile + ". " + e.getMessage());
				setStatus(lm.getMessage("VDLG_UNABLE_TO_CONNECT_STB"));
			}
			final boolean done = success;
			SwingUtilities.invokeLater(() -> {
				CommonUtils.setWaitCursor(this, false);
				if (done) {
					CommonUtils.showMessage(this, lm.getPatternMessage("STS_RESTORED_SUCCESS", currentFile.getName()));
					dispose();
				} else if (log.length() > 0) {
					statusLabel.setText(" ");
					LogViewerDialog viewer = new LogViewerDialog(this, getTitle(), true);
					viewer.setLogText(log.toString());
					viewer.setVisible(true);
				}
			});
		}).start();
	}
}
