package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.widgets.HeadingLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import app.util.CommonUtils;

/**
 * Dialog box for scheduling backups of a profile on Mac. A backup can either run
 * once a day at a specified time on selected days of the week, or every X minutes.
 */

@SuppressWarnings("serial")
public class ScheduleDialog extends JDialog {
	private String profileName = null;
	
	private JPanel centerPanel = null;
	
	 // Contains the panel where backups can be schedules once a day or
	 // the panel where backups can be scheduled every X minutes
	private JPanel onceADayPanel = null;
	private JPanel intervalPanel = null;
	
	private JRadioButton runOnceRadio = null;
	private JRadioButton intervalRadio = null;
	
	// Weekday schedule check boxes
	private JCheckBox sundayBox = null;
	private JCheckBox mondayBox = null;
	private JCheckBox tuesdayBox = null;
	private JCheckBox wednesdayBox = null;
	private JCheckBox thursdayBox = null;
	private JCheckBox fridayBox = null;
	private JCheckBox saturdayBox = null;
	
	private JComboBox<String> hourCombo = null;
	private JComboBox<String> minuteCombo = null;
	
	private JTextField minutesField = null; // Contains interval for the backup
	
	private JButton saveButton = null;
	private JButton cancelButton = null;
	
	private String errorMessage = "";
	
	private Dimension panelSize = new Dimension(320,190);

	/**
	 * Default constructor
	 */
	public ScheduleDialog (){
		super();
	}
	
	public ScheduleDialog(Frame parent, String pn, ProfileCallback consumer){
		// Modal, so other windows of the parent frame are blocked while the dialog is shown.
		super(parent, true);
		
		profileName = pn;
		
		// The widgets must exist before loadFromSettings runs, because it reads and sets the radio
		// buttons, panels, check boxes and combos created here.
		initLayout();
		loadFromSettings();
		setResizable(false);		
		setSize(500, 300);
		
		setTitle(LocalizedManager.getInstance().getMessage("TTL_SCHEDULER_FOR_MAC"));
	}
	
	/**
	 * Creates the "once a day" and the "every X minutes" panels and adds both
	 * to the given panel.
	 * @param pnlMain
	 * @param gc
	 */
	private void addSchedulePanels(JPanel pnlMain, GridBagConstraints gc){
		// Getting the components in order
		onceADayPanel = createOnceADayPanel(); 
		intervalPanel = createIntervalPanel();
		
		// Adding panel
		gc.gridx = 0;
		gc.gridy = 0;
		// Spans the whole height of the left radio column. It is reset to one row at the end so
		// later users of the same constraints are not affected.
		gc.gridheight = 7;
		
		JPanel pnlGroup = new JPanel();
		pnlGroup.setLayout(new GridBagLayout());
		GridBagConstraints gc1 = new GridBagConstraints();
		gc1.gridx = 0;
		gc1.gridy = 0;
		// Both panels share the same grid cell and overlap. Only one is meant to be visible at a
		// time, switched by the radio button listeners.
		pnlGroup.add(onceADayPanel, gc1);
		pnlGroup.add(intervalPanel, gc1);
		
		onceADayPanel.setBorder(new EtchedBorder());
		pnlMain.add(pnlGroup, gc);
		
		gc.gridheight = 1;
	}
	
