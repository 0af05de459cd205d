package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.ExcludedFile;

import javafx.scene.control.ListCell;

/**
 * A cell of the excluded-objects list: the excluded path.
 */
public class ExcludedListCell<T> extends ListCell<T> {
	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) setText(null);
		else setText(item instanceof ExcludedFile ? ((ExcludedFile) item).getPath() : item.toString());
	}
}
