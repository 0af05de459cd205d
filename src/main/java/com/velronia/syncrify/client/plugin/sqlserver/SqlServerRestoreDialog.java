package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.plugin.RestoreDialogBase;

import javax.swing.JFrame;

/**
 * Lets the user pick the version of an SQL Server plugin's backup to restore
 */
@SuppressWarnings("serial")
public class SqlServerRestoreDialog extends RestoreDialogBase {

	public SqlServerRestoreDialog(JFrame frame) {
		super(frame);
	}

	@Override
	protected String getDialogTitle() {
		return "SQL Server - " + LocalizedManager.getInstance().getMessage("BTN_RESTORE");
	}
}
