package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import app.util.CommonUtils;
import app.panel.StatusPanel;
import com.velronia.syncrify.client.widgets.HeadingLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Intention of this frame is to run the same backup job invoked from the command line and display a progress bar
 */
public class BackupProgressFrame extends JFrame implements BackupEventListener2 {

    /**
     * -1 means no backup is running yet; updateProgress ignores events until the engine reports an
     * index.
     */
    private int currentBackupIndex = -1;

    /**
     * Set from the profile's included objects before the runner starts; updateProgress divides by
     * it.
     */
    private int totalBackups = 0;

    /** Profile identifier from the command line. It can be profile name or file path */
    private String profileFile;

    /** Reference to the profile object */
    private ClientProfile2 profile;

    /** Progress bar */
    private JProgressBar progressBar = new JProgressBar();

    private StatusPanel statusLabel = new StatusPanel();

    /** Log text for the backup */
    private StringBuffer logBuffer = new StringBuffer(32000);

    /** Log file of the running backup */
    private File logFile;

    /** Command line arguments */
    private String[] commandLineArgs;

    /**
     * profileFile must end with ClientProfile2.profileExtension, because getProfileName cuts that
     * many characters off the end.
     */
    public BackupProgressFrame(String profileFile, String[] cmdArgs) {

        this.profileFile = profileFile;
        this.commandLineArgs = cmdArgs;

        initUi();
    }

