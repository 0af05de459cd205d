package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.plugin.RestoreDialogBase;

import javax.swing.JFrame;

/**
 * Lets the user pick the version of a MySQL plugin's backup to restore
 */
@SuppressWarnings("serial")
public class MySqlRestoreDialog extends RestoreDialogBase {

	public MySqlRestoreDialog(JFrame frame) {
		super(frame);
	}

	@Override
	protected String getDialogTitle() {
		return "MySQL - " + LocalizedManager.getInstance().getMessage("BTN_RESTORE");
	}
}
