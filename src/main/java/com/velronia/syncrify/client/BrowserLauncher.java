package com.velronia.syncrify.client;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;

import app.util.DesktopBrowser;

/**
 * Opens pages of the client in the desktop's web browser, and the tray icon of the web client.
 */
public class BrowserLauncher {
	private TrayIcon trayIcon;

	/** True when this desktop can open a web browser. */
	public boolean isAvailable() {
		return !GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
	}

	public boolean openUrl(String url) {
		return new DesktopBrowser().openInBrowser(url);
	}

	/** The address of the web client on this machine. */
	private String getClientUrl() {
		return "http://127.0.0.1:" + System.getProperty("embedded.tc.random.port", System.getProperty("custom.http.port.value", "80")) + "/";
	}

	/** Builds the tray icon: a click or "Open" opens the web client, "Exit" ends the client. */
	public void setupTray() {
		PopupMenu menu = new PopupMenu();
		MenuItem open = new MenuItem(LocalizedManager.getInstance().getMessage("MENU_OPEN_BROWSER"));
		open.addActionListener(e -> openUrl(getClientUrl()));
		MenuItem exit = new MenuItem(LocalizedManager.getInstance().getMessage("MENU_EXIT"));
		exit.addActionListener(e -> System.exit(0));
		menu.add(open);
		menu.add(exit);
		trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/images/logo16.png")), "Syncrify", menu);
		trayIcon.setImageAutoSize(true);
		trayIcon.addActionListener(e -> openUrl(getClientUrl()));
	}

	public void showTray() throws AWTException {
		SystemTray.getSystemTray().add(trayIcon);
		openUrl(getClientUrl());
	}
}
