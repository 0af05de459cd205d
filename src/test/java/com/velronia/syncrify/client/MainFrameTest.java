package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StandInServer;

/**
 * The Swing main window (client type 1), driven by its buttons and answered at its dialogs, against the stand-in; and its
 * encrypt/decrypt dialog, which offers the log of the files it could not process.
 */
class MainFrameTest {
	private static final String LOGIN = "sue@example.com";
	@TempDir
	static Path dir;
	static StandInServer server;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("syncrify.custom.home", Files.createDirectories(dir.resolve("config")).toString());
		server = StandInServer.start(0, dir.resolve("server").toFile());
		server.addUser(LOGIN, "secret");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void backupAndRestoreThroughTheMainWindow() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("docs"));
		Files.writeString(folder.resolve("a.txt"), "alpha");
		ClientProfile2 profile = new ClientProfile2("docs");
		profile.setServerUrl(server.getUrl());
		profile.setUserEmail(LOGIN);
		profile.setPassword("secret");
		profile.addIncludedFolder(folder.toFile(), "");
		profile.save(false);
		new SyncriServerClient().uploadProfile(profile); // as the window's Save does

		MainFrame[] frame = new MainFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			SyncrifyClient.getInstance().clientType = 1;
			MainFrame.loadButtonTexts();
			frame[0] = MainFrame.getInstance();
			frame[0].setVisible(true);
		});

		click(frame[0], MainFrame.backupButtonText);
		click(null, LocalizedManager.getInstance().getMessage("BTN_NO")); // "see the log?"
		File onServer = new File(new File(server.getStore().filesRoot(LOGIN, "docs"), profile.getIncludedObjects().get(0).getServerPath()), "a.txt");
		assertEquals("alpha", Files.readString(onServer.toPath()));

		Files.delete(folder.resolve("a.txt"));
		click(frame[0], MainFrame.restoreButtonText);
		click(null, LocalizedManager.getInstance().getMessage("BTN_YES")); // the restore question
		click(null, LocalizedManager.getInstance().getMessage("BTN_NO"));
		assertEquals("alpha", Files.readString(folder.resolve("a.txt")));

		// a changed file backed up again keeps the first copy as an older version; Tools > Utilities > Delete Older Versions removes it
		Files.writeString(folder.resolve("a.txt"), "alpha, changed");
		click(frame[0], MainFrame.backupButtonText);
		click(null, LocalizedManager.getInstance().getMessage("BTN_NO"));
		File versions = server.getStore().versionsRoot(LOGIN, "docs");
		assertTrue(versions.isDirectory(), "the first copy is kept as an older version");
		SwingUtilities.invokeLater(menuItem(frame[0].getJMenuBar(), LocalizedManager.getInstance().getMessage("MENU_REMOVE_VERSION"))::doClick);
		click(null, UIManager.getString("OptionPane.yesButtonText")); // the question
		click(null, UIManager.getString("OptionPane.okButtonText")); // the answer
		assertEquals(LocalizedManager.getInstance().getMessage("LBL_SUCCESS"), lastMessage);
		assertFalse(versions.exists(), "the older versions are gone from the server");
		assertEquals("alpha, changed", Files.readString(onServer.toPath()));
		SwingUtilities.invokeAndWait(frame[0]::dispose);
	}

	@Test
	void encryptDecryptDialogOffersTheLogOfAFileItCouldNotDecrypt() throws Exception {
		Path plain = Files.writeString(dir.resolve("plain.txt"), "not encrypted");
		EncryptDecryptDialog[] dialog = new EncryptDecryptDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new EncryptDecryptDialog(null); // as Tools > Encrypt/Decrypt files opens it, modal
			((JComboBox<?>) component(dialog[0], JComboBox.class)).setSelectedIndex(1); // decrypt
			((JTextField) component(dialog[0], JTextField.class)).setText(plain.toString());
			((JPasswordField) component(dialog[0], JPasswordField.class)).setText("s3cret");
		});
		SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
		click(dialog[0], LocalizedManager.getInstance().getMessage("BTN_START_PROCESSING"));
		click(null, LocalizedManager.getInstance().getMessage("BTN_NO")); // "see the log with errors?"
		assertEquals(LocalizedManager.getInstance().getMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS"), lastMessage);
		assertEquals("not encrypted", Files.readString(plain));
		SwingUtilities.invokeAndWait(dialog[0]::dispose);
	}

	/** The first visible component of exactly this class. */
	static Component component(Container c, Class<?> type) {
		for (Component child : c.getComponents()) {
			Component found = child.isVisible() && child.getClass() == type ? child : child instanceof Container ? component((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The menu item with this text, in the menus of the bar and their submenus. */
	static JMenuItem menuItem(MenuElement menu, String text) {
		for (MenuElement child : menu.getSubElements()) {
			if (child instanceof JMenuItem && text.equals(((JMenuItem) child).getText())) {
				return (JMenuItem) child;
			}
			JMenuItem found = menuItem(child, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The message of the dialog answered last by {@link #click}. */
	static Object lastMessage;

	/** Clicks the enabled button with this text, in the window given or else in a dialog, once it shows. */
	static void click(Window window, String text) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			for (Window w : window != null ? new Window[] { window } : Window.getWindows()) {
				AbstractButton button = w.isShowing() && (window != null || w != MainFrame.getInstance()) ? find(w, text) : null;
				if (button != null) {
					JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, button);
					lastMessage = pane == null ? null : pane.getMessage();
					SwingUtilities.invokeLater(button::doClick);
					Thread.sleep(500);
					return;
				}
			}
			Thread.sleep(200);
		}
		fail("No button " + text + " showed");
	}

	static AbstractButton find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && child.isShowing() && child.isEnabled() && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			if (child instanceof Container) {
				AbstractButton found = find((Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
