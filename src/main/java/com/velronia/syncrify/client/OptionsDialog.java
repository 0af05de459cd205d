package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import com.velronia.commons.util.logging.LoggingFW;

import app.util.CommonUtils;
import app.util.TempFiles;
import config.AppSettings;

/**
 * Tools > Options: the settings of the client as a whole (temp folder, threads, reports, remote control,
 * monitoring, strict SSL, web client and proxy), shown and saved as the web client's Options page does.
 */
public class OptionsDialog extends JDialog {

	private JTextField tempFolderField = new JTextField();
	private JTextField maxThreadsField = new JTextField();
	private JCheckBox summaryReportBox = new JCheckBox();
	private JCheckBox disableS2CBox = new JCheckBox();
	private JCheckBox sendEmailAlwaysBox = new JCheckBox();
	private JCheckBox disableRemoteControlBox = new JCheckBox();
	private JCheckBox monitoringBox = new JCheckBox();
	private JCheckBox strictSslBox = new JCheckBox();
	private JCheckBox webClientBox = new JCheckBox();
	private JTextField webPortField = new JTextField();
	private JTextField proxyHostField = new JTextField();
	private JTextField proxyPortField = new JTextField();
	private JTextField proxyUserField = new JTextField();
	private JPasswordField proxyPasswordField = new JPasswordField();

