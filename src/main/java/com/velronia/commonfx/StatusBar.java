package com.velronia.commonfx;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A status line: a text on the left and other items on the right.
 */
public class StatusBar extends HBox {
	private final Label label = new Label();
	private final HBox right = new HBox(8);

	public StatusBar() {
		super(8);
		setStyle("-fx-padding: 2 6 2 6;");
		label.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(label, Priority.ALWAYS);
		getChildren().addAll(label, right);
	}

	public void setText(String text) {
		label.setText(text);
	}

	public String getText() {
		return label.getText();
	}

	public ObservableList<Node> getRightItems() {
		return right.getChildren();
	}
}
