package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.syncrify.client.ClientException;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.MainFrame;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;
import com.velronia.syncrify.util.ClientBranding;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * FX dialog of the bare metal plugin: picks the drive to image and the drive the image goes to
 */
public class BareMetalPluginDlgController implements Initializable {

	private BareMetalPlugin thePlugin;
	private boolean proceed;

	@FXML
	private Label lblHeader;
	@FXML
	private Label lblSourceDrive;
	@FXML
	private Label lblDestinationDrive;
	@FXML
	private ComboBox<String> cmbSourceDrive;
	@FXML
	private ComboBox<String> cmbDestinationDrive;
	@FXML
	private Button btnOkay;
	@FXML
	private Button btnCancel;
	@FXML
	private ImageView imgWhatIsThis;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		lblHeader.setText(LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS"));
		lblSourceDrive.setText(LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_SOURCE") + ":");
		lblDestinationDrive.setText(LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_DESTINATION") + ":");
		btnOkay.setText(LocalizedManager.getInstance().getMessage("BTN_OK"));
		btnCancel.setText(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		btnOkay.setGraphic(new ImageView("images/save.gif"));
		btnCancel.setGraphic(new ImageView("images/cross.gif"));
		imgWhatIsThis.setImage(new Image("/images/help.gif"));
		for (File root : File.listRoots()) {
			cmbSourceDrive.getItems().add(root.getAbsolutePath());
			cmbDestinationDrive.getItems().add(root.getAbsolutePath());
		}
	}

	public void setPlugin(BareMetalPlugin aPlugin) {
		thePlugin = aPlugin;
		cmbSourceDrive.getSelectionModel().select(aPlugin.getBareMetalParams().getSourceDrive());
		cmbDestinationDrive.getSelectionModel().select(aPlugin.getBareMetalParams().getDestinationDrive());
	}

	public boolean isProceed() {
		return proceed;
	}

	@FXML
	protected void handleMouseClickedOnWIT(MouseEvent event) {
		MainFrame.getInstance().openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyBareMetalSource.htm");
	}

	@FXML
	protected void handleCancelClicked(ActionEvent event) {
		((Stage) btnCancel.getScene().getWindow()).close();
	}

	@FXML
	protected void handleOkayClicked(ActionEvent event) {
		String field = cmbSourceDrive.getValue() == null ? "LBL_BARE_METAL_SOURCE"
				: cmbDestinationDrive.getValue() == null ? "LBL_BARE_METAL_DESTINATION" : null;
		if (field != null) {
			showError(LocalizedManager.getInstance().getPatternMessage("ERROR_BLANK_FIELD", LocalizedManager.getInstance().getMessage(field)));
			return;
		}
		thePlugin.getBareMetalParams().setSourceDrive(cmbSourceDrive.getValue());
		thePlugin.getBareMetalParams().setDestinationDrive(cmbDestinationDrive.getValue());
		try {
			BareMetalPluginDlg.saveScriptParams(thePlugin.getParams(), thePlugin.getBareMetalParams());
		} catch (ClientException e) {
			showError("Error: " + e.getMessage());
			return;
		}
		proceed = true;
		((Stage) btnOkay.getScene().getWindow()).close();
	}

	private void showError(String error) {
		new ClientFXOuterShellController().displayError(error);
	}
}
