package com.velronia.syncrify.client.fx;

import static com.velronia.syncrify.client.fx.FxThread.onFx;
import static com.velronia.syncrify.client.fx.FxThread.startToolkit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.MainFrame;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;
import stubs.server.StandInServer;

/**
 * The JavaFX shell as ClientFX opens it: a backup and a restore of the whole profile, against the stand-in server; and its
 * encrypt/decrypt dialog, which offers the log of the files it could not process.
 */
class ClientFXShellTest {
	private static final String LOGIN = "fx@example.com";
	@TempDir
	static Path dir;

	@Test
	void backupAndRestoreThroughTheShell() throws Exception {
		System.setProperty("syncrify.custom.home", Files.createDirectories(dir.resolve("config")).toString());
		StandInServer server = StandInServer.start(0, dir.resolve("server").toFile());
		server.addUser(LOGIN, "secret");
		Path folder = Files.createDirectories(dir.resolve("docs/sub"));
		Files.writeString(folder.resolve("b.txt"), "bravo");
		Files.writeString(folder.resolveSibling("a.txt"), "alpha");
		ClientProfile2 profile = new ClientProfile2("fxshell");
		profile.setServerUrl(server.getUrl());
		profile.setUserEmail(LOGIN);
		profile.setPassword("secret");
		profile.addIncludedFolder(folder.getParent().toFile(), "");
		profile.save(false);

		startToolkit();
		MainFrame.loadButtonTexts();		// as SyncrifyClient does before it launches ClientFX
		Stage shell = onFx(() -> {
			Stage stage = new Stage();
			new ClientFX().start(stage);
			((ComboBox<String>) stage.getScene().lookup("#cmbProfiles")).getSelectionModel().select("fxshell");
			return stage;
		});
		try {
			onFx(() -> { ((Button) shell.getScene().lookup("#btnBackup")).fire(); return null; });
			assertTrue(answerNo(shell).contains("finished successfully"));
			File onServer = new File(server.getStore().filesRoot(LOGIN, "fxshell"), "docs");
			assertEquals("alpha", Files.readString(onServer.toPath().resolve("a.txt")));
			assertEquals("bravo", Files.readString(onServer.toPath().resolve("sub/b.txt")));

			Files.delete(folder.resolve("b.txt"));
			Files.writeString(folder.resolveSibling("a.txt"), "changed");
			folder.resolveSibling("a.txt").toFile().setLastModified(System.currentTimeMillis() - 86_400_000L);
			String restoreAll = LocalizedManager.getInstance().getMessage("PPM_RESTORE_ALL_FILES");
			onFx(() -> { menuItem(((TreeView<?>) shell.getScene().lookup("#trvFiles")).getContextMenu().getItems(), restoreAll).fire(); return null; });
			assertFalse(answerNo(shell).isEmpty());
			assertEquals("bravo", Files.readString(folder.resolve("b.txt")));
			assertEquals("alpha", Files.readString(folder.resolveSibling("a.txt")));
		} finally {
			onFx(() -> { shell.hide(); return null; });
			server.stop();
		}
	}

	@Test
	void encryptDecryptDialogOffersTheLogOfAFileItCouldNotDecrypt() throws Exception {
		Path plain = Files.writeString(dir.resolve("plain.txt"), "not encrypted");
		startToolkit();
		Stage dialog = onFx(() -> {
			Stage stage = new Stage(); // as the shell's handleEncryptDecrypt opens it
			stage.setScene(new Scene(new FXMLLoader(ClientFXOuterShellController.class.getResource("EncryptDecryptDlg.fxml")).load()));
			stage.show();
			((TextField) stage.getScene().lookup("#txtPath")).setText(plain.toString());
			((TextField) stage.getScene().lookup("#txtPassword")).setText("s3cret");
			((ComboBox<?>) stage.getScene().lookup("#cmbConvType")).getSelectionModel().select(1); // decrypt
			((Button) stage.getScene().lookup("#btnStart")).fire();
			return stage;
		});
		try {
			assertEquals(LocalizedManager.getInstance().getMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS"), answerNo(dialog));
			assertEquals("not encrypted", Files.readString(plain));
		} finally {
			onFx(() -> { dialog.hide(); return null; });
		}
	}

	/** The item of a context menu or of its sub menus with the text, null if none */
	private static MenuItem menuItem(Iterable<MenuItem> items, String text) {
		for (MenuItem item : items) {
			MenuItem found = text.equals(item.getText()) ? item : item instanceof Menu ? menuItem(((Menu) item).getItems(), text) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** Waits for the question the shell asks once a job ends, answers its last button (No) and returns its text. */
	private static String answerNo(Stage shell) throws Exception {
		for (int i = 0; i < 600; i++) {
			String text = onFx(() -> {
				for (Window w : Window.getWindows()) {
					Node pane = w == shell || !w.isShowing() ? null : w.getScene().getRoot().lookup(".dialog-pane");
					if (pane instanceof DialogPane) {
						DialogPane dialog = (DialogPane) pane;
						ButtonType last = dialog.getButtonTypes().get(dialog.getButtonTypes().size() - 1);
						((Button) dialog.lookupButton(last)).fire();
						return dialog.getContentText();
					}
				}
				return null;
			});
			if (text != null) return text;
			Thread.sleep(100);
		}
		throw new AssertionError("The shell asked nothing within a minute");
	}
}
