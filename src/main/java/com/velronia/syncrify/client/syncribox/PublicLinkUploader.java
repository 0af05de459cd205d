package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.util.PackageBuilder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.net2.HttpClient;
import app.util.Base64Codec;
import app.util.CommonUtils;
import app.util.ZipArchiver;

/**
 * Creates a public link (send files, or a receive link) on the server for the package the Send/Receive dialog built.
 * Server operation pbl: st=pkg posts the package XML and its expiry time and answers "ok|id", st=file posts one file
 * (Base64, a folder as its zip) of that package, st=done answers "ok|link". Anything else is the server's error.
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
		String serverUrl = new SyncriServerClient().buildOperationUrl(credentials.getServerUrl(), "pbl");
		File packageFile = packageHolder.buildPackageFile();
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("uid", credentials.getUid());
		parameters.put("pwd", credentials.getPwd());
		parameters.put("st", "pkg");
		parameters.put("exp", "" + packageHolder.getExpiryTime());
		parameters.put("data", CommonUtils.readFileToString(packageFile));
		packageFile.delete();
		parameters.put("id", post(serverUrl, parameters));

		List<String> paths = packageHolder.getPaths();
		List<String> names = packageHolder.getFileNames();
		for (int loop = 0; loop < paths.size(); loop++) {
			File oneFile = new File(paths.get(loop));
			if (oneFile.isDirectory()) {
				File zipFile = PackageBuilder.getZipFile(oneFile);
				try {
					ZipArchiver.zipFolder(oneFile.getAbsolutePath(), zipFile.getAbsolutePath());
				} catch (Exception e) {
					throw new IOException("Unable to zip " + oneFile + ". " + e.getMessage(), e);
				}
				oneFile = zipFile;
			}
			parameters.put("st", "file");
			parameters.put("fn", names.get(loop));
			parameters.put("data", Base64Codec.encodeToString(CommonUtils.readBytes(oneFile)));
			try {
				post(serverUrl, parameters);
			} finally {
				if (!oneFile.getAbsolutePath().equals(paths.get(loop))) oneFile.delete();		// the zip of a folder
			}
			viewer.updatePercentDone((loop + 1) * 100 / (paths.size() + 1));
		}

		parameters.remove("fn");
		parameters.remove("data");
		parameters.put("st", "done");
		String link = post(serverUrl, parameters);
		LoggingFW.log(20000, this, "Public link created: " + link);
		viewer.updatePercentDone(1000);
		viewer.publicLinkCreated(link);
	}

	/** Posts one request and returns what follows "ok|" in the answer */
	private String post(String serverUrl, Map<String, String> parameters) throws IOException {
		String answer = new HttpClient().postWithCharsetTimeout(serverUrl, parameters, "UTF-8", 300000).trim();
		if (!answer.startsWith("ok|")) {
			throw new IOException(answer);
		}
		return answer.substring(3);
	}
}