	/**
	 * Loads the icon from the class path and sets it on the button.
	 * @param item
	 * @param imagePath
	 */
	private void setButtonIcon(AbstractButton item, String imagePath){
		try {
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, "Error loading "+ imagePath + " file");
		}			
	}

	private void initLayout(){

		setLayout(new BorderLayout());
		
		createHeading();
		createRadioPanel();
		createSchedulePanel();
		createButtons();			
		
		// Must come after createSchedulePanel. The item listener fired here touches both panels,
		// and this makes the once-a-day panel visible after createSchedulePanel hid both.
		runOnceRadio.setSelected(true);
		
	}
	
	/**
	 * Creates the panel that lets the user specify the interval in minutes
	 * between backups
	 * @return
	 */
	private JPanel createIntervalPanel(){
		JPanel panel = new JPanel();
		// No layout manager, so every child is placed by explicit bounds. The preferred size is
		// set by hand because nothing can compute it.
		panel.setLayout(null);
		panel.setPreferredSize(this.panelSize);
		
		JLabel heading = new JLabel("<html><b>"+LocalizedManager.getInstance().getMessage("TTL_SCHEDULER_FOR_MAC")+"</b></html>", SwingConstants.LEFT);		
		heading.setSize(heading.getPreferredSize());
		heading.setLocation(0,0);
		panel.add(heading);
		
		int horizontalPoint = 0;
		int verticalPoint = 20;		
		JLabel lblHeading = new JLabel(LocalizedManager.getInstance().getMessage("LBL_SPECIFY_INTERVAL")); 
		lblHeading.setBounds(horizontalPoint, verticalPoint, 280, 90);
		
		verticalPoint = 80;
		JLabel lblRun = new JLabel(LocalizedManager.getInstance().getMessage("LBL_RUNS_EVERY") + " ");
		lblRun.setSize(lblRun.getPreferredSize());
		lblRun.setLocation(horizontalPoint, verticalPoint);
		
		minutesField = new JTextField();
		minutesField.setSize(minutesField.getPreferredSize());
		// setBounds replaces the size set on the line above.
		minutesField.setBounds(horizontalPoint + 120, verticalPoint, 40, 20);
		
		JLabel lblHr = new JLabel(" minutes ");
		lblHr.setSize(lblHr.getPreferredSize());
		lblHr.setLocation(horizontalPoint + 160, verticalPoint);
		
		panel.add(lblHeading);
		panel.add(lblRun);
		panel.add(minutesField);
		panel.add(lblHr);
		
		return panel;
	}
	
	
	/**
	 * Creates the panel that lets the user specify the details of the backup for
	 * a profile to execute at the specified times during the day
	 */
	private JPanel createOnceADayPanel(){
		
		TimeOptions theGuy = new TimeOptions();
		
		// Creating check boxes
		sundayBox = new JCheckBox(LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_SUNDAY"));
		mondayBox = new JCheckBox(LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_MONDAY"));
		tuesdayBox = new JCheckBox(LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_TUESDAY"));
		wednesdayBox = new JCheckBox(LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_WEDNESDAY"));
		thursdayBox = new JCheckBox(LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_THURSDAY"));
		fridayBox = new JCheckBox(LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_FRIDAY"));
		saturdayBox = new JCheckBox(LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_SATURDAY"));
		
		// Creating combo boxes
		hourCombo = new JComboBox<String>();
		minuteCombo = new JComboBox<String>();
		
		return theGuy.buildPanel(sundayBox, mondayBox, tuesdayBox, wednesdayBox, thursdayBox, fridayBox, saturdayBox, 
				hourCombo, minuteCombo, this.panelSize, true);
	}

	/**
	 * Returns the bit mask to indicate which check boxes are checked
	 * @return
	 */
	private String buildWeekdayMask(){
		
		// Bit 0 is Sunday through bit 6 Saturday, e.g. Monday and Friday give 2|32 = 34 and all
		// days give 127. No day gives "0", which validateInput rejects. The result is a decimal
		// string.
		int answer = 0;
		
		if (sundayBox.isSelected())
			answer = answer | 1;
		if (mondayBox.isSelected())
			answer = answer | 2;
		if (tuesdayBox.isSelected())
			answer = answer | 4;
		if (wednesdayBox.isSelected())
			answer = answer | 8;
		if (thursdayBox.isSelected())
			answer = answer | 16;
		if (fridayBox.isSelected())
			answer = answer | 32;
		if (saturdayBox.isSelected())
			answer = answer | 64;
		
		return ""+answer;
	}
	
	
	private void hideSchedulePanels(){
		onceADayPanel.setVisible(false);
		intervalPanel.setVisible(false);
	}

	/**
	 * Reads the stored schedule of the profile and fills out the form accordingly
	 */
	public void loadFromSettings() {
		LaunchAgentScheduler scheduler = new LaunchAgentScheduler(profileName);
		scheduler.reloadSettings();
		
		// Type 1 is once a day on chosen weekdays, type 2 is every N minutes. Any other value only
		// checks all weekdays and leaves the once-a-day panel showing from initLayout.
		int backupType = scheduler.getScheduleType();
		int hour = 1, minute = 0;
		hour = scheduler.getHour();
		minute = scheduler.getMinute();
		
		if (backupType == 1){ // Run once for a selected day	
			// runOnceRadio is already selected by initLayout, so this raises no item event; the
			// panel therefore has to be shown explicitly.
			runOnceRadio.setSelected(true);			
			onceADayPanel.setVisible(true);
			// Filling out the check boxes
			this.setWeekdayChecks(scheduler.getDays());
			// The stored hour and minute are used as combo indexes, so the item at index n must
			// stand for the value n.
			this.selectTimeCombos(hour, minute, 1);
			
		}else if (backupType ==2 ){ // Time interval
			intervalRadio.setSelected(true);
			this.intervalPanel.setVisible(true);
			// For interval schedules the interval length is stored in the scheduler's minute
			// value.
			minutesField.setText("" + minute);
			// All weekdays are pre-checked so switching to the daily mode starts with every day
			// selected.
			setWeekdayChecks(127);
		}else {
			setWeekdayChecks(127);
		}
	}
	
	/**
	 * Reads the stored schedule of the given profile and copies it into the profile.
	 * 
	 * Returns false if the stored schedule cannot be loaded or contains an invalid
	 * value for the backup type; the profile is not changed in that case.
	 * @param oneProfile
	 */
	
	public boolean applyToProfile(ClientProfile2 oneProfile){
		// Reads the stored schedule afresh from the scheduler, independent of what the form
		// currently shows.
		LaunchAgentScheduler scheduler = new LaunchAgentScheduler(oneProfile.getProfileName());
		if (!scheduler.reloadSettings())
			return false;

		int daysString = 0;
		int backupType = scheduler.getScheduleType();
		int hour = 1, minute = 0;
		hour = scheduler.getHour();
		minute = scheduler.getMinute();		
		
		if (backupType == 1) { // Run once for selected days
			daysString = scheduler.getDays();
			
			oneProfile.setSchedulingType(1);
			oneProfile.setSchedulerTime(hour, minute);			
			// Same bit order as buildWeekdayMask: bit 0 Sunday through bit 6 Saturday.
			oneProfile.setSchedulerDays(((daysString&1) == 1),((daysString&2) == 2),
					((daysString&4) == 4),((daysString&8) == 8),((daysString&16) == 16),
					((daysString&32) == 32),((daysString&64) == 64));			
			
		} else if (backupType == 2){ // Run at the specified time intervals
			oneProfile.setSchedulingType(2);
			oneProfile.setSchedulerMinutes(minute);			
		} else {
			LoggingFW.log(20000, this, "Invalid backup type encountered in the plist file. BackupType = " + backupType);
			return false;
		}			
		
		return true;
		
	}
	/**
	 * Builds the schedule from the values entered in the form and saves it
	 * @return the saved schedule
	 */
	public LaunchAgentScheduler buildSettings(){
		// The button group together with the initial selection keeps one radio selected, so one of
		// the branches below runs.
		int backupType = 1;
		String hour = "0", minute = "0", days = "0";
		
		LaunchAgentScheduler scheduler = new LaunchAgentScheduler(profileName);
		
		if (runOnceRadio.isSelected()){
			backupType = 1; //run once a day
			days = this.buildWeekdayMask();
			hour = hourCombo.getItemAt(hourCombo.getSelectedIndex()) .toString();
			minute = minuteCombo.getItemAt(minuteCombo.getSelectedIndex()) .toString();
			
			scheduler.setMinuteFromString(minute);
			scheduler.setHourFromString(hour);
			scheduler.setDaysFromString(days);
			
		} else if (intervalRadio.isSelected()){
			backupType = 2; //backup interval
			// Not checked here; the save handler calls validateInput first and only then calls
			// this method.
			minute = minutesField.getText();
			scheduler.setMinuteFromString(minute);
		}
		
		scheduler.setScheduleType(backupType); // indicating type of the backup		
		// Persists immediately; the returned scheduler already holds the saved values.
		scheduler.saveSchedule();
		
		return scheduler;
	}
	
	/**
	 * Based on the bit mask, the method will set the check boxes.
	 *
	 * @param daysString 7 bit mask, e.g. 127 indicates that all the week days should be selected
	 */
	private void setWeekdayChecks(int daysString){
		sundayBox.setSelected(		(daysString&1) == 1);
		mondayBox.setSelected(		(daysString&2) == 2);
		tuesdayBox.setSelected(	(daysString&4) == 4);
		wednesdayBox.setSelected((daysString&8) == 8);
		thursdayBox.setSelected(	(daysString&16) == 16);
		fridayBox.setSelected(		(daysString&32) == 32);
		saturdayBox.setSelected(	(daysString&64) == 64);
	}
	
	/**
	 * Selects the given hour and minute in the time combo boxes
	 * @param hour
	 * @param minute
	 * @param backupType
	 */
	private void selectTimeCombos(int hour, int minute, int backupType){
		// Only backup type 1 has time combos, so callers must pass 1; any other value leaves both
		// references null.
		JComboBox<String> selHour=null, selMinute=null;

		if (backupType==1){
			selHour = hourCombo;
			selMinute = minuteCombo;
		}
		selHour.setSelectedIndex(hour);
		selMinute.setSelectedIndex(minute);
	}
	
	/**
	 * Creates the SAVE and CANCEL buttons and registers call back methods 
	 *
	 */
	private void createButtons(){

		JPanel pnl = new JPanel();
		
		saveButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_SAVE"));			
		// Resolved through the class loader, so the path is relative to the class path root and
		// has no leading slash.
		setButtonIcon(saveButton, "images/save.gif");
		
		saveButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				// On invalid input the dialog stays open and nothing is saved.
				if (validateInput()){
					buildSettings();
					setVisible(false);
				}else { // error
					JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
				}
				
			}			
		});
		
		cancelButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		setButtonIcon(cancelButton, "images/cross.gif");
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				// Cancel only hides the dialog; the stored schedule is left untouched.
				setVisible(false);
			}			
		});
		
		saveButton.setPreferredSize(new Dimension(95,28));
		cancelButton.setPreferredSize(new Dimension(95,28));
		
		pnl.setLayout(new FlowLayout());
		pnl.add(saveButton);
		pnl.add(cancelButton);
		
		add(pnl, BorderLayout.SOUTH);
		
	}
	
	/**
	 * Creates the heading showing the profile name
	 */
	private void createHeading(){
				
		HeadingLabel lbl_heading = new HeadingLabel();
		lbl_heading.setText("Profile name: \"" + profileName + "\"");
		lbl_heading.setHeadingColor(Color.gray);
		lbl_heading.setPreferredSize(new Dimension(450, 30));
		
		add(lbl_heading, BorderLayout.NORTH);		
	}
	
	/**
	 * Builds the center panel holding the "once a day" and the "every X minutes"
	 * panels
	 */
	private void createSchedulePanel(){
		centerPanel = new JPanel();
		GridBagLayout gbc = new GridBagLayout();
		centerPanel.setLayout(gbc);
		
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.HORIZONTAL;
				
		addSchedulePanels(centerPanel, gc);
		hideSchedulePanels();		
		
		add(centerPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Creates the panel on the left which holds two radio buttons one of which 
	 * indicates whether or not the user wants to set the backup schedule on 
	 * certain day(s) of the week. The other one asks the user to set the interval
	 * between the backups every X minutes
	 *
	 */
	private void createRadioPanel(){
		JPanel pnlLeft = new JPanel();
		// Only two of the seven rows are used, which keeps each radio button at a seventh of the
		// height instead of stretching it.
		pnlLeft.setLayout(new GridLayout(7,1)); // 7 rows one column contains two radio buttons
		
		runOnceRadio = new JRadioButton(LocalizedManager.getInstance().getMessage("CHK_RUN_ONCE_A_DAY")); 
		runOnceRadio.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				// The listener fires for both selection and deselection. Acting only on SELECTED
				// keeps the deselect event of the other button from hiding the panel just shown.
				if (e.getStateChange()==ItemEvent.SELECTED){
					hideSchedulePanels();
					onceADayPanel.setVisible(true);
				}
			}
		});
		
		intervalRadio = new JRadioButton(LocalizedManager.getInstance().getMessage("CHK_RUN_INVERVAL"));
		intervalRadio.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange()==ItemEvent.SELECTED){
					hideSchedulePanels();
					intervalPanel.setVisible(true);
				}
			}
		});
		
		pnlLeft.add(runOnceRadio);
		pnlLeft.add(intervalRadio);

		// grouping the radio buttons
		ButtonGroup rGroup = new ButtonGroup();
		rGroup.add(runOnceRadio);
		rGroup.add(intervalRadio);
		
		add(pnlLeft, BorderLayout.WEST);
	}
	
	/**
	 * Validates the input before storing the values
	 * @return true if the input is valid false otherwise
	 */
	private boolean validateInput(){
		StringBuilder errors = new StringBuilder();
		String numMinutes, days;
		
		if (runOnceRadio.isSelected()){
			days = this.buildWeekdayMask();
			if (days.equals("0"))
				errors.append(LocalizedManager.getInstance().getMessage("ERROR_SELECT_A_WEEKDAY")+ CommonUtils.lineSeparator);
			
		}else if (intervalRadio.isSelected()){
			numMinutes = minutesField.getText();
			if (numMinutes.equals(""))				
				errors.append(LocalizedManager.getInstance().getMessage(
						LocalizedManager.getInstance().getMessage("ERROR_NO_MINUTE_FIELD_SPECIFIED")) + CommonUtils.lineSeparator);
			else {
				try{
					// Non-numeric text and values outside the int range throw and are reported as
					// a missing value. Zero and negative numbers are rejected below.
					int minutes = Integer.parseInt(numMinutes);
					if (minutes<1)
						errors.append(LocalizedManager.getInstance().getMessage("ERROR_VAL_GT_ZERO")+CommonUtils.lineSeparator);
				}catch (Exception e){
					errors.append(LocalizedManager.getInstance().getMessage("ERROR_NO_MINUTE_FIELD_SPECIFIED")+CommonUtils.lineSeparator);
				}
			}				
		} 			
		
		// An empty buffer means no check failed. errorMessage is only overwritten when validation
		// fails.
		if (errors.toString().equals("")){
			return true;
		}
		
		errorMessage = errors.toString();
		return false;
	}


}
