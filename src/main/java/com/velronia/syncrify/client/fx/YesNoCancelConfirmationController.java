package com.velronia.syncrify.client.fx;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

/**
 * Controller of YesNoCancelWithConfirmation.fxml. The answer is 0 when cancelled, 1 to remove the
 * entry and delete its files on the server, 2 to remove the entry only.
 */
public class YesNoCancelConfirmationController {
	@FXML private Label lblHeader;
	@FXML private Button btnYes;
	@FXML private Button btnNo;
	@FXML private Button btnCancel;

	private int answer;

	public void setHeader(String header) {
		lblHeader.setText(header);
	}

	public int getAnswer() {
		return answer;
	}

	@FXML
	private void handleYesClicked(ActionEvent event) {
		close(1);
	}

	@FXML
	private void handleNoClicked(ActionEvent event) {
		close(2);
	}

	@FXML
	private void handleCancelClicked(ActionEvent event) {
		close(0);
	}

	private void close(int answer) {
		this.answer = answer;
		btnCancel.getScene().getWindow().hide();
	}
}
