package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.LocalizedManager;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Windows the fx screens share.
 */
public class ClientFxGlob {

	/** Shows a report (a backup log, an error log) in a read-only text window owned by the given window */
	public void displayBackupReport(String title, String text, Window owner) {
		Runnable task = () -> {
			TextArea area = new TextArea(text);
			area.setEditable(false);
			area.setWrapText(false);
			Stage aStage = new Stage();
			Button btnClose = new Button(LocalizedManager.getInstance().getMessage("BTN_CLOSE"));
			btnClose.setOnAction(e -> aStage.close());
			HBox buttons = new HBox(btnClose);
			buttons.setAlignment(Pos.CENTER_RIGHT);
			buttons.setPadding(new Insets(6));
			BorderPane pane = new BorderPane(area, null, null, buttons, null);
			aStage.setScene(new Scene(pane, 700, 500));
			aStage.setTitle(title);
			if (owner != null) aStage.initOwner(owner);
			aStage.initModality(Modality.WINDOW_MODAL);
			aStage.show();
		};
		if (Platform.isFxApplicationThread()) task.run();
		else Platform.runLater(task);
	}
}
