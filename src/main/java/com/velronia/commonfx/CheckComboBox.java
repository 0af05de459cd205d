package com.velronia.commonfx;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.cell.CheckBoxListCell;

/**
 * A drop down whose items each carry a check box; the button shows the checked items.
 */
public class CheckComboBox<T> extends ComboBox<T> {
	private final ListCheckModel<T> checkModel = new ListCheckModel<T>(getItems());

	public CheckComboBox() {
		// The check box passes its clicks to the row, whose pick toggles the check once (below)
		setCellFactory(list -> {
			ListCell<T> cell = CheckBoxListCell.forListView(checkModel::flag).call(list);
			cell.graphicProperty().addListener((o, was, now) -> { if (now != null) now.setMouseTransparent(true); });
			return cell;
		});
		// The button shows the checked items as its prompt text, which the combo box shows whenever nothing is selected
		checkModel.getCheckedItems().addListener((javafx.collections.ListChangeListener<T>) c -> showChecked());
		// Picking an item toggles its check instead of selecting it
		getSelectionModel().selectedItemProperty().addListener((o, was, now) -> {
			if (now == null) return;
			checkModel.flag(now).set(!checkModel.isChecked(now));
			javafx.application.Platform.runLater(() -> getSelectionModel().clearSelection());
		});
	}

	private void showChecked() {
		StringBuilder sb = new StringBuilder();
		for (T t : checkModel.getCheckedItems()) sb.append(sb.length() > 0 ? ", " : "").append(t);
		setPromptText(sb.toString());
	}

	public IndexedCheckModel<T> getCheckModel() {
		return checkModel;
	}
}
