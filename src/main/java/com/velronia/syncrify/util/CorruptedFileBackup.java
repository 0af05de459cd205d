/*
 * Changes the inherited backup routine so that backup names end in ".corrupted", only names ending
 * in ".syncrify" or ".xml" are archived, and the config folder comes from the client environment's
 * config path.
 */
package com.velronia.syncrify.util;

import java.io.File;
import java.io.FilenameFilter;

import com.velronia.syncrify.client.ClientEnvironment;

import app.util.BackupManager;

/**
 * Backup manager that appends ".corrupted" to backup names and only
 * archives .syncrify and .xml files
 */
public class CorruptedFileBackup extends BackupManager {

	@Override
	protected String buildBackupName(String filename) {
		String s = super.buildBackupName(filename);
		// String.valueOf turns a null base name into "null.corrupted" instead of throwing.
		return new StringBuilder(String.valueOf(s)).append(".corrupted").toString();
	}

	@Override
	protected FilenameFilter getArchiveFilter() {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// endsWith is case-sensitive, so "settings.XML" is not archived.
				if (name.endsWith(".syncrify")) {
					return true;
				} else if (name.endsWith(".xml")) {
					return true;
				} else {
					return false;
				}
			}
		};
	}

	@Override
	protected File getConfigFolder() {
		return new File(ClientEnvironment.getInstance().getConfigFolderPath());
	}

}
