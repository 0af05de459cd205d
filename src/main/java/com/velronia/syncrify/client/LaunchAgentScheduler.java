/*
 * Keeps one profile's launchd schedule (type, hour, minute, weekday bitmask) and turns it into a
 * per-user LaunchAgent plist. saveSchedule fills the bundled mac.plist template with the jar
 * location, label, working directory, launchd timing keys and a syncrify settings block. It then
 * unloads any existing agent, writes the file and loads it with launchctl. reloadSettings reads
 * the settings block back out of an existing plist through PlistScheduleConfig. The label, and
 * with it the plist path, is derived from the profile name on every call.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import app.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class LaunchAgentScheduler extends LaunchAgentManager {

	/**
	 * Cached by findWorkingDirectory, which reuses it only while the file exists.
	 */
	private File jarFile;
	/**
	 * Used as a 24-hour value: describeSchedule treats anything below 12 as AM.
	 */
	private int hour;
	/**
	 * For interval schedules (type 2) this is the interval length in minutes rather than a clock
	 * minute.
	 */
	private int minute;
	/**
	 * Weekday bitmask from 0x01 for Sunday up to 0x40 for Saturday, so 127 means all seven days.
	 */
	private int days; // None of the days are selected.

	/**
	 * buildSchedulerXml treats 1 as calendar times and 2 as a fixed interval; any other value
	 * yields no timing key.
	 */
	private int scheduleType;
	private String profileName;
	/**
	 * Set only in the constructor from the plist's existence; saveSchedule and deleteSchedule
	 * leave it unchanged.
	 */
	private boolean installed = false;

	public LaunchAgentScheduler(String profileName) {
		setProfileName(profileName);
		checkInstalled();
	}

	/**
	 * Builds one StartCalendarInterval dict from hour and minute; a non-null weekday adds a
	 * Weekday key, which callers pass as the bit index, 0 for Sunday.
	 */
	private String buildIntervalDict(String weekday) {
		String NL = "\n";

		String dayKey = "";
		if (weekday != null) {
			dayKey = //
					new StringBuilder("            <key>Weekday</key>").append(NL)//
							.append("            <integer>").append(weekday)//
							.append("</integer>").append(NL).//
							toString();
		}

		String answer = //
				new StringBuilder("        <dict>").append(NL)//
						.append("            <key>Hour</key>").append(NL)//
						.append("            <integer>").append(hour)//
						.append("</integer>").append(NL)//

						.append("            <key>Minute</key>").append(NL)//
						.append("            <integer>").append(minute)//
						.append("</integer>").append(NL)//
						.append(dayKey)//
						.append("        </dict>").append(NL)//
						.toString();

		return answer;
	}

	@Override
	protected String getLabel() {

		// Example: profile "Daily Backup" gives the label com.syncrify.profile.Daily_Backup, which
		// also names the plist file.
		String modifiedProfileName = CommonUtils.replaceFirst(profileName, " ", "_", true);
		return new StringBuilder("com.syncrify.profile.").append(modifiedProfileName).toString();
	}

	private void checkInstalled() {
		this.installed = this.getPlistFile().exists();
	}

	public boolean deleteSchedule() {

		File plistFile = getPlistFile();
		if (plistFile.exists()) {

			// The agent is unloaded before its file is deleted so launchd drops the job; the
			// launchctl and delete results are ignored, so true only means a plist was present.
			this.runLaunchctl("unload");
			plistFile.delete();

			return true;
		} else {
			return false;
		}
	}

	public boolean isInstalled() {
		return this.installed;
	}

	private String readEmbeddedXml() {

		try {
			// Returns the text between the SYNCRIFY_XML_START and SYNCRIFY_XML_END markers,
			// without the start marker; a missing end marker or a read failure gives an empty
			// string.
			String entireXML = CommonUtils.readFileToString(this.getPlistFile());

			int startPos = entireXML.indexOf("SYNCRIFY_XML_START") + "SYNCRIFY_XML_START".length();
			int endPos = entireXML.indexOf("SYNCRIFY_XML_END", startPos);

			if (startPos < 0 || endPos < 0) {
				return "";
			} else {
				return entireXML.substring(startPos, endPos);
			}
		} catch (IOException e) {
			return "";
		}
	}

	public int getScheduleType() {
		return this.scheduleType;
	}

	public int getDays() {
		return this.days;
	}

	public int getHour() {
		return this.hour;
	}

	private String getJarLocation() {
		// Assumes the jar is named SyncrifyClient.jar inside the directory findWorkingDirectory
		// resolves, which may prompt the user.
		return new StringBuilder(this.findWorkingDirectory()).append("/SyncrifyClient.jar").toString();
	}

	public int getMinute() {
		return this.minute;
	}

	@Override
	protected File getPlistFile() {
		// Recomputed on every call, e.g.
		// ~/Library/LaunchAgents/com.syncrify.profile.Daily_Backup.plist.
		String plistFilename = new StringBuilder(System.getProperty("user.home")).append("/Library/LaunchAgents/").append(this.getLabel())
				.append(".plist").toString();
		return new File(plistFilename);
	}

	private String buildSchedulerXml() {

		String NL = "\n";

		if (this.scheduleType == 2) {

			// launchd's StartInterval is in seconds, so minute 30 becomes 1800.
			String answer = //
					new StringBuilder("<key>StartInterval</key>").append(NL)//
							.append("<integer>").append(this.minute * 60).append("</integer>")//
							.toString();

			return answer;

		} else if (this.scheduleType == 1) {

			// With all seven bits set, a single dict without a Weekday key fires every day.
			if (days == 127) {

				String answer = //
						new StringBuilder("<key>StartCalendarInterval</key>").append(NL)//
								.append(buildIntervalDict(null)).toString();

				return answer;

			} else {

				String answer = //
						new StringBuilder("<key>StartCalendarInterval</key>").append(NL)//
								.append("        <array>").append(NL).toString();

				// Bit i maps to launchd Weekday i; e.g. days 0x05 (Sunday and Tuesday) emits dicts
				// with Weekday 0 and 2, and days 0 yields an empty array.
				final int[] dayBits = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40 };
				for (int i = 0; i < 7; i++) {
					if ((days & dayBits[i]) == dayBits[i]) {
						answer = new StringBuilder(answer).append(buildIntervalDict("" + i)).toString();
					}
				}

				return new StringBuilder(answer).append(NL).append("        </array>").toString();
			}

		} else {
			// Any other type puts the literal text Error into the template's SCHEDULER_KEY slot.
			return "Error";
		}
	}

	private String findWorkingDirectory() {

		// The search order is the cached jar, then a SyncrifyClient.app or BackupClient.app bundle
		// in user.dir, then the jar directly in user.dir, then asking the user; each branch after
		// the first stores its result in jarFile.
		if ((jarFile != null) && jarFile.exists()) {

			return jarFile.getParentFile().getAbsolutePath();

		} else {

			// Suppose we are running from the parent directory of App and not in App
			// bundle.

			String currentDir = System.getProperty("user.dir");

			File candidate = new File(currentDir);
			if (new File(candidate, "SyncrifyClient.app").exists()) {

				// Jar file might not have been selected. Use App path to derive Jarfile path
				jarFile = new File(//
						new StringBuilder(candidate.getAbsolutePath()).append("/SyncrifyClient.app/Contents/Resources/Java").toString(), "SyncrifyClient.jar");

				if (!jarFile.exists()) {
					LoggingFW.log(40000, this, "Unable to locate Jar file in app bundle");
				}

				// The bundle's Java directory is returned even when the jar is absent there; only
				// a log entry records it.
				return jarFile.getParentFile().getAbsolutePath();

			} else if (new File(candidate, "BackupClient.app").exists()) {

				// Jar file might not have been selected. Use App path to derive Jarfile path
				jarFile = new File(//
						new StringBuilder(candidate.getAbsolutePath()).append("/BackupClient.app/Contents/Resources/Java").toString(), "SyncrifyClient.jar");

				if (!jarFile.exists()) {
					LoggingFW.log(40000, this, "Unable to locate Jar file in app bundle");
				}

				return jarFile.getParentFile().getAbsolutePath();

			} else {

				// Not running from within App bundle.
				jarFile = new File(currentDir, "SyncrifyClient.jar");

				if (!jarFile.exists()) {

					// can't find the jar file, ask the user to pick it
					String message = "Unable to locate SyncrifyClient.jar. Would you like to select the location of this file";
					boolean yesNo = CommonUtils.showConfirm(MainFrame.getInstance(), message);

					if (yesNo) {
						this.jarFile = CommonUtils.showFileChooser(MainFrame.getInstance(), currentDir, ".jar|Syncrify Jar File", true,
								1);
					} else {
						this.jarFile = null;
					}
				}

				// A chooser result is used only if the file exists; otherwise the working
				// directory falls back to user.dir.
				return ((jarFile != null) && jarFile.exists()) ? jarFile.getParentFile().getAbsolutePath() : currentDir;
			}
		}
	}

	private String buildSyncrifyXml() {
		String NL = "\n";

		// Mirrors the four schedule fields into the template's SYNCRIFY_XML_DATA slot so
		// loadFromPlist can restore them later.
		String answer = //
				new StringBuilder("  <syncrify>").append(NL)//
						.append("      <sync_schedType>").append(this.scheduleType).append("</sync_schedType>")//
						.append(NL)//
						.append("      <sync_hour>").append(this.hour).append("</sync_hour>").append(NL)//
						.append("      <sync_minute>").append(this.minute).append("</sync_minute>").append(NL)//
						.append("      <sync_days>").append(this.days).append("</sync_days>").append(NL).append("  </syncrify>").toString();

		return answer;
	}

	/**
	 * Read schedule settings from an existing plist file.
	 * 
	 * @return true if XML from SYNCRIFY config was found and successfully loaded.
	 */
	private boolean loadFromPlist() {

		// An empty string from readEmbeddedXml is passed on as well; the outcome then rests on
		// PlistScheduleConfig.isConfigured.
		String xml = readEmbeddedXml();

		PlistScheduleConfig reader = new PlistScheduleConfig(xml);

		if (reader.isConfigured()) {
			reader.populateSchedule(this);
			return true;
		}

		return false;
	}

	/**
	 * Reload schedule settings from an existing plist file. Use this only if you
	 * know that a plist file exists.
	 * 
	 */
	public boolean reloadSettings() {

		// Relies on the installed flag captured at construction, so a plist written later by
		// saveSchedule is not seen by this instance.
		if (this.installed) {
			return loadFromPlist();
		} else {
			return false;
		}
	}

	public void saveSchedule() {

		try {

			// Without the bundled template nothing is written or unloaded.
			InputStream inputS = this.getClass().getResourceAsStream("/resources/mac.plist");
			if (inputS == null) {
				LoggingFW.log(40000, this, "mac.plist file not found. Cannot continue.");
				return;
			}

			String template = CommonUtils.readString(inputS);
			Hashtable<String, String> keywords = new Hashtable<String, String>();
			keywords.put("JAR_FILE_LOCATION", getJarLocation());
			keywords.put("PROFILE_LABEL", getLabel());
			keywords.put("PROFILE_NAME", this.profileName);
			keywords.put("WORKING_DIRECTORY", findWorkingDirectory());
			keywords.put("SCHEDULER_KEY", this.buildSchedulerXml());
			keywords.put("SYNCRIFY_XML_DATA", this.buildSyncrifyXml());

			// Keywords in the template are replaced using ## as their delimiter.
			template = CommonUtils.replaceKeywords(template, keywords, "##");

			// An existing agent is unloaded before its file is overwritten, so the following load
			// registers the new schedule instead of the old one.
			if (getPlistFile().exists()) {
				this.unloadProfile();
			}

			// Write file
			File plistFile = getPlistFile();
			if (!plistFile.getParentFile().exists()) {
				plistFile.getParentFile().mkdirs();
			}

			CommonUtils.writeString(plistFile, template);

			// Load the file so that it takes effect
			this.loadProfile();

		} catch (Exception e) {

			// Any failure is only logged; callers get no signal.
			LoggingFW.log(40000, this, "Unable to save schedule " + e.getMessage(), e);
		}
	}

	public void setScheduleType(int backupType) {
		this.scheduleType = backupType;
	}

	public void setDays(int day) {
		this.days = day;
	}

	public void setDaysFromString(String day) {
		// Null or non-numeric input leaves days unchanged, unlike the hour and minute string
		// setters, which throw NumberFormatException.
		if (day != null) {
			if (CommonUtils.isInt(day)) {
				this.days = Integer.parseInt(day);
			}
		}
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public void setHourFromString(String hour) {
		this.hour = Integer.parseInt(hour);
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public void setMinuteFromString(String minute) {
		this.minute = Integer.parseInt(minute);
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String describeSchedule() {

		// Example: hour 14, minute 5 and days 0x22 give "2:05 PM Monday, Friday"; hour 0 shows as
		// 12 AM and hour 12 as 12 PM. Days of 127 or more read "every day", and scheduleType is
		// not consulted.
		boolean am = this.hour < 12;

		String runningDays = "every day";
		if (this.days < 127) {
			runningDays = this.describeDays();
		}

		if (am) {

			int modifiedHour = this.hour == 0 ? 12 : this.hour;

			return new StringBuilder(String.valueOf(modifiedHour)).append(":").append(CommonUtils.padLeft("" + this.minute, 2, '0')).append(" AM ")
					.append(runningDays).toString();
		} else {

			int modifiedHour = this.hour == 12 ? 12 : this.hour - 12;

			return new StringBuilder(String.valueOf(modifiedHour)).append(":").append(CommonUtils.padLeft("" + this.minute, 2, '0')).append(" PM ")
					.append(runningDays).toString();

		}
	}

	private String describeDays() {

		StringBuffer answer = new StringBuffer();
		if ((this.days & 0x01) == 0x01) {
			answer.append("Sunday");
		}
		if ((this.days & 0x02) == 0x02) {
			answer.append(", Monday");
		}
		if ((this.days & 0x04) == 0x04) {
			answer.append(", Tuesday");
		}
		if ((this.days & 0x08) == 0x08) {
			answer.append(", Wednesday");
		}
		if ((this.days & 0x10) == 0x10) {
			answer.append(", Thursday");
		}
		if ((this.days & 0x20) == 0x20) {
			answer.append(", Friday");
		}
		if ((this.days & 0x40) == 0x40) {
			answer.append(", Saturday");
		}
		String result = answer.toString();
		// drop the leading separator when Sunday is not selected
		return result.startsWith(", ") ? result.substring(2) : result;
	}
}