    private void addCloseConfirmation() {

        final BackupProgressFrame me = this;

        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent arg0) {
                // Reset to exit on every close attempt, because an earlier "No" leaves
                // DO_NOTHING_ON_CLOSE in place. JFrame applies the default close operation only
                // after this listener returns, so the answer given here decides this close.
                BackupProgressFrame.this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                String[] yesNo = { LocalizedManager.getInstance().getMessage("BTN_YES"), LocalizedManager.getInstance().getMessage("BTN_NO") };
                if (!CommonUtils.showYesNoDialog(me, LocalizedManager.getInstance().getMessage("LBL_QUESTION"), LocalizedManager.getInstance()
                        .getMessage("PROMPT_BACKUP_IN_PROGRESS"), yesNo))
                    BackupProgressFrame.this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

            }
        });

    }

    @Override
    public void backupCompleted(int success, long timeElapsed, int licenseType, int emailFlag, String errorRecipient, boolean html) {

        BackupLogBuilder logBuilder = new BackupLogBuilder();

        long end = System.currentTimeMillis();
        // The start time is derived from the elapsed time, e.g. end 100000 ms and elapsed 20 ms
        // give start 99980 ms.
        long start = end - timeElapsed;

        LoggingFW.log(10000, "SyncrifyClientAutoRun", ClientContext.getInstance().getLogPrefix() + "Backup completed");

        BackupLogResult logResultHolder = logBuilder.buildLog(profile, success, logFile, start, end, true, licenseType, ClientProfile.getInstance()
                .isSendSummaryReport(), html);

        // Substitute a placeholder result so the email and the saved log below still have text to
        // use.
        if (logResultHolder == null) {
            logResultHolder = new BackupLogResult();
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Backup log is null. ");
            logResultHolder.logText = "Internal program error";
        }
        LoggingFW.log(10000, "SyncrifyClientAutoRun", ClientContext.getInstance().getLogPrefix() + "Size of log: "
                + logResultHolder.getFullText().length());

        // No email is attempted without a profile, but the log is still saved below.
        if (profile != null)
        {
            // Send summary email

            SyncriServerClient cUtils = new SyncriServerClient();
            String emailRecipients = profile.getEmailRecipients(); // Default recipient(s)
            String serverUrl = cUtils.buildOperationUrl(profile.resolveServerHost(getPreferredHostIndex(), true),
                    "usps");

            //
            // Build up the email
            //
            ReportSubjectBuilder subjectHolder = cUtils.fetchEmailSubjects(profile.getPreferredServer());
            String subject;
            // Zero or more means the run finished; the error recipient replaces the default only
            // when errors occurred or the backup failed.
            if (success >= 0) {

                if (!logResultHolder.getErrorOccurred()) {

                    subject = subjectHolder.buildSuccessSubject(profile);
                }

                else {
                    subject = subjectHolder.buildSuccessWithErrorsSubject(profile);

                    // If an error recipient is defined, override the email recipient
                    if (errorRecipient != null && !errorRecipient.isEmpty())
                        emailRecipients = errorRecipient;
                }

            }

            // Backup failed
            else {
                subject = subjectHolder.buildFailureSubject(profile);

                // If an error recipient is defined, override the email recipient
                if (errorRecipient != null && !errorRecipient.isEmpty())
                    emailRecipients = errorRecipient;
            }

            // Only exactly 0 counts as total success; a positive result gets a success subject but
            // is treated as unsuccessful here.
            boolean totalSuccess = success == 0;
            // DEFAULT_NONE always allows email, service mode only when not totally successful, and
            // client mode only on total success.
            boolean sendEmail = false;

            // Based on the global settings, should we send the email?
            if (emailFlag == ClientProfile.DEFAULT_NONE || (emailFlag == ClientProfile.DEFAULT_SERVICE_MODE && !totalSuccess) // never send on success
                    || (emailFlag == ClientProfile.DEFAULT_CLIENT_MODE && totalSuccess)) // never send on failure
            {
                sendEmail = true;
            }

            // -3 suppresses email whatever the global flag says.
            if (success == -3)
                sendEmail = false;

            // Both the global decision and the profile's own option must allow the email.
            if (profile.isSendEmail() && sendEmail) { // check for project's option

                LoggingFW.log(10000, "SyncrifyClientAutoRun", ClientContext.getInstance().getLogPrefix() + "About to send email. Subject: "
                        + subject);

                SyncriServerClient client = new SyncriServerClient();

                if (logResultHolder.html)
                    client.sendEmailSimple(serverUrl, profile.getUserEmail(), profile.getPassword(), emailRecipients, subject, logResultHolder.htmlBody, true,
                            false);
                else
                    client.sendEmailSimple(serverUrl, profile.getUserEmail(), profile.getPassword(), emailRecipients, subject, logResultHolder.getFullText(),
                            false, false);

                LoggingFW.log(10000, "SyncrifyClientAutoRun", ClientContext.getInstance().getLogPrefix() + "Email sent.");

            }

            // This is logged only when the global decision is no, not when the profile option
            // alone blocks the email.
            if (!sendEmail)
                LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Skipping sending emails.");

        }

        /*
         * Store the entire log for future reference
         */
        String NL = "\r\n";
        // Separates messages gathered during the run from the final report, using CRLF line ends.
        logBuffer.append(NL).append(NL).append("-------------------------------------------------------------------------").append(NL);
        logBuffer.append(logResultHolder.getFullText());
        logBuilder.saveLog(getProfileName(), logBuffer);

        // Delete the log file, if it is not already deleted
        if (logFile != null)
            logFile.delete();

        LoggingFW
                .log(10000, "SyncrifyClientAutoRun", ClientContext.getInstance().getLogPrefix() + "Existing backupCompleted.");
    }

    @Override
    public void decrementThreadCount() {

    }

    @Override
    public void displayError(String msg) {

        // May be called from the backup thread; StringBuffer synchronizes each append.
        logBuffer.append("\r\nERROR: ").append(msg).append("\r\n");

    }

    @Override
    public void displayInfoMessage(String message) {
        LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + message);
    }

    @Override
    public void displayStatus(final String message) {

        // The status manager is updated on the calling thread; the label itself is touched only on
        // the event dispatch thread.
        ClientStatusManager.getInstance().setStatusMessage(message);

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                statusLabel.setText(message);
            }
        };

        // If calling thread is Event dispatch thread
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        }

        else
            SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
    }

    @Override
    public int getPreferredHostIndex() {
        // Depends on profile, which stays null until runBackupJob creates it.
        return PreferredHostResolver.getInstance().findPreferredHostIndex(profile);
    }

    private String getProfileName() {

        String extension = ClientProfile2.profileExtension;

        // Removes as many trailing characters as the extension has, without checking that they
        // match; a name shorter than the extension throws StringIndexOutOfBoundsException.
        return (profileFile.substring(0, profileFile.length() - extension.length()));

    }

    /** Inherited from BackupEventListener2 */
    @Override
    public void incrementThreadCount() {

    }

    /** Init UI Component */
    private void initUi() {

        /* Set App Icon */
        try {
            // A missing resource yields a null URL and the ImageIcon constructor fails; the frame
            // then keeps the default icon.
            this.setIconImage(new ImageIcon(this.getClass().getClassLoader().getResource("images/appicon.gif")).getImage());
        } catch (Throwable t) {
            // Use default icon
        }

        // Panel, single component on THIS frame
        JPanel theOnlyPanel = new JPanel(new BorderLayout());

        HeadingLabel header = new HeadingLabel();
        header.setText(" " + LocalizedManager.getInstance().getPatternMessage("LBL_EXECUTING_BACKUP", this.profileFile));
        header.setHeadingColor(Color.gray);
        // Only the height matters; BorderLayout stretches the NORTH component to the frame width.
        header.setPreferredSize(new Dimension(10, 20));

        progressBar.setPreferredSize(new Dimension(200, 40));
        statusLabel.setPreferredSize(new Dimension(300, 20));

        // The range 0..100 matches the overall percentage computed in updateProgress.
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        progressBar.setVisible(true);

        theOnlyPanel.add(header, BorderLayout.NORTH);
        theOnlyPanel.add(progressBar, BorderLayout.CENTER);
        theOnlyPanel.add(statusLabel, BorderLayout.SOUTH);

        this.setSize(450, 70);
        this.add(theOnlyPanel);

        // Ask before closing
        addCloseConfirmation();
    }

    /** Inherited from BackupEventListener2 */
    @Override
    public boolean isBackupAborted() {
        // Backups cannot be cancelled from this frame; closing it exits the process instead.
        return false;
    }

    /** Inherited from BackupEventListener2 */
    @Override
    public boolean isRestoreAborted() {
        return false;
    }

    /** Inherited from BackupEventListener2 */
    @Override
    public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {

    }

    @Override
    public void setLogFile(File logFile) {
        this.logFile = logFile;
    }

    /** Run backup */
    private void runBackupJob() {

        currentBackupIndex = -1;

        String name = getProfileName();
        profile = new ClientProfile2(name);

        // Profile is invalid
        if (!profile.isValid()) {

            logBuffer.append(LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_READ_PROFILE"));

            // Reported as a failure with a nominal 20 ms elapsed time. DEFAULT_NONE lets the
            // profile's own option decide the email.
            backupCompleted(-1, 20L, -1, ClientProfile.DEFAULT_NONE, "", false);

            return;
        }

        // Must be set before the runner fires progress events, since it is the divisor in
        // updateProgress.
        totalBackups = this.profile.getIncludedObjects().size();

        BackupRunner runner = new BackupRunner(this);
        runner.forceRun = true;

        // Lock the profile before running the backup
        if (!profile.acquireLock(false)) {

            // Log: Already locked
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to lock profile "
                    + profile.getProfileName());

            // Failure to lock is reported as a failed backup, using the profile's own email flag.
            backupCompleted(-1, 20L, -1, profile.getEmailFlag(), "", false);
            return;
        }

        // Check for special command line arguments -sF and -tF
        File sF = null;
        File tF = null;
        // Each flag consumes the next argument. A flag given last with no value is ignored, and a
        // repeated flag keeps its last value.
        for (int i = 0; i < commandLineArgs.length; i++) {

            if (commandLineArgs[i].equals("-sF") && i + 1 < commandLineArgs.length) {

                sF = new File(commandLineArgs[i + 1]);
                i++;
            }
            else if (commandLineArgs[i].equals("-tF") && i + 1 < commandLineArgs.length) {

                tF = new File(commandLineArgs[i + 1]);
                i++;
            }

        }

        // Validate that -sF and -tF are supplied in pair
        if ((tF == null && sF != null) || (tF != null && sF == null)) {

            // Ignore both and report the error
            tF = null;
            sF = null;

            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
                    + "-sF and -tF command line arguments must be used together.");
            // Returns without calling backupCompleted, so this run sends no summary email and
            // saves no log.
            profile.releaseLock();
            return;
        }

        // Throwable is caught so that the lock is still released below.
        try {

            runner.runBackup(profile, sF, tF, true, false);

        } catch (Throwable t) // main thread protection
        {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + t.getMessage(), t);
        }

        // Now unlock the project
        if (!profile.releaseLock()) {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to release profile lock for: "
                    + profile.getProfileName());
        }
    }

    /** Start backup thread */
    public void startBackupThread() {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                // The whole process exits once the job ends, whatever the outcome.
                runAndExit();
            }
        };

        Thread t = new Thread(runnable);

        t.start();

    }

    /** Run the backup code and exit the application */
    private void runAndExit() {

        try {
            runBackupJob();
        } catch (Throwable t) {
            System.err.println(t.getMessage());
        }

        // The exit status is always 0, even when the backup failed or threw.
        System.exit(0);

    }

    @Override
    public void updateCurrentlyRunningBackupIndex(int index) {
        this.currentBackupIndex = index;
    }

    /**
     * This is an event received from the engine. It may be fired from the thread that is running the backup and
     * therefore it is queued to the event dispatch queue unless already called on it.
     */
    @Override
    public void updatePercentComplete(final int percentComplete) {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                updateProgress(percentComplete);
            }
        };

        // If calling thread is Event dispatch thread
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        }

        else
            SwingUtilities.invokeLater(runnable);
    }

    /**
     * Converts the percentage of the current backup into the overall progress of all backups.
     */
    private void updateProgress(int percentComplete) {

        // currentIndex will be -1 if no backup is running yet.
        if (currentBackupIndex == -1)
            return;

        // percentComplete is actually the percentage of current backup, convert that to 100%
        percentComplete = ((percentComplete / totalBackups) + (currentBackupIndex * 100 / totalBackups));

        // Drops values outside 0..99, so the bar never reaches 100 from here. Integer division is
        // used: with 4 backups, index 2 and 50% of the current one, 50/4 + 200/4 = 12 + 50 = 62.
        if (percentComplete >= 0 && percentComplete < 100)
            this.progressBar.setValue(percentComplete);

    }

}
