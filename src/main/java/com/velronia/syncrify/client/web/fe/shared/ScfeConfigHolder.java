package com.velronia.syncrify.client.web.fe.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings the web front end needs: OS details, profile name, the localized menu texts and the plugins on offer.
 */
public class ScfeConfigHolder implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fileSeparator;
	private String osName;
	private String profileName;
	private String pleaseWait;
	private Map<String, String> menuItems = new HashMap<String, String>();
	private List<String> availablePlugin = new ArrayList<String>();
	private boolean blockDiffSupported;

	public String getFileSeparator() {
		return fileSeparator;
	}

	public void setFileSeparator(String fileSeparator) {
		this.fileSeparator = fileSeparator;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getPleaseWait() {
		return pleaseWait;
	}

	public void setPleaseWait(String pleaseWait) {
		this.pleaseWait = pleaseWait;
	}

	public void addMenuItem(String key, String text) {
		menuItems.put(key, text);
	}

	public String getMenuItem(String key) {
		return menuItems.get(key);
	}

	public List<String> getAvailablePlugin() {
		return availablePlugin;
	}

	public void setAvailablePlugin(List<String> availablePlugin) {
		this.availablePlugin = availablePlugin;
	}

	public boolean isBlockDiffSupported() {
		return blockDiffSupported;
	}

	public void setBlockDiffSupported(boolean blockDiffSupported) {
		this.blockDiffSupported = blockDiffSupported;
	}
}
