package com.velronia.syncrify.client.syncribox;

/**
 * The choices last made in the Send/Receive dialog, offered again the next time it opens.
 */
public class SendReceiveSettings {
	private static final SendReceiveSettings instance = new SendReceiveSettings();

	private String email;
	private String expiration;
	private String name;
	private boolean openBrowser;
	private boolean copyToClipboard;

	public static SendReceiveSettings getInstance() {
		return instance;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getExpiration() {
		return expiration;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isOpenBrowser() {
		return openBrowser;
	}

	public void setOpenBrowser(boolean openBrowser) {
		this.openBrowser = openBrowser;
	}

	public boolean isCopyToClipboard() {
		return copyToClipboard;
	}

	public void setCopyToClipboard(boolean copyToClipboard) {
		this.copyToClipboard = copyToClipboard;
	}
}
