package com.velronia.syncrify.client.plugin;

/**
 * Settings shared by the database plugins: the name shown to the user and whether the plugin is on.
 */
public class PluginConfig {
	private String  friendlyName;
	private boolean enabled = true;

	public String getFriendlyName() {
		return friendlyName;
	}
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	/** A plugin is usable once it is enabled and has a name */
	public boolean isValid() {
		return enabled && friendlyName != null && friendlyName.trim().length() > 0;
	}
}
