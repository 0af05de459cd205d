package app.panel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The status bar at the bottom of a frame: one line of text.
 */
public class StatusPanel extends JPanel {

	private final JLabel label = new JLabel(" ");

	public StatusPanel() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		add(label, BorderLayout.CENTER);
	}

	public void setText(String text) {
		label.setText(text == null || text.isEmpty() ? " " : text);
	}
}
