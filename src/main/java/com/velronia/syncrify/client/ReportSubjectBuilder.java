/*
 * Builds the email subject for a backup report in three variants: failure, success and success
 * with errors. Each variant picks its template in the same order. It takes a non-blank value from
 * the local ClientProfile first, then a non-empty value given to the matching setter, then a
 * localized default that includes the profile name. The chosen template then goes through
 * replacePlaceholders, which fills in the profile name, host addresses, host name and login.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import app.util.CommonUtils;
import app.util.HostInfo;

/**
 * This class contains logic to build the email subject for 
 * backup report 
 */
public class ReportSubjectBuilder {
	
	/**
	 * An empty string means unset, and the build methods move on to the localized default while
	 * these stay empty.
	 */
	private String failureSubject = "";
	private String successSubject = ""; 
	private String successWithErrorsSubject = "";
	
	private String replacePlaceholders(String original, String profileName, String login) {
		// For example, "##PROFILE_NAME## failed on ##HOST_NAME##" with profile Docs becomes "Docs
		// failed on " followed by the host name.
		try {
			String modified = CommonUtils.replaceFirst(original, "##PROFILE_NAME##", profileName);
			modified = CommonUtils.replaceFirst(modified, "##IP_ADDRESS##", HostInfo.getLocalIP());
			modified = CommonUtils.replaceFirst(modified, "##ALL_IP_ADDRESS##", CommonUtils.join(HostInfo.getLocalIPAddresses(), ", "));
			modified = CommonUtils.replaceFirst(modified, "##HOST_NAME##", HostInfo.getHostName2());
			modified = CommonUtils.replaceFirst(modified, "##LOGIN##", login);
			
			return modified; 
		}catch(Throwable e) {
			LoggingFW.log(40000, this, "Unable to replace report subject. " + e.getMessage());
		}
		return original;
	}

	public String buildFailureSubject(ClientProfile2 profile) {
		String localConfigValue = com.velronia.syncrify.client.ClientProfile.getInstance().getFailureEmailSubject();
		String finalSubject;

		// The local value must contain non-whitespace text to be used. The setter value only has
		// to be non-empty, so a subject of spaces given to the setter is still used.
		if (localConfigValue != null && localConfigValue.trim().length() > 0) {
			finalSubject = localConfigValue;
		} else if (!failureSubject.isEmpty()) {
			finalSubject = failureSubject;
		}else {
			finalSubject = LocalizedManager.getInstance().getPatternMessage("LM_BACKUP_EMAIL_SUBJECT_FAILURE", profile.getProfileName());			
		}
		// The login placeholder is filled from the profile's user email.
		return replacePlaceholders(finalSubject, profile.getProfileName(), profile.getUserEmail());
	}
	
	public String buildSuccessSubject(ClientProfile2 profile) {
		String localConfigValue = com.velronia.syncrify.client.ClientProfile.getInstance().getSuccessEmailSubject();
		String finalSubject;

		if (localConfigValue != null && localConfigValue.trim().length() > 0) {
			finalSubject = localConfigValue;
		} else if (!successSubject.isEmpty()) {
			finalSubject = successSubject;
		} else {
			finalSubject = LocalizedManager.getInstance().getPatternMessage("LM_BACKUP_EMAIL_SUBJECT_SUCCESS",	profile.getProfileName());			
		}
		return replacePlaceholders(finalSubject, profile.getProfileName(), profile.getUserEmail());
		
	}
	
	public String buildSuccessWithErrorsSubject(ClientProfile2 profile) {
		String localConfigValue = com.velronia.syncrify.client.ClientProfile.getInstance().getPartialSuccessEmailSubject();
		String finalSubject;

		if (localConfigValue != null && localConfigValue.trim().length() > 0) {
			finalSubject = localConfigValue;
		} else if (!successWithErrorsSubject.isEmpty()){
			finalSubject = successWithErrorsSubject;
		}else {
			finalSubject = LocalizedManager.getInstance().getPatternMessage("LOG_BACKUP_FINISH_SUCCESS_WITH_ERRORS",	profile.getProfileName());
		}
		return replacePlaceholders(finalSubject, profile.getProfileName(), profile.getUserEmail());
	}

	public void setFailureSubject(String cesFailure) {
		failureSubject = cesFailure;		
	}

	public void setSuccessSubject(String cesSuccess) {
		successSubject = cesSuccess; 
	}

	public void setSuccessWithErrorsSubject(String cesSuccessWithErrors) {
		successWithErrorsSubject = cesSuccessWithErrors;
		
	}
}
