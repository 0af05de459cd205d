package com.velronia.syncrify.client.syncribox;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.util.PackageBuilder;

import java.io.IOException;

/**
 * Creates a public link (send files, or a receive link) on the server for the package the Send/Receive dialog built.
 * The server operation that takes the package is not known to this code base (nothing in the tree sends or serves
 * it), so upload() reports that rather than guess a protocol; the dialog shows the message.
 */
public class PublicLinkUploader {
	private final PackageBuilder packageHolder;
	private final ProgressViewer viewer;
	private final SyncriBoxCredentials credentials;

	public PublicLinkUploader(PackageBuilder packageHolder, ProgressViewer viewer, SyncriBoxCredentials credentials) {
		this.packageHolder = packageHolder;
		this.viewer = viewer;
		this.credentials = credentials;
	}

	public void upload() throws IOException {
		throw new IOException("Creating public links is not supported by this client (server " + credentials.getServerUrl()
				+ ", " + packageHolder.getPaths().size() + " item(s))");
	}
}
