package com.velronia.commonfx;

import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;

/**
 * A list whose items each carry a check box.
 */
public class CheckListView<T> extends ListView<T> {
	private final ListCheckModel<T> checkModel = new ListCheckModel<T>(getItems());

	public CheckListView() {
		setCellFactory(CheckBoxListCell.forListView(checkModel::flag));
	}

	public IndexedCheckModel<T> getCheckModel() {
		return checkModel;
	}
}
