package app.dr;

import events.ConfigListener;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.EmailAvailability;
import com.velronia.syncrify.util.RepositoryExceptionConfig;

import config.AppConfig;
import config.AppSettings;

import com.velronia.syncrify.client.CacheCapacityException;

import usermanagement.UserMappingManager;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import app.util.CommonUtils;
import app.util.GenericList;

/**
 * Singleton that sends config files from a DR primary to the servers listed in the "slaveServers"
 * setting. It acts only when drType is 2.
 */
public class DRBackupJob implements ConfigListener {

	private static DRBackupJob instance = null;

	/**
	 * The instance is created lazily on first call, without locking.
	 */
	public static DRBackupJob getInstance() {
		if (instance == null) {
			instance = new DRBackupJob();
		}

		return instance;
	}

	private DRBackupJob() {
	}

	/**
	 * Only option 4 (AppConfig.xml) is pushed, once per slave. The isDrPrimary check may first run
	 * the hourly check, which can switch DR off and abort the backup.
	 */
	public void backupToSlaves() {

		if (!isDrPrimary()) {
			LoggingFW.log(10000, "DRJobs","DR backup aborted. This machine is not a DR primary server.");
			return;
		}

		List<String> availableBackupServers = getSlaveServers();
		// A null slave list ends the backup quietly, without logging.
		if (availableBackupServers == null)
			return;

		for (int i = 0; i < availableBackupServers.size(); i++) 
		{
			// Copy config files
			copyConfigFile(availableBackupServers.get(i), 4);
		}
	}

	/**
	 * Copies the config file to the DR slaves
	 * @param serverUrl Backup server URL
	 * @param option Indicates which file to copy.
	 */
	private void copyConfigFile(String serverUrl, int option) {
		File configFile;
		
		// Options are matched by equality, not as bit flags. A combined value such as 12 matches
		// no branch and copies nothing. The value is passed on unchanged as the request options.
		if ( option == 8) {
			// User-mapping file
			configFile = new File(UserMappingManager.getInstance().getMappingFilePath());
		}
		else if ( option == 256 ) {
			// User Groups
			configFile = new File(AppConfig.getInstance().getConfigPath(), "UserGroups.xml");
		}
		else if ( option == 4 ) {
			// AppConfig
			configFile = new File(AppConfig.getInstance().getConfigPath(), "AppConfig.xml");
		}
		else if ( option == 32) {
			configFile = new File(AppConfig.getInstance().getConfigPath(), "umap.dat");
		}
		else if ( option == 64) {
			// copy exception file to the DR slave
			configFile = RepositoryExceptionConfig.getInstance().getExceptionFile();
		}
		else if ( option == 128) {
			configFile = new File(AppConfig.getInstance().getConfigPath(), "Projects.xml");
		}
		else {
			// unknown option. Do nothing
			return;
		}

		// Each call builds a new runner sized by "maxDRThreads" (default 5). copyFile still runs
		// on the calling thread and is given no stats holder.
		createRunner().copyFile(configFile, serverUrl, option, null);
	}

	/**
	 * Starts at 0, so the first call is never held back by the one-hour gate.
	 */
	private long lastRunTime = 0;

	/**
	 * Runs at most once an hour on a DR primary server. When the availability
	 * check reports a type below 2, the DR type is switched back to none.
	 *  
	 * @return TRUE if the DR type was switched off, FALSE otherwise
	 */
	public boolean runIfDue() {
		
		if ( getDrType() != 2)
		{
			// this is not a DR primary server
			return false;
		}

		else if ( lastRunTime + 60*60*1000 > System.currentTimeMillis())
		{
			// already checked within the last hour
			return false;
		}
		
		// The time is recorded before the availability check. A disabled check still waits a full
		// hour before it runs again.
		lastRunTime = System.currentTimeMillis();
		EmailAvailability raza = new EmailAvailability();
		// While the check is disabled, drType is left as it is.
		if ( raza.isDisabled())
		{
			return false;
		}
			
		// switch DR off for types below 2
		int type = raza.getType();
		// Only a type below 2 turns DR off. For example, type 1 sets drType to "0", and every
		// later isDrPrimary call then returns false.
		if ( type < 2 ) {
			try {
				AppSettings.getInstance().setValue("drType", "0");
				AppSettings.getInstance().save();
				return true;
			} catch (CacheCapacityException e) {
				// If saving fails, the method reports that DR was not switched off.
				return false;
			}
		}
		return false;
	}

	private static final Object runTag = "DRBackupRun";

	private Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	private Hashtable<String, Long> lastRunTimes = new Hashtable<String, Long>();

	private GenericList<Object> queue = new GenericList<Object>();
	private int threadCount = 0;

	private DRRunner createRunner() {
		return new DRRunner(AppSettings.getInstance().getInt(
				"maxDRThreads", 5));
	}

	@Override
	public void onChange(int eventId, AppSettings sender) {
		// Only event 2 from the shared AppSettings instance starts a backup. The same event from
		// any other AppSettings object is ignored.
		if (eventId == 2
				&& sender == AppSettings.getInstance()) {
			backupToSlaves();
		}
	}

	public List<String> getSlaveServers() {
		String existingSlaves = AppSettings.getInstance().getString(
				"slaveServers");
		return CommonUtils.parseCsv(  existingSlaves);
	}

	public int getDrType() {
		return AppSettings.getInstance().getInt("drType", 0);
	}

	public File getPatchDir() {
		return new File("patchesDR");
	}
	
	/**
	 * @return TRUE if this instance is a DR primary server after the periodic check has run.
	 */
	public boolean isDrPrimary()
	{
		// The periodic check runs first, so a due check can set drType to 0 and make this call
		// return false.
		runIfDue();

		if(  getDrType() == 2)
			return true;
		else 
			return false;
	}
}
