package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a log (backup, restore or error log) in a read-only text area with a Close button.
 */
public class LogViewerDialog extends JDialog {

	private final JTextArea logArea = new JTextArea();
	private final JButton closeButton = new JButton("Close");

	public LogViewerDialog(Window owner, String title, boolean modal) {
		super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		logArea.setEditable(false);
		logArea.setLineWrap(true);
		closeButton.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(closeButton);
		getContentPane().add(new JScrollPane(logArea), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(new Dimension(700, 500));
		setLocationRelativeTo(owner);
	}

	public void setCloseButtonText(String text) {
		closeButton.setText(text);
	}

	public void setLogText(String text) {
		logArea.setText(text);
		logArea.setCaretPosition(0);
	}
}
