package com.velronia.syncrify.client;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Asks whether to remove the selected entry from the backup set, and whether to delete its files on the server too.
 */
public class DeleteConfirmDialog {

	private final JFrame owner;
	private final String question;

	public DeleteConfirmDialog(JFrame owner, String question) {
		this.owner = owner;
		this.question = question;
	}

	/** @return 0 = cancelled, 1 = remove the entry only, 2 = remove it and delete its files on the server */
	public int askChoice() {
		LocalizedManager lm = LocalizedManager.getInstance();
		String[] options = { lm.getMessage("BTN_YES"), lm.getMessage("BTN_NO"), lm.getMessage("BTN_CANCEL") };
		int answer = JOptionPane.showOptionDialog(owner, question, lm.getMessage("LBL_QUESTION"), JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
		return answer == 0 ? 2 : answer == 1 ? 1 : 0;
	}
}