	public OptionsDialog(JFrame frame) {
		super(frame, LocalizedManager.getInstance().getMessage("MENU_OPTIONS"), true);

		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.setBorder(new EmptyBorder(10, 10, 10, 10));
		addRow(fields, "LBL_TEMP_FILE_PATH", tempFolderField);
		addRow(fields, "LBL_MAX_THREADS", maxThreadsField);
		addRow(fields, "LBL_SUMMARIZED_REPORTS", summaryReportBox);
		addRow(fields, "LBL_DISABLE_S2C", disableS2CBox);
		addRow(fields, "LBL_SEND_EMAIL_ON_MANUAL_BACKUP", sendEmailAlwaysBox);
		addRow(fields, "LBL_DISABLE_REMOTE_CONTROL", disableRemoteControlBox);
		addRow(fields, "LBL_ENABLE_MONITORING", monitoringBox);
		addRow(fields, "LBL_STRICT_SSL", strictSslBox);
		addRow(fields, "LBL_USE_WEB_CLIENT", webClientBox);
		addRow(fields, "LBL_WEB_PORT", webPortField);
		addRow(fields, "LBL_PROXY_HOST", proxyHostField);
		addRow(fields, "LBL_PROXY_PORT", proxyPortField);
		addRow(fields, "LBL_PROXY_USER", proxyUserField);
		addRow(fields, "LBL_PROXY_PASSWORD", proxyPasswordField);

		JButton saveButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_SAVE"));
		JButton closeButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_CLOSE"));
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (saveOptions()) {
					CommonUtils.showMessage(OptionsDialog.this, LocalizedManager.getInstance().getMessage("MSG_OPERATION_COMPLETED_SUCCESSFULLY"));
					dispose();
				}
			}
		});
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(saveButton);
		buttons.add(closeButton);

		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		loadOptions();
		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * The web client's settings (its port), read from where the web client keeps them, as WebClient.prepareServer sets
	 * it up; AppSettings ends the program when it cannot write its file there. The JavaFX Options dialog uses it too.
	 */
	public static AppSettings webSettings() {
		if (System.getProperty("sradef.data.path") == null) {
			System.setProperty("sradef.data.path", ClientEnvironment.getInstance().getConfigFolderPath());
		}
		new File(ClientEnvironment.getInstance().getConfigFolderPath(), "config").mkdirs();
		return AppSettings.getInstance();
	}

	private void addRow(JPanel panel, String labelKey, java.awt.Component field) {
		panel.add(new JLabel(LocalizedManager.getInstance().getMessage(labelKey) + ":"));
		panel.add(field);
	}

	private void loadOptions() {
		ClientProfile options = ClientProfile.getInstance();
		String tempPath = options.getTempFolderPath();
		if (tempPath == null || tempPath.trim().isEmpty()) {
			tempPath = TempFiles.getInstance().getTempDir().getAbsolutePath();
		}
		tempFolderField.setText(tempPath);
		maxThreadsField.setText("" + options.getMaxClientThreads());
		summaryReportBox.setSelected(options.isSendSummaryReport());
		disableS2CBox.setSelected(options.isServerToClientDisabled());
		sendEmailAlwaysBox.setSelected(options.isSendEmailAlways());
		disableRemoteControlBox.setSelected(options.getRemoteControlEnabled() == ClientProfile.MODE_OFF);
		monitoringBox.setSelected(options.isEnableMonitoring());
		strictSslBox.setSelected(ClientEnvironment.getInstance().getStrictSslFile().exists());
		webClientBox.setSelected(options.getClientType() == 3);
		webPortField.setText("" + webSettings().getInt("httpPort", -1));
		proxyHostField.setText(options.getProxyHost());
		proxyPortField.setText(options.getProxyPort());
		proxyUserField.setText(options.getProxyUser());
		proxyPasswordField.setText(options.getProxyPassword());
	}

	/**
	 * Saves the options; false, after telling the user, when the temp folder does not exist.
	 */
	boolean saveOptions() {
		File tfp = new File(tempFolderField.getText());
		if (!tfp.exists()) {
			CommonUtils.showError(this, LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", tfp.getAbsolutePath()));
			return false;
		}
		ClientProfile options = ClientProfile.getInstance();
		options.setTempFolderPath(tfp.getAbsolutePath());
		options.setMaxClientThreads(CommonUtils.parseIntOrDefault2(maxThreadsField.getText(), options.getMaxClientThreads()));
		options.setSendSummaryReport(summaryReportBox.isSelected());
		options.setServerToClientDisabled(disableS2CBox.isSelected());
		options.setSendEmailAlways(sendEmailAlwaysBox.isSelected());
		options.setRemoteControlEnabled(disableRemoteControlBox.isSelected() ? ClientProfile.MODE_OFF : ClientProfile.MODE_ON);
		options.setEnableMonitoring(monitoringBox.isSelected());
		// Unticked, the client stays the Swing one that is running
		options.setClientType(webClientBox.isSelected() ? 3 : 1);

		saveStrictSslAndWebPort(strictSslBox.isSelected(), webPortField.getText());

		options.setProxyHost(proxyHostField.getText());
		options.setProxyPort(proxyPortField.getText());
		options.setProxyUser(proxyUserField.getText());
		options.setProxyPassword(new String(proxyPasswordField.getPassword()));
		options.save();
		return true;
	}

	/** Saves the two options kept outside ClientConfig.xml: the strict-SSL marker file and the web client's port. */
	public static void saveStrictSslAndWebPort(boolean strictSsl, String webPort) {
		if (strictSsl) {
			try {
				ClientEnvironment.getInstance().getStrictSslFile().createNewFile();
			} catch (Throwable e) {
				LoggingFW.log(40000, "OptionsDialog", "Unable to create " + ClientEnvironment.getInstance().getStrictSslFile() + ". " + e.getMessage());
			}
		} else {
			ClientEnvironment.getInstance().getStrictSslFile().delete();
		}

		int desiredPort = CommonUtils.parseIntOrDefault2(webPort, -1);
		if (desiredPort != webSettings().getInt("httpPort", -1)) {
			try {
				AppSettings.getInstance().setOrAddParam("httpPort", desiredPort + "", (short) 2);
			} catch (CacheCapacityException e) {
				LoggingFW.log(40000, "OptionsDialog", "Unable to set HTTPPort. Error: " + e.getMessage());
			}
			AppSettings.getInstance().save();
		}
	}
}
