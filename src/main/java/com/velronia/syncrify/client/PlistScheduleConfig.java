/*
 * Parses schedule settings embedded in a plist's XML and copies them into a LaunchAgentScheduler.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import app.config.XmlConfigStore;
import app.util.CommonUtils;

public class PlistScheduleConfig extends XmlConfigStore {

	private boolean configured=false;
	
	PlistScheduleConfig(String xml){
		// configured becomes true only after non-empty XML parses. Null or empty input leaves it
		// false without logging, while a parse failure logs an error.
		if(xml==null||xml.length()==0) {
			// No XML to read
		} else if(!super.readConfig(CommonUtils.stringStream(xml))) {
			LoggingFW.log(40000, this, "Unable to read Syncrify specific XML from plist file");		
		}else {
			configured=true;
		}
	}

	
	boolean isConfigured() {
		return configured;
	}
	
	
	public void populateSchedule(LaunchAgentScheduler plistHolder) { 
		// Each missing value defaults to 0.
		plistHolder.setScheduleType(getEmbeddedNodeValueInt("sync_schedType", 0));	
		plistHolder.setHour(getEmbeddedNodeValueInt("sync_hour", 0));
		plistHolder.setMinute(getEmbeddedNodeValueInt("sync_minute", 0));
		plistHolder.setDays(getEmbeddedNodeValueInt("sync_days",0));
	}
}
