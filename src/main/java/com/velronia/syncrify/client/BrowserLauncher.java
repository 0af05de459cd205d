package com.velronia.syncrify.client;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;

import app.util.DesktopBrowser;

/**
 * Opens pages of the client in the desktop's web browser.
 */
public class BrowserLauncher {

	/** True when this desktop can open a web browser. */
	public boolean isAvailable() {
		return !GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
	}

	public boolean openUrl(String url) {
		return new DesktopBrowser().openInBrowser(url);
	}
}
