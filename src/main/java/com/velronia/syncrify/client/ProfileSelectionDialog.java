package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick one of the profiles the server holds for the account.
 */
public class ProfileSelectionDialog extends JDialog {

	private final JList<String> profileList = new JList<String>();
	private String selectedValue;

	public ProfileSelectionDialog(JDialog owner) {
		super(owner, LocalizedManager.getInstance().getMessage("LBL_AVAILABLE_PROFILES"), true);
		profileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		profileList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) choose();
			}
		});
		JButton okButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_OK"));
		JButton cancelButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		okButton.addActionListener(e -> choose());
		cancelButton.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(new JScrollPane(profileList), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(300, 300);
		setLocationRelativeTo(owner);
	}

	public void setProfiles(List<String> profiles) {
		profileList.setListData(profiles.toArray(new String[0]));
	}

	/** Shows the dialog and returns the chosen profile name, or null when cancelled. */
	public String getSelectedValue() {
		selectedValue = null;
		setVisible(true);
		return selectedValue;
	}

	private void choose() {
		selectedValue = profileList.getSelectedValue();
		setVisible(false);
	}
}
