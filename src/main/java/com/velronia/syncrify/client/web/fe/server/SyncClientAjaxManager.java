package com.velronia.syncrify.client.web.fe.server;

/**
 * Holds the provider (DefaultSyncClient) that answers the web front end's AJAX calls.
 */
public class SyncClientAjaxManager {
	private static SyncClientAjaxManager instance = new SyncClientAjaxManager();

	private DefaultSyncClient provider;

	private SyncClientAjaxManager() {
	}

	public static SyncClientAjaxManager getInstance() {
		return instance;
	}

	public DefaultSyncClient getProvider() {
		return provider;
	}

	public void setProvider(DefaultSyncClient provider) {
		this.provider = provider;
	}
}
