package com.velronia.syncrify.client.syncribox;

import static com.velronia.syncrify.client.fx.FxThread.onFx;
import static com.velronia.syncrify.client.fx.FxThread.startToolkit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velronia.syncrify.api.SyncriBoxCredentials;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;
import stubs.server.StandInServer;

/** SyncriBox as its user drives it under Xvfb: sign-in and sync from its window, and a send link from its dialog. */
class SyncriBoxTest {
	private static Path dir;
	private static StandInServer server;
	private static String userHome;

	@BeforeAll
	static void startServerAndFx() throws Exception {
		dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "syncribox").toAbsolutePath();
		System.setProperty("syncrify.custom.home", Files.createDirectories(dir.resolve("config")).toString());
		System.setProperty("syncribox.root", dir.toString());
		server = StandInServer.start(0, dir.resolve("server").toFile());
		server.addUser("alice", "secret1");
		userHome = System.setProperty("user.home", dir.toString()); // the shared-projects folder is made there
		startToolkit();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
		System.setProperty("user.home", userHome);
	}

	@Test
	void signInFromTheWindowSyncsTheFolderAndItsLaterChanges() throws Exception {
		Path home = Files.createDirectories(dir.resolve("SyncriBox"));
		Files.writeString(home.resolve("one.txt"), "first");
		Files.writeString(new File(server.getStore().userFolder("alice"), "shared.txt").toPath(), "p1|Plans|Plans||0|\n");
		Stage stage = onFx(() -> {
			Stage s = new Stage();
			new SyncriBoxMain().start(s);
			return s;
		});
		Scene scene = stage.getScene();
		onFx(() -> {
			((TextInputControl) scene.lookup("#serverUrl")).setText(server.getUrl());
			((TextInputControl) scene.lookup("#uid")).setText("alice");
			((TextInputControl) scene.lookup("#pwd")).setText("wrong");
			return null;
		});
		Platform.runLater(((ButtonBase) scene.lookup("#btnTest"))::fire);
		assertTrue(closeDialog().contains("Authentication failed"));

		onFx(() -> {
			((TextInputControl) scene.lookup("#pwd")).setText("secret1");
			return null;
		});
		Platform.runLater(((ButtonBase) scene.lookup("#btnTest"))::fire);
		closeDialog();
		assertEquals(home.toString(), onFx(() -> ((ListView<FolderItem>) scene.lookup("#folders")).getItems().get(0).path));
		Platform.runLater(((ButtonBase) scene.lookup("#btnOk"))::fire);

		File onServer = new File(server.getStore().filesRoot("alice", "sboxp_alice"), "SyncriBox/one.txt");
		waitFor(() -> onServer.isFile() && Files.readString(onServer.toPath()).equals("first"));
		Files.writeString(home.resolve("one.txt"), "second");
		waitFor(() -> Files.readString(onServer.toPath()).equals("second"));
		// the project shared with alice is a folder of the sync too; written again if the watcher missed it while the last backup ended
		File sharedOnServer = new File(server.getStore().filesRoot("alice", "sboxp_alice"), "Plans/todo.txt");
		for (int tries = 0; tries < 3 && !sharedOnServer.isFile(); tries++) {
			Files.writeString(dir.resolve("SharedProjects/Plans/todo.txt"), "shared " + tries);
			for (int i = 0; i < 60 && !sharedOnServer.isFile(); i++) Thread.sleep(500);
		}
		assertTrue(sharedOnServer.isFile());
	}

	@Test
	void sendLinkServesTheTwoFiles() throws Exception {
		Path a = Files.writeString(dir.resolve("a.txt"), "file a");
		Path b = Files.writeString(dir.resolve("b.txt"), "file b");
		SyncriBoxCredentials credentials = new SyncriBoxCredentials();
		credentials.setServerUrl(server.getUrl());
		credentials.setUid("alice");
		credentials.setPwd("secret1");
		Scene scene = onFx(() -> {
			SendReceiveStage stage = new SendReceiveStage(credentials, null);
			stage.showStage();
			Scene s = stage.getScene();
			((ListView<String>) s.lookup("#lstFiles")).getItems().addAll(a.toString(), b.toString()); // as dropped
			((TextInputControl) s.lookup("#txtName")).setText("Bob");
			((TextInputControl) s.lookup("#txtEmail")).setText("bob@example.test");
			((ButtonBase) s.lookup("#btnOkay")).fire();
			return s;
		});
		closeDialog(); // the link was created
		assertTrue(onFx(() -> !scene.getWindow().isShowing()));

		String mail = "";
		for (File one : server.getMailFolder().listFiles()) {
			if (Files.readString(one.toPath()).contains("To: bob@example.test")) mail = Files.readString(one.toPath());
		}
		Matcher link = Pattern.compile("http://\\S+").matcher(mail);
		assertTrue(link.find(), mail);
		Map<String, String> served = new TreeMap<>();
		try (InputStream in = new URL(link.group()).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) served.put(entry.getName(), new String(zip.readAllBytes()));
		}
		assertEquals(Map.of("a.txt", "file a", "b.txt", "file b"), served);
	}

	/** Waits for the message or dialog the program shows, closes it and returns its text. */
	private static String closeDialog() throws Exception {
		for (int tries = 0; tries < 300; tries++) {
			String text = onFx(() -> {
				for (Window w : Window.getWindows()) {
					if (w.getScene().getRoot() instanceof DialogPane) {
						w.hide();
						return String.valueOf(((DialogPane) w.getScene().getRoot()).getContentText());
					}
				}
				return null;
			});
			if (text != null) return text;
			Thread.sleep(200);
		}
		throw new AssertionError("No dialog was shown");
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int tries = 0; tries < 180 && !condition.call(); tries++) Thread.sleep(500);
		assertTrue(condition.call());
	}
}
