/*
 * Configures the SyncriBox launchd service for MacLaunchdService with a fixed label, the
 * macSyncriBox.plist template, the SyncriBox executable name and a non-root run. It adds a
 * stricter completeness check on the generated plist and supplies the app bundle path found from
 * user.dir as the phrase to verify.
 */
package com.velronia.syncrify.client;

import java.util.ArrayList;
import java.util.List;

public class SyncriBoxSetup extends MacLaunchdService {

	@Override
	protected String getLabel() {
		return "com.velronia.syncrify.syncribox";
	}

	@Override
	protected String getPlistTemplatePath() {
		return "/resources/macSyncriBox.plist";
	}

	@Override
	protected String getExecutableName(String appFileName) {
		return "SyncriBox";
	}

	@Override
	protected boolean isRunAsRoot() {
		return false;
	}

	@Override
	protected boolean isPlistComplete(String generatedPlist) {

		if (!super.isPlistComplete(generatedPlist)) {
			return false;
		} else {

			// make sure app path value was resolved.
			String appPath = this.getExecutableName(ServiceKind.SyncriBox);
			// Only this failure sets errorMessage; a leftover placeholder below returns false
			// without a message.
			if (appPath == null || appPath.isEmpty()) {
				this.errorMessage = "Unable to located the path for the app.";
				return false;
			}

			int pos = generatedPlist.indexOf("##EXE_PATH##");

			if (pos > 0) { // placeholder still present, so the path was not substituted
				return false;
			}

			return true;
		}
	}

	@Override
	protected List<String> getVerificationPhrases() {
		List<String> answer = new ArrayList<>();
		answer.add(findAppBundle(System.getProperty("user.dir")));
		return answer;
	}

}
