/*
 * Collects classpath paths for the client's images, rooted at /images. createIV wraps a path in an
 * ImageView for use as a button graphic. Several names share a file: COPY and PLUGIN, LOCK and
 * ENC_DECRYPT, HELP and WHAT_IS_THIS, and RESTORE_ONE_FILE and RESTORE_ONE_FOLDER. Changing one
 * image file can therefore change several controls at once.
 */
package com.velronia.syncrify.client.fx;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ImageGallery { 
	public static final String PRE_SCRIPT = "/images/preScript.gif";
	public static final String SCHEDULER = "/images/scheduler.gif";
	/**
	 * The number in each APP_ICON name matches the number in its file name, from logo16 up to
	 * logo256.
	 */
	public static final String APP_ICON_16 = "/images/logo16.png";
	public static final String APP_ICON_32 = "/images/logo32.png";
	public static final String APP_ICON_64 = "/images/logo64.png";
	public static final String APP_ICON_128 = "/images/logo128.png";
	/**
	 * This is the same classpath path that ClientFX.getAppIcon falls back to when no branded logo
	 * file exists.
	 */
	public static final String APP_ICON_256 = "/images/logo256.png";
	public static final String BARE_METAL = "/images/bareMetal.gif";
	public static final String BACKUP_16 = "/images/backup.gif";
	public static final String BACKUP_32 = "/images/backup32.png";
	public static final String BACKUP_SELECTED = "/images/backupSelected.gif";
	public static final String ADVANCED = "/images/advanced.gif";
	public static final String AUTH_FAILED = "/images/cross.gif";
	public static final String AUTH_PASSED = "/images/tick.gif";
	public static final String AUTH_PASSED_WITH_WARNING = "/images/tickw.gif";
	public static final String BACK = "/images/back.png";
	public static final String BLOCK_DIFF = "/images/blockDiff.gif";
	public static final String BROWSE = "/images/browse.gif";
	/**
	 * CANCEL points at btnExit.gif, which is a different file from the CLOSE_APP and CLOSE_WINDOW
	 * images.
	 */
	public static final String CANCEL = "/images/btnExit.gif";
	public static final String CLOSE_APP_16 = "/images/exit16.gif";
	/**
	 * Unlike the other sized names, this path has no size suffix, while the 16 variant uses
	 * exit16.gif.
	 */
	public static final String CLOSE_APP_32 = "/images/exit.gif"; 
	public static final String CLOSE_WINDOW = "/images/closeWindow.png";
	/**
	 * The same file as PLUGIN, so both names show one image.
	 */
	public static final String COPY = "/images/plugin.gif";
	public static final String DELETE_PROFILE = "/images/deleteProfile.gif";
	public static final String DELETE_SCHEDULE = "/images/deleteSchedule.gif";
	/**
	 * The same file as LOCK below.
	 */
	public static final String ENC_DECRYPT = "/images/lock.gif";
	public static final String EXCHANGE = "/images/exchange.gif";	
	public static final String EXCLUDE_FILE = "/images/excludeFile.png";
	public static final String EXCLUDE_FOLDER = "/images/excludeFolder.png";
	public static final String EXPLORE = "/images/explore.gif";
	public static final String FILE_16 = "/images/file_16.gif";
	public static final String FILTER = "/images/filter.gif";
	public static final String FOLDER_OPEN_16 = "/images/folder_open_16.gif";
	public static final String HELP = "/images/help.gif";
	public static final String INCLUDE_FILE = "/images/includeFile.png";
	public static final String INCLUDE_FOLDER = "/images/includeFolder.png";
	public static final String LOCK = "/images/lock.gif";
	public static final String LOGIN = "/images/login.png";
	public static final String MODIFY_PLUGIN = "/images/modifyPlugin.gif";
	public static final String MYSQL = "/images/mysql.gif";
	public static final String NEW_PROFILE = "/images/new16.gif";
	public static final String NEW_PROFILE_32 = "/images/new.gif";
	public static final String NEXT = "/images/next.png";
	public static final String OPEN_DATA_FOLDER = "/images/folder_closed_16.gif";
	public static final String OPTIONS_MENU = "/images/httpProxy.gif";
	public static final String PLUGIN = "/images/plugin.gif";
	public static final String PROCEED = "/images/proceed.png";
	public static final String POST_SCRIPT = "/images/postScript.gif";
	public static final String PROFILE = "/images/profile.gif";
	public static final String MAC_REGISTER = "/images/register.png";
	public static final String MAC_UNREGISTER = "/images/unregister.png";
	public static final String REPORT = "/images/report.gif";
	public static final String RESTORE = "/images/restore.gif";
	public static final String RESTORE_ONE_FILE = "/images/restoreOneFile.gif";
	/**
	 * It shares restoreOneFile.gif with RESTORE_ONE_FILE, so the file and folder restore actions
	 * look the same.
	 */
	public static final String RESTORE_ONE_FOLDER = "/images/restoreOneFile.gif";
	public static final String RESTORE_PREVIOUS_VERSIONS = "/images/restoreOlderVersions.gif";
	public static final String SAVE = "/images/save.gif";
	public static final String SAVE_32 = "/images/Save32.png";
	/**
	 * The disabled variant is a separate file, Save32d.png, rather than a greyed copy made at
	 * runtime.
	 */
	public static final String SAVE_32_DISABLED = "/images/Save32d.png"; 
	public static final String SEARCH = "/images/search.gif";                                       
	public static final String SECURITY_SHIELD = "/images/security.png";
	public static final String SEEDING = "/images/seeding.gif";
	public static final String SQL_SERVER = "/images/mssql.gif";
	public static final String SYSINFO = "/images/sysinfo.png";
	public static final String TAB_CONNECTION = "/images/connParams.png";
	public static final String TAB_SELECT_FILES = "/images/selectFiles.png";
	public static final String TAB_SETTINGS = "/images/settings.png";
	public static final String TEST = "/images/test.gif";
	/**
	 * The same help.gif as HELP.
	 */
	public static final String WHAT_IS_THIS = "/images/help.gif";	
	public static final String RESET = "/images/reset.gif";	
	
	
	/**
	 * Each call builds a new Image and ImageView, and nothing is cached. If the Image constructor
	 * throws for a path, the caught Exception leads to an empty ImageView with no image, so the
	 * control ends up without a graphic rather than failing.
	 */
	public static ImageView createIV(String path) {
		try {
			return new ImageView( new Image(path) );
		} catch (Exception e) {			
		}
		return new ImageView();
	}
}
