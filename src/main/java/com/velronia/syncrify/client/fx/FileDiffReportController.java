package com.velronia.syncrify.client.fx;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

/**
 * Controller of FileDiffReportDlg.fxml: asks whether to skip matching files, starts the report
 * through the viewer, and aborts it when cancelled while it runs.
 */
public class FileDiffReportController {
	@FXML private Label lblFilePath;
	@FXML private CheckBox chkSkipMatchedFiles;
	@FXML private Button btnStart;
	@FXML private Button btnCancel;

	private ClientFxOperations viewer;
	private volatile boolean aborted;
	private volatile boolean running;

	public void setViewer(ClientFxOperations viewer) {
		this.viewer = viewer;
	}

	public void setFilePath(String path) {
		lblFilePath.setText(path);
	}

	public boolean isAborted() {
		return aborted;
	}

	public boolean isSkipMatchedFiles() {
		return chkSkipMatchedFiles.isSelected();
	}

	/** Closes the dialog; called by the viewer once the report is done */
	public void close() {
		running = false;
		if (Platform.isFxApplicationThread()) btnCancel.getScene().getWindow().hide();
		else Platform.runLater(() -> btnCancel.getScene().getWindow().hide());
	}

	@FXML
	private void handleStartClicked(ActionEvent event) {
		aborted = false;
		running = true;
		btnStart.setDisable(true);
		chkSkipMatchedFiles.setDisable(true);
		viewer.runFileDiffReportMT();
	}

	@FXML
	private void handleCancelClicked(ActionEvent event) {
		if (running) aborted = true;
		else close();
	}
}
