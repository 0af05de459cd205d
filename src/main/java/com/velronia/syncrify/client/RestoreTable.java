package com.velronia.syncrify.client;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * The setup wizard's table of the remote folders and files of a profile and the local path each is restored to.
 * Columns: folder (true) or file, remote name, local path. The cells are not edited in place.
 */
public class RestoreTable extends JTable {

	private final DefaultTableModel model;

	public RestoreTable(JDialog owner) {
		model = new DefaultTableModel(new Object[] { "",
				LocalizedManager.getInstance().getMessage("LBL_REMOTE_PATH"),
				LocalizedManager.getInstance().getMessage("LBL_PATH") }, 0) {
			public boolean isCellEditable(int row, int column) { return false; }
			public Class<?> getColumnClass(int column) { return column == 0 ? Boolean.class : String.class; }
		};
		setModel(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getColumnModel().getColumn(0).setMaxWidth(30);
	}

	public void addRow(boolean isFolder, String remoteName, String localPath) {
		model.addRow(new Object[] { isFolder, remoteName, localPath });
	}

	public String getLocalPath(int row) {
		return (String) model.getValueAt(row, 2);
	}

	public void setLocalPath(int row, String localPath) {
		model.setValueAt(localPath, row, 2);
	}
}
