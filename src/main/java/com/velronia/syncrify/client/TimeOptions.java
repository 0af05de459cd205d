package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Builds the "once a day" schedule form: the seven weekday boxes, then the hour (00-23) and minute (00-59)
 * combos, whose item index is the hour or minute itself.
 */
public class TimeOptions {

	/** "00" to "23" */
	public static String[] getHours() {
		return twoDigits(24);
	}

	/** "00" to "59" */
	public static String[] getMinutes() {
		return twoDigits(60);
	}

	private static String[] twoDigits(int count) {
		String[] items = new String[count];
		for (int i = 0; i < count; i++) items[i] = (i < 10 ? "0" : "") + i;
		return items;
	}

	public JPanel buildPanel(JCheckBox sun, JCheckBox mon, JCheckBox tue, JCheckBox wed, JCheckBox thu, JCheckBox fri,
			JCheckBox sat, JComboBox<String> hourCombo, JComboBox<String> minuteCombo, Dimension size, boolean withBorder) {
		JPanel days = new JPanel(new GridLayout(0, 4));
		for (JCheckBox box : new JCheckBox[] { sun, mon, tue, wed, thu, fri, sat }) days.add(box);

		hourCombo.removeAllItems();
		minuteCombo.removeAllItems();
		for (String hour : getHours()) hourCombo.addItem(hour);
		for (String minute : getMinutes()) minuteCombo.addItem(minute);
		JPanel time = new JPanel(new FlowLayout(FlowLayout.LEFT));
		time.add(new JLabel(LocalizedManager.getInstance().getMessage("LBL_TIME_OF_DAY")));
		time.add(hourCombo);
		time.add(new JLabel(":"));
		time.add(minuteCombo);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(days, BorderLayout.CENTER);
		panel.add(time, BorderLayout.SOUTH);
		panel.setPreferredSize(size);
		if (withBorder) panel.setBorder(BorderFactory.createEtchedBorder());
		return panel;
	}
}
