/*
 * Builds a separate JavaFX window for sending and receiving files. The constructor loads the
 * layout from FXML, wraps it in a 600x400 scene with the package's application.css, and gives the
 * stage, scene, credentials and server config to the FXML controller. showStage is called
 * afterwards to set the icon and bring the window up. A layout load failure is logged with its
 * stack trace and rethrown, so the constructor never returns a stage without a root.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.util.AuthConfig;

import java.io.IOException;
import java.io.InputStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import app.util.CommonUtils;

public class SendReceiveStage extends Stage {

	private SendReceiveDialogController controller;
	private Parent root;
	private Scene scene;
	private SyncriBoxCredentials credentials;
	private AuthConfig config;

	public SendReceiveStage(SyncriBoxCredentials credentials, AuthConfig conf) throws IOException {
		this.credentials = credentials;
		this.config = conf;
		
		// Create the dialog box from FXML
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/velronia/syncrify/client/syncribox/SendReceiveDialog.fxml"));
		LoggingFW.log(10000, "SendReceiveStage", "FXMLLoader initialized");

		try {
			// When the loader has no class loader set, this class's own loader is used, so the
			// FXML resolves its controller through the same loader that found this class.
			if (loader.getClassLoader() == null) {
				loader.setClassLoader(getClass().getClassLoader());
			}
			root = loader.load();
		} catch (IOException e) {
			String st = CommonUtils.stackTraceToString(e);
			LoggingFW.log(40000, this,
					"Unable to load SendReceiveDialog from fxml. Message: " + e.getMessage() + "\r\nStack Trace: " + st);

			throw e;
		}

		scene = new Scene(root, 600, 400); // update ui
		controller = loader.getController();
		// Both controller calls need the controller that load() creates, so they can only follow a
		// successful load.
		controller.setLabels(this, scene);
		controller.setCredentials(this.credentials, this.config);

		scene.getStylesheets().add(getClass().getResource("application.css").toExternalForm());

		setScene(scene);
	}

	/**
	 * Assigns the window icon and shows the dialog in front.
	 */
	public void showStage() {
		InputStream imageStream = this.getClass().getClassLoader().getResourceAsStream("images/SyncriBoxTray.png");
		if (imageStream != null) {
			LoggingFW.log(10000, "SendReceiveStage", "Assigning tray icon");
			getIcons().add(new Image(imageStream));
		}

		show();
		toFront();
	}

}
