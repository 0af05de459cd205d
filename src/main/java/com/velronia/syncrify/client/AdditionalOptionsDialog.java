/*
 * Modal dialog that lets the user edit one BackupOptions object: backup type, e-mail on error,
 * local cache, delete after backup, shared project and skip newer. The constructor only sizes and
 * packs an empty content panel, so showDialog must be called next. showDialog builds every
 * control, fills it from the holder, and blocks in setVisible(true) until OK or Cancel hides the
 * dialog. Control values are written back to the holder only when OK set the confirmed flag, and
 * showDialog returns that flag to the caller. Each row also has a link label that opens a help
 * page under the branding links URL.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ClientBranding;

import app.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.TimeZone;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

/**
 * Controls are created in buildLayout, not in the constructor, so the box fields and okButton stay
 * null until showDialog runs.
 */
public class AdditionalOptionsDialog extends JDialog {

	// Extra width added to the dialog layout, zero when OsDetector.isWindows() is true
	private static final int extraWidth = OsDetector.isWindows() ? 0 : 40;

	/**
	 * Soft-bevel border used only when createBorderedPanel is asked for border type 1.
	 */
	private Border border = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5,
			5));
	/**
	 * Inner 5-pixel padding placed inside the titled border of type 2 panels.
	 */
	private EmptyBorder paddingBorder = new EmptyBorder(5, 5, 5, 5);
	private JPanel contentPanel = new JPanel();

	private JButton okButton;

	private JComboBox<String> backupTypeBox;
	private JCheckBox remoteCopyBox;
	private JCheckBox emailOnErrorBox;
	private JCheckBox clientCacheBox;
	private JCheckBox deleteAfterBackupBox;
	private JCheckBox sharedProjectBox;
	private JCheckBox skipNewerBox;

	/**
	 * Options being edited; read to fill the controls and written to only after a confirmed close.
	 */
	private BackupOptions optionHolder;

	/**
	 * Set only by the OK handler; Cancel or closing the window leaves it false, so showDialog
	 * writes nothing back.
	 */
	private boolean confirmed = false;

	public AdditionalOptionsDialog(JFrame frame, BackupOptions optionHolder) {
		// Modal, so setVisible(true) in showDialog blocks until a handler hides the dialog.
		super(frame, true);
		this.optionHolder = optionHolder;
		getContentPane().add(contentPanel);

		// With extraWidth 40 off Windows the width is 450 + 120 = 570; on Windows it stays 450.
		// That leaves 10 pixels on each side of the holder panel, which is 430 + 3 * extraWidth
		// wide at x 10.
		contentPanel.setPreferredSize(new Dimension(450 + extraWidth * 3, 255));
		contentPanel.setLayout(new BorderLayout());

		this.setTitle(LocalizedManager.getInstance().getMessage("TTL_ADDITIONAL_OPTIONS"));
		// pack runs before buildLayout adds any children, so the dialog size comes from the
		// preferred size set just above.
		this.pack();
		this.setLocationRelativeTo(frame);
	}

	private void setButtonIcon(AbstractButton item, String imagePath) {
		try {
			// getResource gives null for a missing image, and building the icon then fails; the
			// exception is logged and the button keeps only its text.
			item.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(imagePath)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, "Error loading " + imagePath + " file");
		}
	}

	private void buildLayout() {

		JPanel centerPanel = new JPanel();
		JPanel buttonPanel = new JPanel();

		centerPanel.setSize(390 + extraWidth * 3, 210);
		buttonPanel.setSize(390 + extraWidth * 3, 70);

		// Null layout: every component in the options area is placed by the setBounds calls below
		// rather than by a layout manager.
		centerPanel.setLayout(null);
		contentPanel.add(centerPanel, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		JPanel holderPanel = createBorderedPanel(2, LocalizedManager.getInstance().getMessage(
				"TTL_ADDITIONAL_OPTIONS"));
		holderPanel.setBounds(10, 10, 430 + extraWidth * 3, 190);
		// Also a null layout, replacing the BoxLayout set in createBorderedPanel, so the absolute
		// bounds of the rows take effect.
		holderPanel.setLayout(null);
		centerPanel.add(holderPanel);

		JLabel lblBackupType = new JLabel(LocalizedManager.getInstance().getMessage("LBL_BACKUP_TYPE") + ":");
		JLabel lblRemoteCopy = new JLabel(LocalizedManager.getInstance().getMessage("LBL_REMOTE_COPY") + ":");
		JLabel lblSendEmailOnlyUponError = new JLabel(LocalizedManager.getInstance().getMessage(
				"LBL_SEND_EMAIL_UPON_ERROR") + ":");
		JLabel lblClientCache = new JLabel(LocalizedManager.getInstance().getMessage("LBL_USE_LOCAL_CACHE") + ":");
		JLabel lblDeleteAfterBackup = new JLabel(LocalizedManager.getInstance().getMessage("LBL_DELETE_AFTER_BACKUP")
				+ ":");
		JLabel lblSkipNewer = new JLabel(LocalizedManager.getInstance().getMessage("CHK_SKIP_NEWER")
				+ ":");

		// Rows are 25 pixels apart starting at y 25, so the six rows sit at y 25, 50, 75, 100, 125
		// and 150. The last row ends at 170, inside the 190-pixel holder.
		int Y_START = 0;
		int Y_MARGIN = 25;

		// The rows form three columns: labels at x 10 with width 140 + extraWidth, controls at 150
		// + extraWidth, links at 280 + 2 * extraWidth. With extraWidth 40 that gives labels
		// 10-190, controls 190-355 and links 360-530, leaving 20 pixels before the edge of the
		// 550-wide holder.
		lblBackupType.setBounds(10, Y_START + Y_MARGIN * 1, 140 + extraWidth, 20);
		lblRemoteCopy.setBounds(10, Y_START + Y_MARGIN * 2, 140 + extraWidth, 20);
		lblSendEmailOnlyUponError.setBounds(10, Y_START + Y_MARGIN * 3, 140 + extraWidth, 20);
		lblClientCache.setBounds(10, Y_START + Y_MARGIN * 4, 140 + extraWidth, 20);
		lblDeleteAfterBackup.setBounds(10, Y_START + Y_MARGIN * 5, 140 + extraWidth, 20);
		lblSkipNewer.setBounds(10, Y_START + Y_MARGIN * 6, 140 + extraWidth, 20);

		// Each help link is an HTML label for bold underlined text with a hand cursor. A click
		// opens the branding links base URL with a fixed page name appended; the five blocks below
		// repeat this with their own pages.
		JLabel lblWhatIsBKType = new JLabel("<html><u><b>" + LocalizedManager.getInstance()
				.getMessage("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsBKType.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatIsBKType.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent arg0) {
				MainFrame.getInstance().openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyBackupType.htm");
			}
		});
		lblWhatIsBKType.setForeground(Color.blue);
		lblWhatIsBKType.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));

		JLabel lblWhatIsRemoteCopy = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage(
				"LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsRemoteCopy.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatIsRemoteCopy.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent arg0) {
				MainFrame.getInstance().openUrl(ClientBranding.getInstance().getLinksUrl() + "Syncrify-Remote-Copy.htm");
			}
		});
		lblWhatIsRemoteCopy.setForeground(Color.blue);
		lblWhatIsRemoteCopy.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));

		JLabel lblWhatIsEmailSendUponError = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage(
				"LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsEmailSendUponError.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		lblWhatIsEmailSendUponError.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent arg0) {
				MainFrame.getInstance().openUrl(
						ClientBranding.getInstance().getLinksUrl() + "SyncrifySendEmailOption.htm");
			}
		});
		lblWhatIsEmailSendUponError.setForeground(Color.blue);
		lblWhatIsEmailSendUponError.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));

		JLabel lblWhatIsClientCache = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage(
				"LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsClientCache.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatIsClientCache.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent arg0) {
				MainFrame.getInstance().openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyFolderCache.htm");
			}
		});
		lblWhatIsClientCache.setForeground(Color.blue);
		lblWhatIsClientCache.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));

		JLabel lblWhatIsDeleteAfterBackup = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage(
				"LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsDeleteAfterBackup.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatIsDeleteAfterBackup.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent arg0) {
				MainFrame.getInstance().openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyDAB.htm");
			}
		});
		lblWhatIsDeleteAfterBackup.setForeground(Color.blue);
		lblWhatIsDeleteAfterBackup.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));
		
		JLabel lblWhatIsSkipNewer = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage(
				"LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsSkipNewer.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatIsSkipNewer.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent arg0) {
				MainFrame.getInstance().openUrl(ClientBranding.getInstance().getLinksUrl() + "syncrify-skip-newer-files.htm");
			}
		});
		lblWhatIsSkipNewer.setForeground(Color.blue);
		lblWhatIsSkipNewer.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));

		// Entry order matters: index i is saved as backup type i + 1 in showDialog, and the
		// initial selection below maps stored types back to these indexes.
		String backupTypeEntries[] = { LocalizedManager.getInstance().getMessage("LBL_BT_USE_RSYNC"),
				LocalizedManager.getInstance().getMessage("LBL_BT_NO_RSYNC"),
				LocalizedManager.getInstance().getMessage("LBL_BT_SMART_BACKUP") };
		backupTypeBox = new JComboBox<String>(backupTypeEntries);
		remoteCopyBox = new JCheckBox("");
		emailOnErrorBox = new JCheckBox("");
		clientCacheBox = new JCheckBox("");
		deleteAfterBackupBox = new JCheckBox("");
		sharedProjectBox = new JCheckBox("");
		skipNewerBox = new  JCheckBox("");

		backupTypeBox.setBounds(150 + extraWidth, Y_START + Y_MARGIN * 1, 125 + extraWidth, 20);
		remoteCopyBox.setBounds(150 + extraWidth, Y_START + Y_MARGIN * 2, 125 + extraWidth, 20);
		sharedProjectBox.setBounds(150 + extraWidth, Y_START + Y_MARGIN * 2, 125 + extraWidth, 20);
		emailOnErrorBox.setBounds(150 + extraWidth, Y_START + Y_MARGIN * 3, 125 + extraWidth, 20);
		clientCacheBox.setBounds(150 + extraWidth, Y_START + Y_MARGIN * 4, 125 + extraWidth, 20);
		deleteAfterBackupBox.setBounds(150 + extraWidth, Y_START + Y_MARGIN * 5, 125 + extraWidth, 20);
		skipNewerBox.setBounds(150 + extraWidth, Y_START + Y_MARGIN * 6, 125 + extraWidth, 20);

		lblWhatIsBKType.setBounds(280 + extraWidth * 2, Y_START + Y_MARGIN * 1, 130 + extraWidth, 20);
		lblWhatIsRemoteCopy.setBounds(280 + extraWidth * 2, Y_START + Y_MARGIN * 2, 130 + extraWidth, 20);
		lblWhatIsEmailSendUponError.setBounds(280 + extraWidth * 2, Y_START + Y_MARGIN * 3, 130 + extraWidth, 20);
		lblWhatIsClientCache.setBounds(280 + extraWidth * 2, Y_START + Y_MARGIN * 4, 130 + extraWidth, 20);
		lblWhatIsDeleteAfterBackup.setBounds(280 + extraWidth * 2, Y_START + Y_MARGIN * 5, 130 + extraWidth, 20);
		lblWhatIsSkipNewer.setBounds(280 + extraWidth * 2, Y_START + Y_MARGIN * 6, 130 + extraWidth, 20);

		holderPanel.add(lblBackupType);
		holderPanel.add(lblRemoteCopy);
		holderPanel.add(lblSendEmailOnlyUponError);
		holderPanel.add(lblClientCache);
		holderPanel.add(lblDeleteAfterBackup);
		holderPanel.add(lblSkipNewer);

		holderPanel.add(backupTypeBox);
		holderPanel.add(sharedProjectBox);
		holderPanel.add(emailOnErrorBox);
		holderPanel.add(clientCacheBox);
		holderPanel.add(deleteAfterBackupBox);
		holderPanel.add(skipNewerBox);

		holderPanel.add(lblWhatIsBKType);
		holderPanel.add(lblWhatIsRemoteCopy);
		holderPanel.add(lblWhatIsEmailSendUponError);
		holderPanel.add(lblWhatIsClientCache);
		holderPanel.add(lblWhatIsDeleteAfterBackup);
		holderPanel.add(lblWhatIsSkipNewer);
		
		// Setup for 'buttonPanel'
		BevelBorder bottomBorder = new BevelBorder(BevelBorder.RAISED);
		buttonPanel.setBorder(bottomBorder);

		okButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_OK"));
		JButton btnCancel = new JButton(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));

		okButton.setPreferredSize(new Dimension(120, 30));
		btnCancel.setPreferredSize(new Dimension(120, 30));

		setButtonIcon(okButton, "images/save.gif");
		setButtonIcon(btnCancel, "images/cross.gif");

		buttonPanel.add(okButton);
		buttonPanel.add(btnCancel);

		// Action Handling
		btnCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				setVisible(false);
			}
		});

		// confirmed is set before hiding, so showDialog, which resumes once the modal dialog
		// closes, sees it.
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				confirmed = true;
				setVisible(false);
			}
		});

		// OK starts disabled, and any user action on a control enables it; nothing disables it
		// again.
		ActionListener btnEnabler = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				okButton.setEnabled(true);
			}
		};

		emailOnErrorBox.addActionListener(btnEnabler);
		remoteCopyBox.addActionListener(btnEnabler);
		clientCacheBox.addActionListener(btnEnabler);
		backupTypeBox.addActionListener(btnEnabler);
		deleteAfterBackupBox.addActionListener(btnEnabler);
		sharedProjectBox.addActionListener(btnEnabler);

		skipNewerBox.addActionListener(btnEnabler);

		// Populate Initial values

		if (optionHolder.getBackupType() == 3) {
			backupTypeBox.setSelectedIndex(2);
		} else if (optionHolder.getBackupType() == 2) {
			backupTypeBox.setSelectedIndex(1);
		} else { // USE_RSYNC
			backupTypeBox.setSelectedIndex(0);
		}
		remoteCopyBox.setSelected(optionHolder.getTimeZoneOffset() == 0);
		// Checked only when the flag equals DEFAULT_SERVICE_MODE; on save an unchecked box writes
		// DEFAULT_NONE, replacing any other prior value.
		emailOnErrorBox.setSelected(optionHolder.getEmailFlag() == ClientProfile.DEFAULT_SERVICE_MODE);
		clientCacheBox.setSelected(optionHolder.isUseClientCache());

		deleteAfterBackupBox.setSelected(optionHolder.isDeleteFilesAfterBackup());
		sharedProjectBox.setSelected(optionHolder.isSharedProject());
		skipNewerBox.setSelected(optionHolder.isSkipNewer());
		
		// Disabled after populating because setSelectedIndex on the combo box fires its action
		// listener, which would otherwise leave OK enabled before the user changes anything.
		okButton.setEnabled(false);
		
		remoteCopyBox.setVisible(false);
		remoteCopyBox.setSelected(true);
		
		// When the feature is off, the box is unchecked and disabled, so a confirmed save stores
		// false for delete after backup.
		if (!ClientProfile2.isDeleteAfterBackupEnabled()) {
			deleteAfterBackupBox.setEnabled(false);
			deleteAfterBackupBox.setSelected(false);
			lblDeleteAfterBackup.setEnabled(false);
		}
	}

	// borderType 1 gives a soft bevel border, 2 a titled border
	private JPanel createBorderedPanel(int borderType, String borderTitle) {
		// Any borderType other than 1 or 2 returns the panel with no border set here; this class
		// calls it only with 2.
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		panel.setAlignmentY(LEFT_ALIGNMENT);
		panel.setAlignmentX(LEFT_ALIGNMENT);

		if (borderType == 1)
			panel.setBorder(border);
		else if (borderType == 2) {

			panel.setBorder(new CompoundBorder(new TitledBorder(null, borderTitle, TitledBorder.LEFT, TitledBorder.TOP),
					paddingBorder));
		}
		return panel;
	}

	/**
	 * Builds the controls, then blocks while the modal dialog is shown. Returns true only if OK
	 * closed it, and only then copies every control back into optionHolder.
	 */
	public boolean showDialog() {

		buildLayout();
		this.setVisible(true);

		if (confirmed) {
			// Indexes 0, 1 and 2 become backup types 1, 2 and 3.
			optionHolder.setBackupType(backupTypeBox.getSelectedIndex() + 1);
			// A checked remote copy box stores offset 0. Otherwise the offset recorded at create
			// time is reused, or, when that is -1, the current offset of the default time zone in
			// milliseconds, including any daylight saving in effect at this instant.
			if (remoteCopyBox.isSelected())
				optionHolder.setTimeZoneOffset(0);
			else
				// Local time
				if (optionHolder.getTimeZoneOffsetAtCreateTime() == -1) {
				optionHolder.setTimeZoneOffset(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
			} else {
				optionHolder.setTimeZoneOffset(optionHolder.getTimeZoneOffsetAtCreateTime());
			}

			if (emailOnErrorBox.isSelected()) {
				optionHolder.setEmailFlag(ClientProfile.DEFAULT_SERVICE_MODE);
			} else {
				optionHolder.setEmailFlag(ClientProfile.DEFAULT_NONE);
			}

			optionHolder.setUseClientCache(clientCacheBox.isSelected());
			optionHolder.setDeleteFilesAfterBackup(deleteAfterBackupBox.isSelected());
			optionHolder.setSharedProject(sharedProjectBox.isSelected());
			optionHolder.setSkipNewer(skipNewerBox.isSelected());

		}
		return confirmed;
	}
}
