/*
 * Reuses the parent launchd registration with its own label and template, always as a per-user
 * agent, never as root.
 */
package com.velronia.syncrify.client;

public class MacStatViewerService extends MacLaunchdService {

	@Override
	protected String getLabel() {		
		return "com.velronia.syncrify.statviewer";
	}

	@Override
	protected String getPlistTemplatePath() {
		return "/resources/macStatViewer.plist";
	}
	
	@Override
	protected boolean isRunAsRoot() {
		return false;
	}
}
