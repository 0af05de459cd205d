package com.velronia.syncrify.client.widgets;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A section heading: bold text over a thin line, both in the heading colour.
 */
public class HeadingLabel extends JLabel {

	public HeadingLabel() {
		setFont(getFont().deriveFont(java.awt.Font.BOLD));
		setHeadingColor(Color.gray);
	}

	public void setHeadingColor(Color color) {
		setForeground(color);
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, color));
	}
}
