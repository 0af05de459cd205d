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
		setCellFactory(CheckBoxListCell.forListView(checkModel::flag));
		ListCell<T> button = new ListCell<T>();
		setButtonCell(button);
		checkModel.getCheckedItems().addListener((javafx.collections.ListChangeListener<T>) c -> showChecked(button));
		// Picking an item toggles its check instead of selecting it
		getSelectionModel().selectedItemProperty().addListener((o, was, now) -> {
			if (now == null) return;
			checkModel.flag(now).set(!checkModel.isChecked(now));
			javafx.application.Platform.runLater(() -> { getSelectionModel().clearSelection(); showChecked(button); });
		});
	}

	private void showChecked(ListCell<T> button) {
		StringBuilder sb = new StringBuilder();
		for (T t : checkModel.getCheckedItems()) sb.append(sb.length() > 0 ? ", " : "").append(t);
		button.setText(sb.toString());
	}

	public IndexedCheckModel<T> getCheckModel() {
		return checkModel;
	}
}
