/*
 * Answers profile schedule callbacks by building a new LaunchAgentScheduler for the given profile
 * on each call, so no schedule state is kept between calls.
 */
package com.velronia.syncrify.client;

import app.util.CommonUtils;

/**
 * Profile schedule handling backed by {@link LaunchAgentScheduler}.
 */
public class ScheduleProfileHandler implements ProfileCallback{

	@Override
	public boolean canSchedule(String profileID) {
		return true;
	}

	@Override
	public void deleteTask(String profileID) {
		LaunchAgentScheduler plistMgr = new LaunchAgentScheduler(profileID);
		plistMgr.deleteSchedule();
	}

	@Override
	public String getDescription(String profileID) {
		LaunchAgentScheduler plistMgr = new LaunchAgentScheduler(profileID);
		// Settings are reloaded before the installed check here, whereas hasSchedule checks
		// without reloading.
		plistMgr.reloadSettings();
		if(plistMgr.isInstalled()){
			StringBuffer answer = new StringBuffer();
			
			// Each label is padded to 10 characters so the values line up. Type 2 shows the minute
			// through a localized pattern, type 1 shows the scheduler's own description, and any
			// other type shows an error line without a line ending.
			String NL="\r\n";
			answer.append(CommonUtils.padRight(LocalizedManager.getInstance().getMessage("LBL_USER_ID"), 10, ' '));
			answer.append(System.getProperty("user.name")).append(NL);
			answer.append(CommonUtils.padRight(LocalizedManager.getInstance().getMessage("LBL_STATUS"), 10, ' '));
			answer.append("Schedule exists").append(NL);
			if(plistMgr.getScheduleType()==2) {
				answer.append(CommonUtils.padRight(LocalizedManager.getInstance().getMessage("LBL_SCHEDULE"), 10, ' '));
				answer.append(LocalizedManager.getInstance().getPatternMessage("LBL_SCHEDULE_EXISTS",plistMgr.getMinute())).append(NL);					
			}else if(plistMgr.getScheduleType()==1){
				answer.append(CommonUtils.padRight(LocalizedManager.getInstance().getMessage("LBL_SCHEDULE"), 10, ' '));
				answer.append(plistMgr.describeSchedule())
					.append(NL);
			}else{
				answer.append("Type:     Error");
			}
			return answer.toString();
		}else{
			return SCHEDULE_NONE_EXISTS;
		}
	}

	/**
	 * Returns true to indicate that we have a dialog box for editing the schedule pattern.
	 */
	@Override
	public boolean isSupported() {
		return true;
	}

	/**
	 * Opens a dialog box to edit the schedule information
	 * @param profileID - the profile name
	 */
	@Override
	public void addSchedule(String profileID) {

		 // The dialog receives this handler and is centered on the main window.
		 ScheduleDialog dlg = new ScheduleDialog(MainFrame.getInstance(), profileID, this);
		 dlg.setLocationRelativeTo(MainFrame.getInstance());
		 dlg.setVisible(true);
	}

	@Override
	public boolean hasSchedule(String profileID) {
		// First read the config for profile 
		LaunchAgentScheduler plistMgr = new LaunchAgentScheduler(profileID);
		return plistMgr.isInstalled();
	}

	@Override
	public long getNextRunTime(String profileID) {
		// Every profile gets -1; no next run time is computed.
		return -1;
	}
}
