package com.velronia.syncrify.client.fx;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

/**
 * Controller of OptionsDlg.fxml, the Options dialog of the Tools menu.
 */
public class OptionsDlgController {
	@FXML
	private Button btnClose;

	@FXML
	private void handleCloseClicked(ActionEvent event) {
		btnClose.getScene().getWindow().hide();
	}
}
