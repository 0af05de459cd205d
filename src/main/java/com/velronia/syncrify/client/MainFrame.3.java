package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ui.FileTreeView;
import com.velronia.syncrify.client.ui.ProgressListener;
import app.util.ExtensionFileFilter;
import app.util.SelectionFilterParser;
import app.util.TextCodec;
import com.velronia.syncrify.util.ClientBranding;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class MainFrame extends JFrame implements BackupEventListener2, ProgressListener, KeyListener, 
		BackupStatusListener, TreeWillExpandListener {
	public static String sharedValue;
	public static String sharedText;
	public static String sharedName;
	public static final String dataKey = new TextCodec().shiftUp("DR@DKO^DQNL^NM");
	private ScheduleManager scheduler = null;
	private JButton saveButton, exitButton;
	private JCheckBox compressCheckBox = null;
	private JCheckBox deleteFromServerBox = null; 
	private JCheckBox encryptionCheckBox = null;
	private JCheckBox versioningCheckBox = null;
	private JCheckBox fridayBox;
	private JCheckBox mondayBox;
	private JCheckBox saturdayBox;
	private JCheckBox vssBox, sendEmailCheckBox = null;
	private JCheckBox sundayBox;
	private JCheckBox thursdayBox;
	private JCheckBox tuesdayBox;
	private JCheckBox twoWaySyncCheckBox = null;
	private JCheckBox wednesdayBox;
	private JComboBox<String> profileComboBox;
	private JComboBox<String> backupDirectionCombo;
	private JComboBox<String> choiceComboBox;
	private int previousIndex = -1;
	private boolean updatingControls = false;
	private JMenuItem excludeMenuItem;
	private FileDiffPopup folderTreeHandler;
	private EmptyBorder emptyBorder;
	private boolean busy;
	private boolean changed = false;
	private List<BackupSelectionEntry> includedFolders = new ArrayList<BackupSelectionEntry>();
	private int selectedFolderIndex = -1;
	private JLabel encPasswordLabel, retypePasswordLabel;
	private ExclusionProvider dynamicExclusions;
	private JPanel mainPanel;
	private JTextArea messageArea;
	private JComboBox<String> startHourCombo, endHourCombo;
	private String emptyText = "";
	private FileTreeView backupTree;
	private JTextField emailRecipientsField = null;
	private JPasswordField passwordField, confirmPasswordField;
	private JTextField profileNameField;

	private JTabbedPane createOptionsTabs() {
		mainPanel = new JPanel();
		JPanel advancedPanel = new JPanel();
		JPanel encryptionPanel = new JPanel();
		JTabbedPane tab = new JTabbedPane();

		ImageIcon schedulerIcon = null, advancedIcon = null, encryptionIcon = null;
		try {
			schedulerIcon = new ImageIcon(getClass().getClassLoader().getResource("images/scheduler.gif" ) );
			advancedIcon  = new ImageIcon(getClass().getClassLoader().getResource("images/advanced.gif" ) );
			encryptionIcon = new ImageIcon(getClass().getClassLoader().getResource("images/lock.gif"));
		}catch(NullPointerException e) {
			LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "Unable to locate images for tabs. ");
		}

		if( scheduler == null )
			scheduler = ScheduleManagerFactory.createScheduleManager();

		if(scheduler.isSchedulerAvailable() && ClientBranding.getInstance().allowSchedulerOptions()) {
			tab.addTab( LocalizedManager.getInstance().getMessage("TAB_SCHEDULER"), schedulerIcon, mainPanel, LocalizedManager.getInstance().getMessage("TTP_SCHEDULING_OPTION"));

			if(SyncrifyClient.getInstance().supportsPlatform( 15 )) {
				buildScheduleTypePanel();
			}else {
				buildScheduleEditorButtons();
			}
		}

		if(ClientBranding.getInstance().allowAdvancedOptions()) {
			tab.addTab( LocalizedManager.getInstance().getMessage("TAB_ADVANCED"), advancedIcon, advancedPanel, LocalizedManager.getInstance().getMessage("TTP_TAB_ADVANCED"));
		}

		if(ClientBranding.getInstance().allowEncryptionOptions()) {
			tab.addTab( LocalizedManager.getInstance().getMessage("TAB_ENCRYPTION"), encryptionIcon, encryptionPanel, LocalizedManager.getInstance().getMessage("TTP_TAB_ENCRYPTION"));
		}

		//************************* advancedPanel
		GridLayout gridLayout = new GridLayout(6, 0);
		advancedPanel.setLayout(gridLayout);

		encryptionPanel.setLayout(null);

		encryptionCheckBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_ENCRYPTION"));
		encryptionCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEncryptionControls(true);
				saveButton.setEnabled(true);
			}
		});


		sendEmailCheckBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_SEND_EMAIL"));
		compressCheckBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_COMPRESS_DATA"));
		deleteFromServerBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_DELETE_FILES"));
		emailRecipientsField = new JTextField("");
		versioningCheckBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_VERSIONING"));
		twoWaySyncCheckBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_TWO_WAY_SYNC"));
		vssBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_USE_VSS"));

		// Combo box with the three direction choices
		Vector<String> directions = new Vector<>(3);
		directions.add(LocalizedManager.getInstance().getMessage("LBL_DIRECTION_C2S"));
		directions.add(LocalizedManager.getInstance().getMessage("CHK_TWO_WAY_SYNC"));
		directions.add(LocalizedManager.getInstance().getMessage("LBL_DIRECTION_S2C"));
		backupDirectionCombo = new JComboBox<String>(directions);

		vssBox.setEnabled(isProEdition());

		JLabel lblWhatIsVersioning = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsVersioning.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatIsVersioning.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent arg0) {
				openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyVersioning.htm");
			}});
		lblWhatIsVersioning.setForeground(Color.blue);
		lblWhatIsVersioning.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatIsVersioning.setLocation(140, 10);
		lblWhatIsVersioning.setSize(130, 20);

		JLabel lblWhatDirection = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatDirection.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatDirection.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent arg0) {
				openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyDirection.htm");
			}});
		lblWhatDirection.setForeground(Color.blue);
		lblWhatDirection.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatDirection.setLocation(140, 10);
		lblWhatDirection.setSize(130, 20);

		JLabel lblWhatIsVSS = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsVSS.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatIsVSS.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent arg0) {
				openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyVSS.htm");
			}});
		lblWhatIsVSS.setForeground(Color.blue);
		lblWhatIsVSS.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatIsVSS.setLocation(140, 10);
		lblWhatIsVSS.setSize(130, 20);

		emailRecipientsField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_EMAIL_RECIPIENTS"));
		sendEmailCheckBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_SEND_EMAIL"));
		compressCheckBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_COMPRESS_DATA"));
		deleteFromServerBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_DELETE_OLD_FILE"));
		versioningCheckBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_ENABLE_VERSIONING"));
		twoWaySyncCheckBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_TWO_WAY_SYNC"));
		vssBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_USE_VSS"));

		vssBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				handleVssToggle(e);
			}});
		sendEmailCheckBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				saveButton.setEnabled(true);
				emailRecipientsField.setEditable(sendEmailCheckBox.isSelected());
			}});
		compressCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveButton.setEnabled(true);
			}});
		deleteFromServerBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveButton.setEnabled(true);
			}});
		versioningCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				saveButton.setEnabled(true);
			}});
		twoWaySyncCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if(twoWaySyncCheckBox.isSelected()) {
					deleteFromServerBox.setSelected( false );
				}
				saveButton.setEnabled(true);
			}});

		backupDirectionCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) { 
				if( updatingControls == true ) return;	// If updating GUI, we dont need anything below done

				updateScheduleControls();
				saveButton.setEnabled(true);
			}
		});

		emailRecipientsField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent arg0) {
				saveButton.setEnabled(true);
			}});

		JPanel dirHolder = new JPanel();
		FlowLayout flay = new FlowLayout();
		flay.setAlignment(FlowLayout.LEFT);	
		dirHolder.setLayout(flay);
		dirHolder.add(new JLabel(LocalizedManager.getInstance().getMessage("LBL_DIRECTION")));
		dirHolder.add(backupDirectionCombo);

		JButton additionalOptions = new JButton (LocalizedManager.getInstance().getMessage("BTN_MORE"));
		setButtonIcon(additionalOptions, "images/additionalOptions.gif");

		JPanel lastPanel = new JPanel();
		lastPanel.setLayout(new BorderLayout());
		lastPanel.add(lblWhatIsVSS, BorderLayout.WEST);
		lastPanel.add(additionalOptions, BorderLayout.EAST);

		additionalOptions.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				editAdvancedSettings();
			}});

		advancedPanel.add(dirHolder);
		advancedPanel.add(lblWhatDirection);
		advancedPanel.add(deleteFromServerBox);
		advancedPanel.add(new JLabel("   "));

		advancedPanel.add(sendEmailCheckBox);
		advancedPanel.add(emailRecipientsField);

		advancedPanel.add(compressCheckBox);
		advancedPanel.add(new JLabel ("   "));

		advancedPanel.add(versioningCheckBox);
		advancedPanel.add(lblWhatIsVersioning);

		advancedPanel.add(vssBox);
		advancedPanel.add(lastPanel);

		//************************* EncryptionPanel
		encPasswordLabel   = new JLabel(LocalizedManager.getInstance().getMessage("LBL_ENC_PASSWORD") + ":");
		retypePasswordLabel = new JLabel(LocalizedManager.getInstance().getMessage("LBL_RETYPE_ENC_PASSWORD") + ":");

		passwordField   = new JPasswordField();
		confirmPasswordField = new JPasswordField();

		JLabel lblWhatIsThis = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsThis.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatIsThis.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent arg0) {
				openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyEncryption.htm");
			}});
		lblWhatIsThis.setForeground(Color.blue);
		lblWhatIsThis.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatIsThis.setLocation(180, 10);
		lblWhatIsThis.setSize(130, 20);

		encryptionCheckBox.setLocation(	10, 10);  encryptionCheckBox.setSize( 170, 20);
		encPasswordLabel.setLocation(	15, 35);    encPasswordLabel.setSize( 200, 20);
		passwordField.setLocation(		80, 35);       passwordField.setSize( 200, 20);
		retypePasswordLabel.setLocation(	15, 60);  retypePasswordLabel.setSize( 200, 20);
		confirmPasswordField.setLocation(	80, 60);  confirmPasswordField.setSize( 200, 20);

		passwordField.addKeyListener(this);
		passwordField.addKeyListener(this);
		passwordField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_TXT_ENC_PASSWORD"));
		confirmPasswordField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_TXT_RETYPE_ENC_PASSWORD"));

		encryptionPanel.add(encryptionCheckBox);
		encryptionPanel.add(encPasswordLabel);
		encryptionPanel.add(passwordField);
		encryptionPanel.add(retypePasswordLabel);
		encryptionPanel.add(confirmPasswordField);
		encryptionPanel.add(lblWhatIsThis);
		updateEncryptionControls(false);

		return tab;
	}

	private Component createSplitPane() {

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildLeftPanel(), buildRightPanel());
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(250);

		return splitPane;
	}

	private JPanel createSchedulePanel( ) {

		JPanel srvSchedPanel = new JPanel();

		// Weekday check boxes for the schedule; the panel is built with the short day descriptions

		TimeOptions theGuy = new TimeOptions();
		Dimension nullDimension = new Dimension(350, 250);

		sundayBox = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_SUNDAY"));
		mondayBox   = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_MONDAY"));
		tuesdayBox   = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_TUESDAY"));
		wednesdayBox  = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_WEDNESDAY"));
		thursdayBox = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_THURSDAY"));
		fridayBox   = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_FRIDAY"));
		saturdayBox  = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_SATURDAY"));
		srvSchedPanel = theGuy.buildPanel( sundayBox, mondayBox, tuesdayBox, wednesdayBox, 
				thursdayBox, fridayBox, saturdayBox, startHourCombo, endHourCombo, nullDimension, false );

		ActionListener theListener = new ActionListener() {
			public void actionPerformed(ActionEvent e ) { 
				saveSchedule(); 
				saveButton.setEnabled(true);
			}
		};

		sundayBox.addActionListener  (theListener);	 mondayBox.addActionListener   (theListener);
		tuesdayBox.addActionListener  (theListener);	 wednesdayBox.addActionListener  (theListener);
		thursdayBox.addActionListener(theListener);     fridayBox.addActionListener   (theListener);
		saturdayBox.addActionListener (theListener);
		startHourCombo.addActionListener (theListener);
		endHourCombo.addActionListener (theListener);

		return srvSchedPanel;
	}

	private JPanel createDisabledSchedulePanel( ) {
		JPanel srvSchedPanel = new JPanel();
		JLabel lblDisabled = new JLabel ("<html><b><h2>" + LocalizedManager.getInstance().getMessage("TTL_SCHEDULING_DISABLED") + "</h2></b></html>");

		srvSchedPanel.add(lblDisabled);
		return srvSchedPanel;
	}

	private JButton getExitButton() {
		if (exitButton == null) {
			exitButton = new JButton();
			exitButton.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_BTN_EXIT"));	
			setButtonIcon(exitButton, "images/exit.gif");

			exitButton.setPreferredSize(new Dimension(35, 35));
			exitButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					postWindowClosing();
				}
			});

		}
		return exitButton;
	}

	private ExtensionFileFilter buildFilter() {
		try {
			BackupSelectionEntry holder = includedFolders.get(selectedFolderIndex);
			String selFilter = holder.getSelectionFilterOrEmpty();

			if(dynamicExclusions != null && 
					dynamicExclusions.getExclusionFilter() != null && 
					dynamicExclusions.getExclusionFilter().length() > 0) {
				String exclusionFilter = "^" + dynamicExclusions.getExclusionFilter();
				if(selFilter == null || selFilter.trim().length() == 0) {
					selFilter = exclusionFilter;
				}else {
					selFilter = exclusionFilter + "|" + selFilter;
				}
			}

			if( selFilter.trim().length() == 0 ) {
				selFilter = emptyText;
			}else {
				selFilter += "|" + emptyText;
			}

			if( selFilter.trim().length() == 0 ) {
				return null;
			}else {
				return new SelectionFilterParser().parse( selFilter , 3);
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
			return null;
		}
	}

	/** 
	 * Configures selection, rendering and mouse handling of the backup tree
	 */
	private void initTreeListeners() {
		backupTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		backupTree.setCellRenderer(new FileTreeCellRenderer());

		backupTree.setShowsRootHandles(true);

		backupTree.addTreeWillExpandListener(this);

		backupTree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e1) {
				if(SwingUtilities.isRightMouseButton(e1)) {
					int row = backupTree.getClosestRowForLocation(e1.getX(), e1.getY());
					backupTree.setSelectionRow(row);
				}
				
				int selRow = backupTree.getRowForLocation(e1.getX(), e1.getY());
				if (selRow == -1) return;
				
				if (e1.getClickCount() == 1) {
					Rectangle rect = backupTree.getRowBounds(selRow);
					TreePath selPath = backupTree.getPathForLocation(e1.getX(), e1.getY());
					if (e1.getX() > rect.x && e1.getX() < rect.x + 20) { // Click on the leftmost 20 pixels of the row
						refreshNodeStatus(selPath);
					}
					showSelectedFolder(selPath);
				}
			}
		});
	}

	private JPanel createIntervalPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(null);

		JLabel heading = new JLabel("<html><b>" + LocalizedManager.getInstance().getMessage("TTL_SCHEDULING_INTERVAL") + "</b></html>", SwingConstants.LEFT);
		heading.setSize(heading.getPreferredSize());
		heading.setLocation(50, 10);
		panel.add(heading);

		int horizontalPoint = 50, verticalPoint = 20;
		JLabel lblHeading = new JLabel(LocalizedManager.getInstance().getMessage("LBL_SPECIFY_INTERVAL"));
		lblHeading.setBounds(horizontalPoint, verticalPoint, 280, 90);

		verticalPoint = 80;
		JLabel lblRun = new JLabel(LocalizedManager.getInstance().getMessage("LBL_RUNS_EVERY") + " ");
		lblRun.setSize(lblRun.getPreferredSize());
		lblRun.setLocation(horizontalPoint, verticalPoint);

		intervalField = new JTextField();
		intervalField.setSize(intervalField.getPreferredSize());
		intervalField.setBounds(horizontalPoint + 120, verticalPoint, 40, 20);
		intervalField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent arg0) {
				saveButton.setEnabled(true);
			}});

		JLabel lblHr = new JLabel(" minutes ");
		lblHr.setSize(lblHr.getPreferredSize());
		lblHr.setLocation(horizontalPoint + 160, verticalPoint);

		panel.add(lblHeading);
		panel.add(lblRun);
		panel.add(intervalField);
		panel.add(lblHr);

		return panel;
	}

	private JTextField intervalField;
}
