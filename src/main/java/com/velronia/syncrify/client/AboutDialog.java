package com.velronia.syncrify.client;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Shows the client's version and build number.
 */
public class AboutDialog {

	private final JFrame owner;

	public AboutDialog(JFrame owner) {
		this.owner = owner;
	}

	public void showDialog() {
		String title = LocalizedManager.getInstance().getPatternMessage("MENU_ABOUT_SYNCRIFY", "Syncrify");
		JOptionPane.showMessageDialog(owner, "Syncrify Client " + web.BuildInfo.getInstance().getVersionString()
				+ " (build " + web.BuildInfo.getInstance().getBuildNumber() + ")", title, JOptionPane.INFORMATION_MESSAGE);
	}
}
