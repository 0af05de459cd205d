package com.velronia.syncrify.client;

/**
 * The texts of the file version list: the label of the current version and the column titles.
 */
public class VersionDialogConstants {
	public static final String CURRENT_LABEL = LocalizedManager.getInstance().getMessage("VDLG_CURRENT");
	public static final String versionColumnTitle = LocalizedManager.getInstance().getMessage("VDLG_VERSION");
	public static final String lastModifiedColumnTitle = LocalizedManager.getInstance().getMessage("VDLG_LAST_MODIFIED");
	public static final String fileSizeColumnTitle = LocalizedManager.getInstance().getMessage("FDR_FILE_SIZE");
}
