package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velronia.syncrify.api.FileStatusHolder;

import stubs.server.StandInServer;

/** The client's server calls against the stand-in server, with the client's config folder in a temp folder. */
class SyncriServerClientTest {
	@TempDir
	static Path dir;
	static StandInServer server;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("syncrify.custom.home", Files.createDirectories(dir.resolve("config")).toString());
		server = StandInServer.start(0, dir.resolve("server").toFile());
		server.addUser("ann@example.com", "pw1");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	private static ClientProfile2 profile(String name, File folder) {
		ClientProfile2 profile = new ClientProfile2(name);
		profile.setServerUrl(server.getUrl());
		profile.setUserEmail("ann@example.com");
		profile.setPassword("pw1");
		profile.addIncludedFolder(folder, "");
		profile.save(false);
		return profile;
	}

	@Test
	void uploadedProfileIsListedAndReadBackAndAWrongPasswordIsRefused() throws Exception {
		ClientProfile2 profile = profile("docs", Files.createDirectories(dir.resolve("docs")).toFile());
		new SyncriServerClient().uploadProfile(profile);

		StringBuffer error = new StringBuffer();
		assertTrue(new SyncriServerClient().listProfileNames(server.getUrl(), "ann@example.com", "pw1", false, error).contains("docs"));
		String fetched = new BackupRunner(null).fetchProfileXml(new SyncriServerClient().buildOperationUrl(server.getUrl(), "fpx"), "ann@example.com", "pw1", "docs.syncrify");
		assertTrue(fetched.contains("<profileName>docs</profileName>") && fetched.contains(server.getUrl()), fetched);
		assertNull(new SyncriServerClient().listProfileNames(server.getUrl(), "ann@example.com", "guess", false, error));
		assertEquals(LocalizedManager.getInstance().getMessage("ERROR_AUTH_FAILED"), error.toString());
	}

	@Test
	void fileReportComparesLocalFilesWithTheFilesTheServerHolds() throws Exception {
		File folder = Files.createDirectories(dir.resolve("photos")).toFile();
		ClientProfile2 profile = profile("pics", folder);
		String serverPath = profile.getIncludedObjects().get(0).getServerPath();
		File same = Files.write(folder.toPath().resolve("same.jpg"), "same".getBytes()).toFile();
		Files.write(folder.toPath().resolve("new.jpg"), "only here".getBytes());
		server.getStore().storeFile("ann@example.com", "pics", serverPath, "same.jpg", new ByteArrayInputStream("same".getBytes()), same.lastModified());
		server.getStore().storeFile("ann@example.com", "pics", serverPath, "gone.jpg", new ByteArrayInputStream("old".getBytes()), 1_600_000_000_000L);

		Map<String, Integer> status = new HashMap<>();
		for (FileStatusHolder one : profile.fetchFileReport(folder.getAbsolutePath(), folder, true, 0)) {
			status.put(one.getLocalFile().getName(), one.getStatus());
		}
		assertEquals(Map.of("same.jpg", FileStatusHolder.FS_FILE_MATCHED, "new.jpg", FileStatusHolder.FS_NEW_ON_CLIENT,
				"gone.jpg", FileStatusHolder.FS_NOT_FOUND_ON_CLIENT), status);

		FileStats quota = new SyncriServerClient().fetchQuota(server.getUrl(), "ann@example.com", "pw1", "pics");
		assertEquals(7, quota.profileDiskUsage); // the bytes the profile holds on the server
	}
}
