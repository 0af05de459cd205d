/*
 * Shows a modal Swing dialog in which the user picks a source and a destination drive from the
 * file system roots for a bare metal run, and turns that choice into pre-script settings.
 * showDialog builds the layout, preselects the drives stored in BareMetalParams and blocks while
 * the dialog is visible. The OK handler validates on a worker thread and sets the shared confirmed
 * flag before hiding the dialog. After the dialog closes, showDialog copies the selections back
 * into BareMetalParams and calls saveScriptParams to fill PrePostParams. The constructor must
 * create both combo boxes before buildLayout places them.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.MainFrame;
import com.velronia.syncrify.client.plugin.prepost.PrePostParams;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;
import app.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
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

@SuppressWarnings("serial")
public class BareMetalPluginDlg extends JDialog {
	
	/**
	 * Extra width added to panels, labels and boxes: 0 on Windows and 40 elsewhere, so the main
	 * panel's preferred width is 450 on Windows and 450 + 3 * 40 = 570 otherwise.
	 */
	private static final int sizeOffset = OsDetector.isWindows()
			? 0
			: 40;

	/**
	 * Border used only when createBorderedPanel is asked for type 1.
	 */
	private Border panelBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED),
			new EmptyBorder(5, 5, 5, 5));
	/**
	 * Inner padding that createBorderedPanel wraps inside the titled border for type 2.
	 */
	private EmptyBorder contentBorder = new EmptyBorder(5, 5, 5, 5);

	private JPanel mainPanel = new JPanel();
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Set to true only by the OK worker after validation passes; showDialog reads it once the
	 * modal setVisible(true) returns, and Cancel leaves it false.
	 */
	private boolean confirmed = false;

	private JComboBox<String> sourceDriveBox;
	private JComboBox<String> destinationDriveBox;

	public BareMetalPluginDlg(JFrame frame) {
		super(frame, true);
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(450 + 3 * sizeOffset, 195));

		mainPanel.setLayout(new BorderLayout());

		// Both boxes list the same root paths, one per file system root; with a non-empty array
		// each box starts with its first root selected, so a selected index of -1 only happens
		// when listRoots returns no roots.
		File[] roots = File.listRoots();
		String[] rootPaths = new String[roots.length];
		for (int i = 0; i < roots.length; i++) {
			rootPaths[i] = roots[i].getAbsolutePath();
		}
		sourceDriveBox = new JComboBox<>(rootPaths);
		destinationDriveBox = new JComboBox<>(rootPaths);

		// pack runs before buildLayout, so the dialog size comes from the fixed preferred size set
		// on mainPanel and not from the components added later.
		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * Loads the icon from the class path; a missing resource or any other failure is caught and
	 * logged at level 30000, and the button is left without an icon.
	 */
	private void setButtonImage(AbstractButton item, String imagePath) {
		try {
			item.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(imagePath)));
		} catch (Throwable e) {
			LoggingFW.log(30000, this, "Error loading " + imagePath + " file");
		}
	}

	/**
	 * Fills the given PrePostParams so that the local copy of the bare metal
	 * script is run. If the script file does not exist, an error is logged and
	 * the parameters are left unchanged.
	 * 
	 * @param scriptParams
	 * @param baremParams
	 * @throws ClientException
	 */
	public static void saveScriptParams(PrePostParams scriptParams, BareMetalParams baremParams) throws ClientException {
		File scriptPath = baremParams.getScriptFile();
		// The script output goes to logs/BareMetal.log under the client's config folder, joined
		// with the platform file separator.
		File logPath = new File(ClientEnvironment.getInstance().getConfigFolderPath(),
				"logs" + CommonUtils.fileSeparator + "BareMetal.log");
		// If the script file is missing, the parameters stay as they were and the method returns
		// normally, so showDialog still reports success.
		if (scriptPath.exists()) {
			scriptParams.setDirection(0);
			scriptParams.setEnabled(true);
			// The friendly name takes the first character of the source drive, e.g. "C:\" gives
			// "BareMetal_C"; an empty source drive string makes charAt(0) throw
			// StringIndexOutOfBoundsException.
			scriptParams.setFriendlyName("BareMetal_" + baremParams.getSourceDrive().charAt(0));
			scriptParams.setOutputPath(logPath.getAbsolutePath());
			scriptParams.setPreScript(true);
			scriptParams.setScriptPath(scriptPath.getAbsolutePath());
		} else {
			LoggingFW.log(40000, "BareMetalPluginDlg", "Unable to save script parameters. " + scriptPath.getAbsolutePath() + " not found.");
		}
	}

	/**
	 * Builds the components on each showDialog call: a null-layout center panel holding a titled
	 * panel with two labelled drive boxes and a help link, and a south button panel with OK and
	 * Cancel.
	 */
	private void buildLayout() {
		// START - CENTER PANEL
		JPanel centerPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		centerPanel.setSize(390 + 3 * sizeOffset, 135);
		buttonPanel.setSize(390 + 3 * sizeOffset, 70);
		centerPanel.setLayout(null);
		mainPanel.add(centerPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		final JPanel holderPanel = createBorderedPanel(2,
				LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS"));
		holderPanel.setBounds(10, 10, 430 + 3 * sizeOffset, 130);
		// The null layout replaces the BoxLayout that createBorderedPanel set, so every child
		// added below needs explicit bounds.
		holderPanel.setLayout(null);
		centerPanel.add(holderPanel);

		JLabel lblSourceDrive = new JLabel(LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_SOURCE") + ":");
		JLabel lblDestinationDrive = new JLabel(
				LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_DESTINATION") + ":");

		final JLabel lblWhatIsThis = new JLabel("<html><u><b>"
				+ LocalizedManager.getInstance().getMessage("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsThis.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatIsThis.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent arg0) {
				// A click opens the page name appended to the branded links base URL through
				// MainFrame.openUrl.
				MainFrame.getInstance().openUrl(
						ClientBranding.getInstance().getLinksUrl() + "SyncrifyBareMetalSource.htm");

			}
		});
		lblWhatIsThis.setForeground(Color.blue);
		lblWhatIsThis.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));


		// Rows are spaced by Y_MARGIN from Y_START: the source row sits at y = 25 and the
		// destination row at y = 50 inside holderPanel.
		final int Y_START = 0, Y_MARGIN = 25;

		lblSourceDrive.setBounds(10, Y_START + 1 * Y_MARGIN, 140 + sizeOffset, 20);
		lblDestinationDrive.setBounds(10, Y_START + 2 * Y_MARGIN, 140 + sizeOffset, 20);
		// The boxes start at x = 150 + sizeOffset, exactly where the labels end (10 + 140 +
		// sizeOffset), e.g. 150 on Windows and 190 elsewhere.
		sourceDriveBox.setBounds(150 + sizeOffset, Y_START + 1 * Y_MARGIN, 125 + sizeOffset, 20);
		lblWhatIsThis.setBounds(300 + sizeOffset, Y_START + 1 * Y_MARGIN, 125 + sizeOffset, 20);
		destinationDriveBox.setBounds(150 + sizeOffset, Y_START + 2 * Y_MARGIN, 125 + sizeOffset, 20);

		holderPanel.add(lblSourceDrive);
		holderPanel.add(lblDestinationDrive);

		holderPanel.add(sourceDriveBox);
		holderPanel.add(destinationDriveBox);
		holderPanel.add(lblWhatIsThis);

		BevelBorder bottomBorder = new BevelBorder(BevelBorder.RAISED);
		buttonPanel.setBorder(bottomBorder);

		okButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_OK"));
		cancelButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));

		okButton.setPreferredSize(new Dimension(120, 30));
		cancelButton.setPreferredSize(new Dimension(120, 30));
		setButtonImage(okButton, "images/save.gif");
		setButtonImage(cancelButton, "images/cross.gif");

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Cancel only hides the dialog, which ends the modal wait in showDialog with
				// confirmed still false.
				setVisible(false);
			}
		});
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				runSaveInBackground();

			}
		});
	}

	/**
	 * Returns a left- and top-aligned panel laid out along the X axis; borderType 1 uses the
	 * shared beveled border, 2 a left-aligned titled border padded by contentBorder, and any other
	 * value leaves the panel without a border.
	 */
	private JPanel createBorderedPanel(int borderType, String borderTitle) {
		JPanel panel = new JPanel();
		panel.setLayout(new javax.swing.BoxLayout(panel, BoxLayout.X_AXIS));

		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		if (borderType == 1) {
			panel.setBorder(panelBorder);
		} else if (borderType == 2) {
			panel.setBorder(new CompoundBorder(new TitledBorder(null, borderTitle, TitledBorder.LEFT,
					TitledBorder.TOP), contentBorder));
		}
		return panel;
	}

	/**
	 * setVisible(true) blocks here because the dialog is modal. Returns false when cancelled or
	 * when saving throws ClientException, after the error is shown; otherwise returns confirmed.
	 */
	public boolean showDialog(BareMetalParams baremParams, PrePostParams scriptParams) {
		setTitle(LocalizedManager.getInstance().getMessage("PPM_BARE_METAL"));
		buildLayout();
		populateFields(baremParams);

		setVisible(true);

		// Fields are copied back only when confirmed, so a cancelled dialog leaves baremParams and
		// scriptParams untouched.
		if (confirmed) {
			collectFields(baremParams);
			try {
				saveScriptParams(scriptParams, baremParams);
			} catch (ClientException e) {
				CommonUtils.showError(this, "Error: " + e.getMessage());
				return false;
			}
		}
		return confirmed;

	}

	private void populateFields(BareMetalParams params) {
		// A non-editable combo box ignores an item that is not in its list, so a stored drive that
		// is no longer a root leaves the first root selected.
		sourceDriveBox.setSelectedItem(params.getSourceDrive());
		destinationDriveBox.setSelectedItem(params.getDestinationDrive());
	}

	/**
	 * Shows a localized blank-field error for the first box with no selection, source before
	 * destination, and returns false; returns true when both boxes have a selection.
	 */
	private boolean validateSelections() {
		String fieldName, error;
		if (sourceDriveBox.getSelectedIndex() == -1) {
			fieldName = LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_SOURCE");
			error = LocalizedManager.getInstance().getPatternMessage("ERROR_BLANK_FIELD", fieldName);
			CommonUtils.showError(this, error);
			return false;
		}
		if (destinationDriveBox.getSelectedIndex() == -1) {
			fieldName = LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_DESTINATION");
			error = LocalizedManager.getInstance().getPatternMessage("ERROR_BLANK_FIELD", fieldName);
			CommonUtils.showError(this, error);
			return false;
		}
		return true;
	}

	/**
	 * Disables both buttons and shows a wait cursor, then validates on a new thread; the buttons
	 * and cursor are restored whether validation passes or fails.
	 */
	private void runSaveInBackground() {
		final Component frm = this;
		CommonUtils.setWaitCursor(frm, true);
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);

		Runnable task = new Runnable() {

			@Override
			public void run() {

				if (validateSelections()) {
					// confirmed must be set before hiding, because hiding releases the modal wait
					// in showDialog, which reads the flag right after.
					confirmed = true;
					setVisible(false);
				}
				okButton.setEnabled(true);
				cancelButton.setEnabled(true);
				CommonUtils.setWaitCursor(frm, false);
			}
		};
		new Thread(task).start();
	}

	private void collectFields(BareMetalParams params) {
		// toString relies on validation having ensured a selection, since getSelectedItem returns
		// null when nothing is selected.
		params.setSourceDrive(sourceDriveBox.getSelectedItem().toString());
		params.setDestinationDrive(destinationDriveBox.getSelectedItem().toString());
	}

}
