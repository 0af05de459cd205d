/*
 * Routes requests for the client's main web page. dealWithIt reads the p parameter and hands
 * control to one display, save, backup or restore method. Most of these methods fill request
 * attributes and then dispatch to a JSP or redirect. Settings pages copy fields of the current
 * profile into form attributes. The matching save methods read the posted form back, save the
 * profile locally and upload it to the server. Restore flows pass state through session attributes
 * such as TlfPathForRestore, DeeperPathForRestore and currJobDesc, which an earlier prompt or lock
 * check must set before the proceed step reads them.
 */
package com.velronia.syncrify.client.web;

import app.file.SharedFolderResolver;

import files.DummyFileWriter;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupReportRecord;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.BackupSession;
import com.velronia.syncrify.client.BlockDiffEngine;
import com.velronia.syncrify.client.ClientOptions;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.RemoteVersionService;
import com.velronia.syncrify.client.RestoreOptions;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.VersionDialogConstants;
import com.velronia.syncrify.client.plugin.PluginResult;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.ClientBrandingTipFiles;
import com.velronia.syncrify.util.ServerVersionFile;

import com.velronia.syncrify.client.CacheCapacityException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util.CommonUtils;

/**
 * One handler instance serves a request through the inherited request object, and every page
 * method reads and writes that request and its session.
 */
public class MainPage extends SyncrifyClientWebHandler {
  /**
   * Tag passed to LoggingFW for the page-routing and calendar messages; other log calls pass this
   * instead.
   */
  public static final String LOG_STR = "MainPageHandler";

  // Use session attributes: needToFillDefaultFolders, LastDisplayedPage,
  // CurrentlyModifiedPlugin, videoDisplayed
  private boolean askServerToRebuildFile(String tlfPath, File selectedFile, int verNum) {
    // Sends the "dn" message for one version of one file through the shared WebJobRunner.
    // restoreOlderVersion treats a true result as a sign that the server has rebuilt that version
    // and it can be downloaded.
    ClientProfile2 profile = getCurrentProfile();
    return WebJobRunner.getInstance().sendMessageToServer(profile, tlfPath, selectedFile, "dn", verNum);
  }

  private void checkFirewallIfNecessary(ClientProfile2 currentProfile) {
    // The host resolved here is both the value tested and the session key, so a profile pointing
    // at a different host triggers a new test.
    String serverUrl = currentProfile.resolveServerHost(-1, false);
    String sessUrl = (String) request.getSession().getAttribute("LastHostForFWCheck");
    // Skips the network probe when this session already tested the same host, so redisplaying the
    // connection page does not repeat the firewall test.
    if (sessUrl != null && sessUrl.equals(serverUrl)) {
      return;
    }

    int fwAnswer = new SyncriServerClient().testFirewall(serverUrl);
    // Any answer other than 1 adds the warning; the page is still rendered normally.
    if (fwAnswer != 1) {
      setError(
          "<h4> <span class='glyphicon glyphicon-warning-sign'></span> " + LocalizedManager.getInstance().getMessage("ERROR_FIREWALL_DETECTED")
              + "</h4>" + "<a href='https://help.example/firewall-detected.htm' target='_blank'>"
              + LocalizedManager.getInstance().getMessage("LBL_CLICK_HERE_FOR_DETAILS") + "</a>");
    }
    // Recorded even when the test failed, so the warning appears once per host per session and not
    // on every visit.
    request.getSession().setAttribute("LastHostForFWCheck", serverUrl);
  }

  private boolean cleanupFileOnServer(String tlfPath, File selectedFile, int verNum) {
    // Counterpart of askServerToRebuildFile: the "cleanup" message with the same folder, file and
    // version, sent after the rebuilt copy has been restored locally.
    ClientProfile2 profile = getCurrentProfile();
    return WebJobRunner.getInstance().sendMessageToServer(profile, tlfPath, selectedFile, "cleanup",
        verNum);
  }

  @Override
  protected void dealWithIt() {
    // The plugin restore marker is a request attribute, not a parameter, and it is checked before
    // p. A request carrying sql-restore or pst-restore therefore never reaches the page switch.
    String proceedWithRestore = (String) request.getAttribute("proceedWithRestore");
    if (proceedWithRestore != null && (proceedWithRestore.equals("sql-restore") || proceedWithRestore.equals("pst-restore"))) {
      proceedWithPluginRestore();
      return;
    }

    // A missing or unknown p value falls through to the default branch at the end.
    String page = request.getParameter("p");
    LoggingFW.log(10000, LOG_STR, "Page: " + page);

    // Each branch compares p exactly and case-sensitively, except "downloadFD", which ignores
    // case.
    if (page != null && page.equals("ff")) {
      displayFileFolders();
    } else if (page != null && page.equals("cn")) {
      displayAdditionalOptions();
    } else if (page != null && page.equals("sopt")) { // save additional options
      saveAdditionalOptions();
    } else if (page != null && page.equals("sc")) {
      displayScheduler();
    } else if (page != null && page.equals("ssched")) { // save scheduled option
      saveScheduler();
    } else if (page != null && page.equals("sv")) { // save values
      saveFileFolders();
    } else if (page != null && page.equals("enc")) {
      displayEncryption();
    } else if (page != null && page.equals("senc")) {
      saveEncryption();
    } else if (page != null && page.equals("cred")) {
      saveCredentials();
    } else if (page != null && page.equals("ep")) {
      displayInvalidProfile();
    } else if (page != null && page.equals("ntb")) {
      displayNothingToBackup();
    } else if (page != null && page.equals("ise")) {
      displayISE();
    } else if (page != null && page.equals("r1fd")) { // restore one folder
      promptB4RestoringOneFolder();
    } else if (page != null && page.equals("r1fi")) { // restore one file
      promptB4RestoringOneFile();
    } else if (page != null && page.equals("dfv")) { // display file versions
      displayFileVersions();
    } else if (page != null && page.equals("bck")) { // initiate backup
      // A null job description makes runFullBackup build a new manual backup job and run the lock
      // check first.
      runFullBackup(null, true);
    } else if (page != null && page.equals("reload")) {
      reloadProfile();
    } else if (page != null && page.equals("pwfdr")) { // proceed with restore one folder
      proceedWithFolderRestore();
    } else if (page != null && page.equals("pwfilr")) { // proceed with restore one file
      proceedWithFileRestore();
    } else if (page != null && page.equals("respv")) { // restore selected version
      proceedWithRestoringPreviousVersion();
    } else if (page != null && page.equalsIgnoreCase("downloadFD")) { // download file diff report
      openFileDiffReport();
    } else if (page != null && page.equals("t")) {
      dispatchToJsp("TemplateDesign.jsp");
    } else if (page != null && page.equals("pdp")) {
      promptToDeleteProfile(); // prompt to delete profile
    } else if (page != null && page.equals("pwdpyes")) {
      proceedToDeleteProfile();
    } else if (page != null && page.equals("bdw")) {
      displayBlockDiffWizardPage();
    } else if (page != null && page.equals("bdwd")) {
      displayBlockDiffWizardDetails();
    } else if (page != null && page.equals("dg")) {
      debugGraph();
    } else if (page != null && page.equals("plck")) {
      promptForLockedProfile();
    } else if (page != null && page.equals("plr")) {
      displayErrorForLockedProfile();
    } else if (page != null && page.equals("sjarl")) {
      startJobAfterRemovingLock();
    } else if (page != null && page.equals("bh")) {
      // Passing null makes displayBackupHistory load the report records itself.
      displayBackupHistory(null);
    } else if (page != null && page.equals("c")) {
      displayConnection();
    } else if (page != null && page.equals("debug")) {
      displayDebug();
    } else if (page != null && page.equals("rfr")) {
      runFullRestore();
    } else if (page != null && page.equals("iv")) {
      displayIntroVideo();
    } else if (page != null && page.equals("cald")) {
      displayCalendarDetails();
    } else { // default
      // Shows the intro video, the connection page, the job status or the backup calendar,
      // depending on profiles and running jobs.
      displayConnectionOrBackupHistory();
    }
  }

  private void displayCalendarDetails() {
    // f names a report file inside the report folder. The literal "error" is handled like a
    // missing name, and both cases return to the calendar with a message.
    String fileName = request.getParameter("f");
    if (fileName == null || fileName.equalsIgnoreCase("error")) {
      setError("Incomplete request");
      displayCalendar(getCurrentProfile());
      return;
    }

    BackupSession theReporter = new BackupSession();
    File folder = theReporter.getReportFolder();

    // The name is resolved against the report folder, so only files under that folder are looked
    // up by this method.
    File repFile = new File(folder, fileName);
    if (!repFile.exists()) {
      setError("Report file is missing.");
      displayCalendar(getCurrentProfile());
      return;
    }

    List<BackupReportRecord> results = new ArrayList<BackupReportRecord>();
    // readReport fills the supplied list. Each record then becomes one string-array row under the
    // ra attribute for CalendarDetails.jsp.
    theReporter.readReport(repFile, results);
    List<String[]> rArray = new ArrayList<>(results.size());
    for (BackupReportRecord oneResult : results) {
      rArray.add(oneResult.toRow());
    }
    request.setAttribute("ra", rArray);
    dispatchToJsp("CalendarDetails.jsp");
  }

  private void displayDebug() {
    String st = request.getParameter("st");
    // The disk check runs only when st is "chkd", in any letter case; otherwise the debug page is
    // just shown.
    if (st != null && st.equalsIgnoreCase("chkd")) { // check disk
      checkDiskSpeed();
    }
    dispatchToJsp("DebugUtils.jsp");
  }

  private void checkDiskSpeed() {
    String path = request.getParameter("path");
    String size = request.getParameter("size");

    File folder = new File(path);
    // A folder that does not exist stops the check before any file is created, and only the error
    // message reaches the page.
    if (!folder.exists()) {
      setError("Folder " + path + " does not exist. Cannot continue.");
      return;
    }

    // A random eight-letter name keeps the test file from overwriting an existing file in the
    // chosen folder.
    File file = new File(folder, CommonUtils.randomLetters(8) + ".txt");
    // The size parameter is multiplied by 1024 and then truncated to an int for the writer. For
    // example, size "2" becomes 2048.
    double fileSize = 1024D * Double.parseDouble(size);
    try {
      long writeEnd;
      long startTime = System.currentTimeMillis();
      // Write time is measured from before the write call to just after it returns, and read time
      // starts from that same mark.
      DummyFileWriter.writeBytes(file, (int) fileSize);
      writeEnd = System.currentTimeMillis();
      InputStream is = new BufferedInputStream(new FileInputStream(file));
      byte buffer[] = new byte[4096];
      int read;
      // Reads the whole file in 4096-byte chunks and discards the data, because only the elapsed
      // time is needed.
      do {
        read = is.read(buffer);
      } while (read != -1);
      long readEnd = System.currentTimeMillis();
      String answer = "It took " + CommonUtils.formatElapsed(writeEnd - startTime) + " to write and "
          + CommonUtils.formatElapsed(readEnd - writeEnd) + " to read a " + size + " GB file."
          + "<br><b>Note:</b> The read time is often skewed due to disk cache buffers. It is lower than the actual time.";
      setInfo(answer);
      is.close();
    } catch (IOException e) {
      setError("Error: " + e.getMessage());
      return;
    } finally {
      // Runs on success and on IOException alike, so the test file is removed in both cases.
      file.delete();
    }
  }

  /**
   * Shows the intro video when no profile exists yet. Otherwise, if there is no current
   * profile, {@link #displayConnection()} is called; if a backup job is still running, it
   * redirects to the job status page; else the backup calendar is displayed.
   */
  private void displayConnectionOrBackupHistory() {
    List<String> available = ClientProfile2.listProfileNames(false);
    // The video is considered only while no profile exists, the session has not shown it yet and
    // branding does not hide it.
    if (available.size() == 0 && request.getSession().getAttribute("videoDisplayed") == null
        && !ClientBranding.getInstance().isHideIntroVideo()) {
      displayIntroVideo();
      // The flag is set after dispatching, so later default requests in the same session go on to
      // the connection page.
      request.getSession().setAttribute("videoDisplayed", "true");
      return;
    }

    ClientProfile2 profile = getCurrentProfile();
    if (profile == null) {
      displayConnection();
    } else {
      // When WebJobRunner reports that no log needs to be shown at the end of a job, a running job
      // does not redirect, and the calendar is shown instead.
      if (!WebJobRunner.getInstance().isNoNeedToDisplayLogAtTheEndOfAJob()) {
        if (WebJobRunner.getInstance().isJobRunning()) {
          redirectToJobStatus();
          return;
        }
      }
      displayCalendar(profile);
    }
  }

  private void displayCalendar(ClientProfile2 profile) {
    // An offset of 0 means the current month, so records are fetched from the Sunday on or before
    // the first day of this month.
    long firstCellDay = firstCalendarDay(0);
    LoggingFW.log(10000, LOG_STR,
        "First day of reporting: " + CommonUtils.formatDateAndTime(firstCellDay));

    BackupSession rep = new BackupSession();
    List<BackupReportRecord> records = rep.getRecordsSince(firstCellDay, profile.getProfileName());
    // With no records in the window, the session flag is removed and the connection page is shown
    // in place of an empty calendar.
    if (records.size() == 0) {
      request.getSession().removeAttribute("BackupHistoryAvailable");
      displayConnection();
    } else {
      request.getSession().setAttribute("BackupHistoryAvailable", "true");
      LoggingFW.log(10000, LOG_STR, "Total reporting days: " + records.size());
      // The fetched records are passed on so that displayBackupHistory does not read them a second
      // time.
      displayBackupHistory(records);
    }
  }

  private void displayIntroVideo() {
    request.setAttribute("vu", ClientBranding.getInstance().getIntroVideoUrl());
    dispatchToJsp("IntroVideo.jsp");
  }

  private void displayBackupHistory(List<BackupReportRecord> records) {
    ClientProfile2 profile = getCurrentProfile();
    // The history page needs a profile name for both the records and the report file names, so a
    // missing profile goes to the connection page.
    if (profile == null) {
      displayConnection();
      return;
    }

    long firstCellDay = firstCalendarDay(0);
    BackupSession rep = new BackupSession();
    if (records == null) {
      // Only the default route reaches here with null; displayCalendar always passes its own list.
      records = rep.getRecordsSince(firstCellDay, profile.getProfileName());
    }

    // Cells start at the Sunday from firstCalendarDay, so the grid begins with any trailing days
    // of the previous month.
    long currentCellDay = firstCellDay;

    List<CalendarCell> data = new ArrayList<>();

    // Holds the MMDD keys already placed, so that two cells falling on the same calendar day
    // produce only one entry.
    Set<String> addedDays = new HashSet<>();
    int skipCount = 0;
    // 35 cells cover five full weeks starting from that Sunday.
    for (int i = 1; i <= 35; i++) { // Total of 35 day displayed in the calendar
      CalendarCell theDay = new CalendarCell();
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTimeInMillis(currentCellDay);

      List<BackupReportRecord> rRecs = rep.getRecordsForDay(records, currentCellDay);

      theDay.dayStartMillis = currentCellDay;
      // The report file name is stored even for days without records, so the details link can
      // point at it. displayCalendarDetails reports a missing file with an error.
      theDay.fileName = rep.getReportFile(profile.getProfileName(), currentCellDay).getName();
      if (rRecs.size() != 0) {
        for (BackupReportRecord record : rRecs) {
          // Classification of one run: resultCode 0 is a success, and resultCode -1 with
          // detailCode -1 is a failure. Every other pair, such as resultCode -1 with detailCode 5,
          // counts as a success with errors.
          if (record.resultCode == 0) {
            theDay.successCount++;
          } else if (record.resultCode == -1 && record.detailCode == -1) {
            theDay.failedCount++;
          } else {
            theDay.successWithErrorsCount++;
          }
        }
      } else {
        theDay.failedCount = 0;
        theDay.successCount = 0;
        theDay.successWithErrorsCount = 0;
      }

      // Advances by a fixed 24 hours of milliseconds rather than by calendar day. The MMDD check
      // below catches a step that lands on the same day again.
      currentCellDay += 86400000L;
      LoggingFW.log(10000, LOG_STR, "Report available for: " + theDay.debugStr());
      String mmdd = theDay.getMMDD();
      if (addedDays.contains(mmdd)) {
        // A repeated MMDD drops that cell and counts it, so the grid can be refilled to 35 entries
        // afterwards.
        skipCount++;
      } else {
        addedDays.add(mmdd);
        data.add(theDay);
      }
    }

    // Pads with blank cells that continue the day sequence. For example, one skipped cell adds one
    // empty day after the last, bringing the grid back to 35.
    if (data.size() != 35 && skipCount > 0) {
      for (int i = 0; i < skipCount; i++) {
        CalendarCell theDay = new CalendarCell();
        // Padding cells carry only their start time; their counts and file name keep the defaults
        // of CalendarCell.
        theDay.dayStartMillis = currentCellDay;
        data.add(theDay);
        currentCellDay += 86400000L;
      }
    }

    request.setAttribute("calData", data);
    request.setAttribute("currentMonthYear", CommonUtils.formatMonthYear(System.currentTimeMillis()));
    // Adds the last-run and next-run labels that the history page shows together with the
    // calendar.
    setNextAndLastRun(profile);
    dispatchToJsp("BackupHistory.jsp");
  }

  /**
   * Returns the start of the week that contains the first day of the month at the given
   * offset.
   */
  long firstCalendarDay(int monthOffset) {
    long firstDayOfMonth = CommonUtils.monthStartMillisChecked(monthOffset, false);
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTimeInMillis(firstDayOfMonth);
    // DAY_OF_WEEK is 1 for Sunday, so the value subtracted is the number of days since Sunday. A
    // month starting on Wednesday gives 4 - 1 = 3 and moves back three days.
    int day = cal.get(GregorianCalendar.DAY_OF_WEEK) - 1;
    cal.add(GregorianCalendar.DAY_OF_WEEK, day * -1);
    return cal.getTimeInMillis();
  }

  private void debugGraph() {
    dispatchToJsp("BackupGraph.jsp");
  }

  /**
   * Reads TlfDeletionCandidates attribute in session and deletes them if any.
   * 
   * @param currentProfile
   */
  private void deleteTopFoldersIfNecessary(ClientProfile2 currentProfile) {
    @SuppressWarnings("unchecked")
    List<BackupSelectionEntry> deletionCandidates = (List<BackupSelectionEntry>) request.getSession()
        .getAttribute("TlfDeletionCandidates");
    if (deletionCandidates == null) {
      return;
    }

    SyncriServerClient cUtils = new SyncriServerClient();
    // Each candidate is deleted on the server with the profile's preferred server, credentials and
    // profile name. Any error handling belongs to deleteRemoteFiles.
    for (BackupSelectionEntry oneCandidate : deletionCandidates) {
      cUtils.deleteRemoteFiles(oneCandidate, currentProfile.getPreferredServer(), currentProfile.getUserEmail(),
          currentProfile.getPassword(), currentProfile.getProfileName());
    }
    // The list is cleared and the attribute removed, so the next save does not send the same
    // deletions again.
    deletionCandidates.clear();
    request.getSession().removeAttribute("TlfDeletionCandidates");
  }

  private void displayAdditionalOptions() {
    // LastDisplayedPage is set before the profile check, so it records this page even when the
    // connection page is shown instead.
    request.getSession().setAttribute("LastDisplayedPage", "4");
    ClientProfile2 profile = getCurrentProfile();
    if (profile == null) {
      displayConnection();
      return;
    }

    // Checkbox attributes hold either " checked " or an empty string, which the JSP places inside
    // the input tag.
    request.setAttribute("deleteFiles", profile.isDeleteFromServer() ? " checked " : "");
    request.setAttribute("sendEmailReport", profile.isSendEmail() ? " checked " : "");
    request.setAttribute("compressData", profile.isCompressFiles() ? " checked " : "");
    // Versioning shows as enabled for any positive versions-to-keep count; saveAdditionalOptions
    // writes either 0 or 10000000.
    request.setAttribute("enableVersioning", profile.getVersionsToKeep() > 0 ? " checked " : "");
    request.setAttribute("useVss", profile.isUseVss() ? " checked " : "");
    request.setAttribute("sendEmailOnlyOnError", profile.getEmailFlag() == ClientProfile.DEFAULT_SERVICE_MODE ? " checked " : "");
    request.setAttribute("useFolderCache", profile.isUseClientCache() ? " checked " : "");
    request.setAttribute("remoteCopy", profile.isDetectFileRename() ? " checked " : "");
    request.setAttribute("reportRecipient", profile.getEmailRecipients());
    request.setAttribute("skipNewer", profile.isSkipNewer() ? " checked " : "");

    // With delete-after-backup turned off globally, the box is shown unchecked and disabled,
    // whatever the profile's own value is.
    if (!ClientProfile2.isDeleteAfterBackupEnabled()) {
      request.setAttribute("deleteAfterBackup", "");
      request.setAttribute("deleteAfterBkupEnabled", "disabled");
    } else {
      request.setAttribute("deleteAfterBackup", profile.isDeleteFilesAfterBackup() ? " checked " : "");
      request.setAttribute("deleteAfterBkupEnabled", "");
    }

    // Directions 0, 2 and 1 select one of the three options. Any other value leaves all three
    // attributes unset.
    if (profile.getDirection() == 0) {
      request.setAttribute("dirClientToServer", "selected");
      request.setAttribute("dirServerToClient", "");
      request.setAttribute("dirTwoWaySync", "");
    } else if (profile.getDirection() == 2) {
      request.setAttribute("dirClientToServer", "");
      request.setAttribute("dirServerToClient", "selected");
      request.setAttribute("dirTwoWaySync", "");
    } else if (profile.getDirection() == 1) {
      request.setAttribute("dirClientToServer", "");
      request.setAttribute("dirServerToClient", "");
      request.setAttribute("dirTwoWaySync", "selected");
    }

    // Backup type
    if (profile.getBackupType() == 0 || profile.getBackupType() == 1) {
      request.setAttribute("btDelta", "selected");
      request.setAttribute("btSimple", "");
      request.setAttribute("btSmart", "");
    } else if (profile.getBackupType() == 2) {
      request.setAttribute("btDelta", "");
      request.setAttribute("btSimple", "selected");
      request.setAttribute("btSmart", "");
    } else if (profile.getBackupType() == 3) {
      request.setAttribute("btDelta", "");
      request.setAttribute("btSimple", "");
      request.setAttribute("btSmart", "selected");
    }

    // Each help link comes from branding under its key, with the named page as the fallback
    // argument.
    request.setAttribute("help_enableVersioning",
        ClientBrandingTipFiles.getInstance().getTipUrl("help_enableVersioning", "SyncrifyVersioning.htm"));
    request.setAttribute("help_useVss", ClientBrandingTipFiles.getInstance().getTipUrl("help_useVss", "SyncrifyVSS.htm"));
    request.setAttribute("help_sendEmailOnlyOnError",
        ClientBrandingTipFiles.getInstance().getTipUrl("help_sendEmailOnlyOnError", "SyncrifySendEmailOption.htm"));
    request.setAttribute("help_useFolderCache",
        ClientBrandingTipFiles.getInstance().getTipUrl("help_useFolderCache", "SyncrifyFolderCache.htm"));
    request.setAttribute("help_remoteCopy",
        ClientBrandingTipFiles.getInstance().getTipUrl("help_remoteCopy", "Syncrify-Remote-Copy.htm"));
    request.setAttribute("help_deleteAfterBackup",
        ClientBrandingTipFiles.getInstance().getTipUrl("help_deleteAfterBackup", "SyncrifyDAB.htm"));
    request.setAttribute("help_direction",
        ClientBrandingTipFiles.getInstance().getTipUrl("help_direction", "SyncrifyDirection.htm"));
    request.setAttribute("help_backupType",
        ClientBrandingTipFiles.getInstance().getTipUrl("help_backupType", "SyncrifyBackupType.htm"));
    request.setAttribute("help_skipNewer",
        ClientBrandingTipFiles.getInstance().getTipUrl("help_skipNewer", "syncrify-skip-newer-files.htm"));
    dispatchToJsp("ConfigOptions.jsp");
  }

  private void displayBlockDiffWizardDetails() {
    // The block diff engine lives in the session, and each request to this page reads its current
    // progress.
    BlockDiffEngine baEngine = (BlockDiffEngine) request.getSession().getAttribute("BlkAnalyzerEngine");
    if (baEngine == null) {
      // Without an engine the page gets an empty body and Done set to true.
      request.setAttribute("body", "");
      request.setAttribute("status", "");
      request.setAttribute("Done", "true");
    } else {
      // A null result message is shown as the localized initializing text, and a null status as an
      // empty string.
      request.setAttribute("body", baEngine.getResultMessage() == null
          ? LocalizedManager.getInstance().getMessage("STS_INITIALIZING") : baEngine.getResultMessage());
      request.setAttribute("status",
          baEngine.getStatusMessage() == null ? "" : baEngine.getStatusMessage());
      request.setAttribute("Done", baEngine.isCompleted() ? "true" : "false");
      if (baEngine.getErrorMessage() != null) {
        setError(baEngine.getErrorMessage());
      }
    }
    dispatchToJsp("BlockDiffWizDetails.jsp");
  }

  private void displayBlockDiffWizardPage() {
    dispatchToJsp("BlockDiffWizPage.jsp");
  }

  private void displayConnection() {
    request.setAttribute("serverUrl", "");
    request.setAttribute("uid", "");
    // The password field is prefilled with the no-change marker. saveCredentials recognizes it and
    // keeps the stored password, so the real password is never written into the page.
    request.setAttribute("pwd", "_SynNoChangeInPwd_");
    String serverUrl = "";
    String uid = "";
    String pwd = "";

    ClientProfile2 currentProfile = getCurrentProfile();
    if (currentProfile != null) {
      request.setAttribute("serverUrl", currentProfile.getServerUrl());
      request.setAttribute("uid", currentProfile.getUserEmail() == null ? "" : currentProfile.getUserEmail());
      // A blank stored password replaces the marker with an empty field, so the form shows that no
      // password is set.
      if (currentProfile.getPassword() == null || currentProfile.getPassword().trim().isEmpty()) {
        request.setAttribute("pwd", "");
      }
      // The status checks below use the preferred server, while the form field above shows
      // getServerUrl.
      serverUrl = currentProfile.getPreferredServer();
      uid = currentProfile.getUserEmail();
      pwd = currentProfile.getPassword();
      // The three status attributes take codes 0 to 4 that Home.jsp reads. An empty preferred
      // server gives server 0 with both credential fields 1.
      if (serverUrl == null || serverUrl.trim().isEmpty()) {
        request.setAttribute("ServerUrlStatus", "0");
        request.setAttribute("UidStatus", "1");
        request.setAttribute("PwdStatus", "1");
      } else if (isUrlValid(serverUrl)) { // Server URL is good (but maybe not reachable)
        SyncriServerClient cUtil = new SyncriServerClient();
        // Runs only for a well-formed http or https address. A null result means the server
        // accepted the check.
        SyncriServerClient.ValidationResult error = cUtil.validateServer(serverUrl, uid, pwd);
        if (error == null) {
          request.setAttribute("ServerUrlStatus", "3");
          // An empty user id marks both credential fields 1 even after the server check passes.
          if (uid == null || uid.isEmpty()) {
            request.setAttribute("UidStatus", "1");
            request.setAttribute("PwdStatus", "1");
          } else {
            request.setAttribute("UidStatus", "3");
            request.setAttribute("PwdStatus", "3");
          }
          // The firewall probe runs only after successful validation, so an unreachable server is
          // never probed.
          checkFirewallIfNecessary(currentProfile);
        } else { // an error has occurred
          setError(error.message);
          // Error code 1 gives server status 4 and code 2 gives server 2, both with credential
          // fields 1. Any other code marks the server 3 and both credential fields 4.
          if (error.code == 1) {
            request.setAttribute("ServerUrlStatus", "4");
            request.setAttribute("UidStatus", "1");
            request.setAttribute("PwdStatus", "1");
          } else if (error.code == 2) {
            request.setAttribute("ServerUrlStatus", "2");
            request.setAttribute("UidStatus", "1");
            request.setAttribute("PwdStatus", "1");
          } else {
            request.setAttribute("ServerUrlStatus", "3");
            request.setAttribute("UidStatus", "4");
            request.setAttribute("PwdStatus", "4");
          }
        }
      } else { // Invalid URL
        request.setAttribute("ServerUrlStatus", "2");
        request.setAttribute("UidStatus", "1");
        request.setAttribute("PwdStatus", "1");
      }
    } else {
      // With no profile at all, all three fields get status 0.
      request.setAttribute("ServerUrlStatus", "0");
      request.setAttribute("UidStatus", "0");
      request.setAttribute("PwdStatus", "0");
    }
    request.getSession().setAttribute("LastDisplayedPage", "3");
    dispatchToJsp("Home.jsp");
  }

  private void displayEncryption() {
    ClientProfile2 profile = getCurrentProfile();
    if (profile == null) {
      displayConnection();
      return;
    } else {
      request.getSession().setAttribute("LastDisplayedPage", "1");
      // An existing key is never sent to the page. The no-change marker fills the password box,
      // and saveEncryption compares against it.
      if (profile.hasEncryptionKey()) {
        request.setAttribute("atRestEncryptionEnabled", " checked ");
        request.setAttribute("atRestEncryptionPassword", "_SynNoChangeInPwd_");
      } else {
        request.setAttribute("atRestEncryptionEnabled", "");
        request.setAttribute("atRestEncryptionPassword", "");
      }
    }
    dispatchToJsp("Encryption.jsp");
  }

  private void displayErrorForLockedProfile() {
    // currJobDesc is stored by runFullBackup when its lock check returns 3; without it the message
    // cannot name the lock file.
    JobDescription jDesc = (JobDescription) request.getSession().getAttribute("currJobDesc");
    if (jDesc == null) {
      LoggingFW.log(40000, this,
          "Unable to get job description from session. Will abort backup and display home page.");
      displayConnection();
      return;
    }

    // The error names the absolute path of the profile's lock file.
    setError(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_2_LOCK",
        jDesc.profile.getLockFile().getAbsolutePath()));
    displayConnection();
  }

  private void displayFileFolders() {
    request.getSession().setAttribute("LastDisplayedPage", "2");
    request.setAttribute("showClientFe", "true");
    dispatchToJsp("FilesFolders.jsp");
  }

  private void displayFileVersions() {
    // Both paths are set in the session by an earlier browse step. Without either one the versions
    // cannot be looked up, and the connection page is shown.
    if (request.getSession().getAttribute("DeeperPathForRestore") == null
        || request.getSession().getAttribute("TlfPathForRestore") == null) {
      LoggingFW.log(40000, this,
          "Value for deeperPath and TLF in session is invalid. Cannot continue with restore.");
      displayConnection();
      return;
    }

    request.setAttribute("hideBackupButton", "true");

    ClientProfile2 profile = getCurrentProfile();
    SyncriServerClient cUtils = new SyncriServerClient();

    String topLevelFolder = (String) request.getSession().getAttribute("TlfPathForRestore");
    File currentlySelectedFile = new File((String) request.getSession().getAttribute("DeeperPathForRestore"));
    // The version lookup uses the top-level folder together with the selected file, and the server
    // host resolved from the profile.
    RemoteVersionService serverFile = cUtils.buildBackupRecord(profile, topLevelFolder, currentlySelectedFile);
    serverFile.setServerUrl(profile.resolveServerHost(-1, false));

    try {
      // The attributes are set before the empty check, so the no-versions page still gets the
      // grid, the file name and a count message.
      List<ServerVersionFile> answer = serverFile.fetchVersions(true);
      List<String[]> gridData = new ArrayList<>();
      request.setAttribute("versionGridData", gridData);
      request.setAttribute("filename", currentlySelectedFile.getName());
      request.setAttribute("availableVerCount",
          LocalizedManager.getInstance().getPatternMessage("VDLG_AVAIL_VER_COUNT", "1"));

      if (answer == null || answer.size() == 0) {
        setInfo(LocalizedManager.getInstance().getMessage("VDLG_NO_VERSIONS"));
        dispatchToJsp("OlderFileVersions.jsp");
        return;
      }

      for (ServerVersionFile oneVer : answer) {
        String[] oneLine = new String[3];
        // A negative version number is labelled as the current file. Other versions show their
        // number, time and formatted size.
        oneLine[0] = oneVer.getVersionNumber() < 0 ? VersionDialogConstants.CURRENT_LABEL : "" + oneVer.getVersionNumber();
        oneLine[1] = CommonUtils.formatDateAndTime(oneVer.getTimeWithOffset(0));
        oneLine[2] = CommonUtils.formatFileSize(oneVer.getFileSize());
        gridData.add(oneLine);
      }
      // Replaces the provisional count of "1" with the number of rows. For example, four versions
      // give the pattern message with 4.
      request.setAttribute("availableVerCount",
          LocalizedManager.getInstance().getPatternMessage("VDLG_AVAIL_VER_COUNT", gridData.size()));
    } catch (IOException e) {
      // A connection failure sets an error and still renders the versions page with the attributes
      // set so far.
      setError(LocalizedManager.getInstance().getMessage("VDLG_UNABLE_TO_CONNECT_STB"));
      dispatchToJsp("OlderFileVersions.jsp");
    }
    dispatchToJsp("OlderFileVersions.jsp");
  }

  private void displayInvalidProfile() {
    setError(LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_READ_PROFILE"));
    displayConnection();
  }

  private void displayISE() {
    request.setAttribute("errorMsg", LocalizedManager.getInstance().getMessage("ERROR_INTERNAL_SERVER"));
    displayInternalServerError();
  }

  private void displayNothingToBackup() {
    setError(LocalizedManager.getInstance().getMessage("ERROR_NO_TLF_B4_RESTORE"));
    displayConnection();
  }

  private void displayScheduler() {
    request.getSession().setAttribute("LastDisplayedPage", "5");
    ClientProfile2 profile = getCurrentProfile();
    if (profile == null) {
      displayConnection();
      return;
    }

    // type (disabled, interval, daily)
    request.setAttribute("schedulerDisabled", "false");
    request.setAttribute("schedulerInterval", "false");
    request.setAttribute("schedulerDaily", "false");
    if (profile.getSchedulingType() == 1) {
      request.setAttribute("schedulerDaily", "true");
    } else if (profile.getSchedulingType() == 2) {
      request.setAttribute("schedulerInterval", "true");
    } else {
      request.setAttribute("schedulerDisabled", "true");
    }

    StringBuffer hourOptions = new StringBuffer();
    // The stored minutes double as the time of day. For example, 870 gives hour 14 and minute 30,
    // and those options are marked selected.
    int hourOfDay = profile.getSchedulerMinutes() / 60;
    int minuteOfHour = profile.getSchedulerMinutes() - (hourOfDay * 60);
    // Builds the option list for hours 0 to 23 as raw HTML with zero-padded labels.
    for (int i = 0; i <= 23; i++) {
      String selected = "";
      if (hourOfDay == i) {
        selected = " selected ";
      }
      hourOptions.append("<option value='").append(i).append("' ").append(selected).append(" >")
          .append(CommonUtils.formatNumberPadded(i, 2)).append("</option>\r\n");
    }

    StringBuffer minuteOptions = new StringBuffer();
    // Minutes 0 to 59 are built the same way, selecting minuteOfHour.
    for (int i = 0; i <= 59; i++) {
      String selected = "";
      if (minuteOfHour == i) {
        selected = " selected ";
      }
      minuteOptions.append("<option value='").append(i).append("' ").append(selected).append(" >")
          .append(CommonUtils.formatNumberPadded(i, 2)).append("</option>\r\n");
    }
    request.setAttribute("hourOptions", hourOptions.toString());
    request.setAttribute("minuteOptions", minuteOptions.toString());

    try {
      if (profile.getSchedulingType() == 1) {
        // The weekday checkboxes read a bitmask: Sunday 1, Monday 2, then doubling up to Saturday
        // 64.
        request.setAttribute("sunday", profile.hasSchedulerDay(1) ? " checked " : "");
        request.setAttribute("monday", profile.hasSchedulerDay(2) ? " checked " : "");
        request.setAttribute("tuesday", profile.hasSchedulerDay(4) ? " checked " : "");
        request.setAttribute("wednesday", profile.hasSchedulerDay(8) ? " checked " : "");
        request.setAttribute("thursday", profile.hasSchedulerDay(16) ? " checked " : "");
        request.setAttribute("friday", profile.hasSchedulerDay(32) ? " checked " : "");
        request.setAttribute("saturday", profile.hasSchedulerDay(64) ? " checked " : "");
      } else {
        request.setAttribute("sunday", "");
        request.setAttribute("monday", "");
        request.setAttribute("tuesday", "");
        request.setAttribute("wednesday", "");
        request.setAttribute("thursday", "");
        request.setAttribute("friday", "");
        request.setAttribute("saturday", "");
      }
    } catch (com.velronia.syncrify.client.ProfileException e) {
      LoggingFW.log(40000, this,
          "Unable to check daily selection bitmap value. " + e.getMessage());
    }
    // For interval scheduling the same stored minutes are shown as the interval length. Other
    // types show 0.
    if (profile.getSchedulingType() == 2) {
      request.setAttribute("intervalMinutes", profile.getSchedulerMinutes() + "");
    } else {
      request.setAttribute("intervalMinutes", "0");
    }
    setNextAndLastRun(profile);
    dispatchToJsp("Scheduler.jsp");
  }

  private void setNextAndLastRun(ClientProfile2 profile) {
    // A last-run time of zero or less is shown as a dash.
    request.setAttribute("lastRan",
        profile.getLastRanAt() > 0 ? CommonUtils.formatDateAndTime(profile.getLastRanAt()) : "-");

    // The result is a delay from now unless it equals one of the fixed sentinel values tested
    // below.
    long nextRunAt = profile.computeNextBackupDelay(0L);
    String nrValue = "";
    // The two sentinels map to the disabled label, one to the error label and one to N/A. Any
    // other value is treated as a delay, so 3600000 gives a time one hour from now.
    if (nextRunAt == -9223372036854775707L || nextRunAt == -9223372036854775708L) {
      nrValue = LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DISABLED");
    } else if (nextRunAt == -9223372036854775705L) {
      nrValue = LocalizedManager.getInstance().getMessage("LOG_ERROR");
    } else if (nextRunAt == -9223372036854775706L) {
      nrValue = "N/A";
    } else {
      long answer = System.currentTimeMillis() + nextRunAt; // delay until the next run added to the current time
      nrValue = CommonUtils.formatDateAndTime(answer);
    }
    request.setAttribute("nextRun", nrValue);
  }

  private boolean isUrlValid(String value) {
    if (!value.toLowerCase().startsWith("http://") && !value.toLowerCase().startsWith("https://")) {
      return false;
    }

    try {
      // The URL object is built only to check the syntax and is then discarded.
      new URL(value);
    } catch (MalformedURLException e) {
      return false;
    }
    return true;
  }

  private void openFileDiffReport() {
    // The diff report comes from data held by the WebClient singleton. Without it the home page is
    // shown with an error.
    FileDiffDataHolder fdData = WebClient.getInstance().getFileDiffData();
    if (fdData != null) {
      serveFile(fdData.reportFile, true);
    } else {
      setError("No data available");
      displayHome();
    }
  }

  private void proceedToDeleteProfile() {
    ClientProfile2 profile = getCurrentProfile();
    if (profile == null) {
      displayConnection();
    } else {
      // profileDeletionConfirmed is set only by the confirmation prompt, so a direct request
      // without that prompt returns to the connection page.
      if (request.getSession().getAttribute("profileDeletionConfirmed") == null) {
        displayConnection();
        return;
      }
      // The flag is removed before deleting, so each confirmation allows a single deletion.
      request.getSession().removeAttribute("profileDeletionConfirmed");

      // A failed server delete only adds an error; the local profile below is deleted in both
      // cases.
      boolean success = new SyncriServerClient().deleteProfile(profile);
      if (success) {
        setSuccess();
      } else {
        String error = LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_DELETE_PROFILE_FROM_SERVER");
        setError(error);
      }
      ClientProfile2.deleteProfile(profile.getProfileName());
      displayHome();
    }
  }

  private void proceedWithFileRestore() {
    if (request.getSession().getAttribute("DeeperPathForRestore") == null
        || request.getSession().getAttribute("TlfPathForRestore") == null) {
      LoggingFW.log(40000, this,
          "Value for deeperPath and TLF in session is invalid. Cannot continue with restore.");
      displayConnection();
      return;
    }

    File tlfFile = new File((String) request.getSession().getAttribute("TlfPathForRestore"));
    File selectedFile = new File((String) request.getSession().getAttribute("DeeperPathForRestore"));
    // targetLoc is read without a null check. "org" restores over the original file.
    boolean restoreToOriginal = request.getParameter("targetLoc").equals("org");
    File targetFile;
    if (restoreToOriginal) {
      targetFile = selectedFile;
    } else if (request.getParameter("alternateRestorePath") != null) {
      File targetFolder = new File(request.getParameter("alternateRestorePath"));
      // The alternate folder is created when missing. If it cannot be created, the restore prompt
      // is shown again with an error.
      if (!targetFolder.exists() && !targetFolder.mkdirs()) {
        setError(LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", targetFolder.getAbsolutePath()));
        promptB4RestoringOneFile();
        return;
      }
      targetFile = new File(targetFolder, selectedFile.getName());
    } else {
      // With no alternate path, the restored copy goes next to the original with a time prefix.
      // For example, a.txt becomes ver123_a.txt at millisecond time 123.
      targetFile = new File(selectedFile.getParent(),
          "ver" + System.currentTimeMillis() + "_" + selectedFile.getName());
    }

    ClientProfile2 profile = getCurrentProfile();
    // The restore runs on a new thread, so this request returns at once and shows the running
    // status. The captured locals must stay effectively final.
    Runnable task = new Runnable() {
      @Override
      public void run() {
        WebJobRunner.getInstance().restoreSelectedFile(profile, tlfFile.getAbsolutePath(), selectedFile,
            targetFile);
      }
    };
    new Thread(task).start();
    showRunningStatus();
  }

  private void proceedWithPluginRestore() {
    PluginResult results = (PluginResult) request.getSession().getAttribute("pluginRestoreResults");
    ClientProfile2 currentProfile = getCurrentProfile();
    RestorePlugin selectedPlugin = (RestorePlugin) request.getSession().getAttribute("CurrentlyModifiedPlugin");
    // Nothing is restored or dispatched unless the plugin dialog stored its results and OK was
    // pressed.
    if (results == null || !results.isOkPressed()) {
      return;
    }

    // Must verify selected folder
    File selectedFile = results.getStagingFolder();
    if (selectedFile == null) {
      LoggingFW.log(40000, this, "Staging folder for plugin is null. Cannot continue");
      displayInternalServerError();
      return;
    }

    // A separate ClientProfile2 is built from the profile name, and the plugin holder below is
    // added to the included objects of that instance.
    ClientProfile2 selectedProfile = new ClientProfile2(currentProfile.getProfileName()); // for servicing the
                                                                                          // request
    RestoreOptions params = new RestoreOptions();
    params.setOriginalFolderPath(selectedFile.getAbsolutePath());
    params.setRecursive(true);
    params.setVersioningEnabled(selectedProfile.getVersionsToKeep() > 0);
    params.setOptions((short) 2);
    params.setRestoreFolderChanged(false);
    if (results.getSelectedVersion() != null) {
      // A chosen version sets the restore point to its time, shifted by the profile's time zone
      // offset.
      params.setDateToGoBack(results.getSelectedVersion().getTimeWithOffset(selectedProfile.getTimeZoneOffset()));
    }

    File topLevelFolderForSelectedEntry = selectedPlugin.getSourceFolder();
    selectedProfile.getIncludedObjects().add(selectedPlugin.createHolder());

    restoreSelectedFolderWithVersionsMT(selectedProfile, topLevelFolderForSelectedEntry, selectedFile, params,
        selectedPlugin);
    showRunningStatus();
  }

  private void proceedWithFolderRestore() {
    if (request.getSession().getAttribute("DeeperPathForRestore") == null
        || request.getSession().getAttribute("TlfPathForRestore") == null) {
      LoggingFW.log(40000, this,
          "Value for deeperPath and TLF in session is invalid. Cannot continue with restore.");
      displayConnection();
      return;
    }

    File tlfFile = new File((String) request.getSession().getAttribute("TlfPathForRestore"));
    File selectedFile = new File((String) request.getSession().getAttribute("DeeperPathForRestore"));
    // A missing or unparsable value gives 0. A positive day count becomes an absolute time, so 7
    // means the current time minus 604800000 ms.
    long daysToGoBack = CommonUtils.parseLongOrDefault(request.getParameter("daysToGoBack"), 0L);
    if (daysToGoBack > 0) {
      daysToGoBack = System.currentTimeMillis() - (86400000L * daysToGoBack);
    }

    RestoreOptions rfParams = new RestoreOptions();
    rfParams.setDateToGoBack(daysToGoBack);
    // An unchecked restoreDeleted box means deleted files are not restored.
    rfParams.setDoNotRestoreDeletedFiles(request.getParameter("restoreDeleted") == null);
    rfParams.setOriginalFolderPath(
        (String) request.getSession().getAttribute("DeeperPathForRestore"));
    rfParams.setRecursive(request.getParameter("recursive") != null);
    // Only the "diff" target takes the threaded versioned path. Any other value restores into the
    // original folder.
    rfParams.setRestoreFolderChanged(request.getParameter("targetLoc").equals("diff"));
    rfParams.setRestoreFolderPath(request.getParameter("alternateRestorePath"));

    if (rfParams.isRestoreFolderChanged()) {
      restoreSelectedFolderWithVersionsMT(new ClientProfile2(getCurrentProfile().getProfileName()),
          tlfFile, selectedFile, rfParams, null);
      showRunningStatus();
    } else {
      // The original folder is recreated if it no longer exists before the same-folder restore
      // runs. That path receives the recursive and deleted-files flags but not the date.
      if (!selectedFile.exists()) {
        selectedFile.mkdirs();
      }
      restoreSelectedFoldersAndFilesToSameFolder(tlfFile.getAbsolutePath(), selectedFile.getAbsolutePath(),
          rfParams.isRecursive(), null, rfParams.isDoNotRestoreDeletedFiles(), false);
    }
  }

  private void proceedWithRestoringPreviousVersion() {
    int verNum;
    // vernum is read without a null check. "Current", in any case, maps to -1.
    if (request.getParameter("vernum").equalsIgnoreCase("Current")) {
      verNum = -1;
    } else {
      // -2 is the fallback passed to the parser, and it is treated below as an invalid version
      // number.
      verNum = CommonUtils.parseIntOrDefault2(
          request.getParameter("vernum"), -2);
    }
    if (verNum == -2) {
      LoggingFW.log(40000, this,
          "Version number returned from vernum parameter is invalid. Value: " + request.getParameter("vernum"));
      displayInternalServerError();
      return;
    }

    if (request.getSession().getAttribute("DeeperPathForRestore") == null
        || request.getSession().getAttribute("TlfPathForRestore") == null) {
      LoggingFW.log(40000, this,
          "Value for deeperPath and TLF in session is invalid. Cannot continue with restore.");
      displayConnection();
      return;
    }

    // -1 restores the current file through the ordinary file restore. Any other number goes
    // through the rebuild-on-server steps.
    if (verNum == -1) {
      proceedWithFileRestore();
    } else {
      restoreOlderVersion(verNum);
    }
  }

  private void promptB4RestoringOneFile() {
    String deeperPath = (String) request.getSession().getAttribute("DeeperPathForRestore");
    if (deeperPath == null) {
      LoggingFW.log(40000, this,
          "Value for deeperPath in session is invalid. Cannot continue with restore.");
      displayConnection();
      return;
    }

    // The alternate location offered by default is the desktop folder.
    File selectedFile = new File(new SharedFolderResolver().resolve(SharedFolderResolver.SharedPathType.SP_DESKTOP));
    request.setAttribute("alternateRestorePath", selectedFile.getAbsolutePath());

    dispatchToJsp("RestoreOneFile.jsp");
  }

  private void promptB4RestoringOneFolder() {
    String deeperPath = (String) request.getSession().getAttribute("DeeperPathForRestore");
    if (deeperPath == null) {
      LoggingFW.log(40000, this,
          "Value for deeperPath in session is invalid. Cannot continue with restore.");
      displayConnection();
      return;
    }

    File selectedFile = new File(deeperPath);
    // The suggested alternate folder is a free path derived from the selected folder.
    String modifiedFolder = new SyncriServerClient().findFreePath(selectedFile.getAbsolutePath());
    request.setAttribute("alternateRestorePath", modifiedFolder);

    request.setAttribute("showClientFe", "true");
    ClientProfile2 currentProfile = getCurrentProfile();
    // versioningDisabled is set only when a profile exists and keeps no versions.
    if (currentProfile != null && currentProfile.getVersionsToKeep() <= 0) {
      request.setAttribute("versioningDisabled", "true");
    }

    dispatchToJsp("RestoreOneFolder.jsp");
  }

  private void promptForLockedProfile() {
    JobDescription jDesc = (JobDescription) request.getSession().getAttribute("currJobDesc");
    if (jDesc == null) {
      LoggingFW.log(40000, this,
          "Unable to get job description from session. Will abort backup and display home page.");
      displayConnection();
      return;
    }
    String question = LocalizedManager.getInstance().getPatternMessage("ERROR_LOCKED_PROF",
        CommonUtils.formatDateAndTime(jDesc.profile.getLockFile().lastModified()));
    // Yes leads to app?p=sjarl, which removes the lock and starts the stored job. No returns to
    // app.
    askQuestion(question, "app?p=sjarl", "app");
  }

  private void promptToDeleteProfile() {
    ClientProfile2 profile = getCurrentProfile();
    if (profile == null) {
      displayConnection();
      return;
    }
    String question = LocalizedManager.getInstance().getPatternMessage("PROMPT_DELETE_PROFILE",
        profile.getProfileName());
    // Windows line breaks in the localized text become <br> tags for HTML.
    question = question.replace("\r\n", "<br>");
    request.setAttribute("question", question);
    // Set while the prompt is shown; proceedToDeleteProfile requires it and removes it.
    request.getSession().setAttribute("profileDeletionConfirmed", "true");
    dispatchToJsp("PromptToDeleteProfile.jsp");
  }

  private void reloadProfile() {
    ClientProfile2 profile = getCurrentProfile();
    // resetState is called on the current profile and the browser is then redirected to the
    // default page.
    profile.resetState();
    sendRedirect("app");
    return;
  }

  private void restoreOlderVersion(int verNum) {
    File selectedFile = new File((String) request.getSession().getAttribute("DeeperPathForRestore"));
    // The rebuilt version is expected at a prefixed name derived from the selected file and
    // version number.
    File newlyRebuildFile = ServerVersionFile.prefixedFileFor(selectedFile, verNum);

    String tlfPath = (String) request.getSession().getAttribute("TlfPathForRestore");
    boolean replaceOriginal = request.getParameter("targetLoc").equals("org");

    // Each step runs only when the one before it returned true: rebuild on the server, restore the
    // rebuilt file, clean up on the server, and then replace the original if requested.
    if (askServerToRebuildFile(tlfPath, selectedFile, verNum)) {
      if (runRestoreRoutines(tlfPath, newlyRebuildFile)) {
        cleanupFileOnServer(tlfPath, selectedFile, verNum);
        if (replaceOriginal) {
          // The original is deleted before the rename so the rebuilt file can take its name. The
          // results of both calls are not checked.
          selectedFile.delete();
          newlyRebuildFile.renameTo(selectedFile);
        }
      }
    }
    // Reached on every path, so a failed step still returns to the files and folders page without
    // an error message.
    redirectToFilesFolders();
  }

  /**
   *
   * @param tlfPath
   * @param deeperPath
   * @param recursive
   * @param holderForPlugin When managing a plugin, then we have a holder otherwise it is null
   */
  private void restoreSelectedFoldersAndFilesToSameFolder(String tlfPath, String deeperPath, boolean recursive,
      BackupSelectionEntry holderForPlugin, boolean doNotRestoreDeletedFiles, boolean itsAFile) {
    ActualSyncClient asc = new ActualSyncClient();
    // The string returned by runBackup is used as the redirect target. holderForPlugin is not
    // passed on.
    String answer = asc.runBackup(request, false, tlfPath, deeperPath, itsAFile, recursive, doNotRestoreDeletedFiles,
        true);
    sendRedirect(answer);
  }

  private void restoreSelectedFolderWithVersionsMT(ClientProfile2 oneProfile, File tlfFile, File selectedFile,
      RestoreOptions params, RestorePlugin selectedPlugin) {
    // Runs the versioned folder restore on a new thread, and the caller shows the running status
    // right away. The captured parameters are shared with that thread.
    Runnable task = new Runnable() {
      @Override
      public void run() {
        WebJobRunner.getInstance().restoreSelectedFolderWithVersions(oneProfile, tlfFile, selectedFile, params,
            selectedPlugin);
      }
    };
    (new Thread(task)).start();
  }

  private void runFullBackup(JobDescription jDesc, boolean backup) {
    // A null description means a fresh manual job with recursive, full selection and a status
    // display. A description passed in is run as it is, without the lock check.
    if (jDesc == null) {
      jDesc = new JobDescription();
      jDesc.backup = backup;
      jDesc.scheduled = false;
      jDesc.profile = getCurrentProfile();
      jDesc.showStatus = true;
      jDesc.selection = null;
      jDesc.recursive = true;
      jDesc.listener = null;

      int pLockedState = WebJobRunner.getInstance().isProfileLocked(jDesc.profile);
      // Lock state 2 stores the job in the session and asks whether to remove the lock. State 3
      // stores it and shows an error. Other states run the job.
      if (pLockedState == 2) {
        LoggingFW.log(10000, LOG_STR, "Profile " + jDesc.profile.getProfileName() + " is locked");
        request.getSession().setAttribute("currJobDesc", jDesc);
        promptForLockedProfile();
        return;
      } else if (pLockedState == 3) {
        LoggingFW.log(10000, this,
            "Profile is already locked. Profile name: " + jDesc.profile.getProfileFileName());
        request.getSession().setAttribute("currJobDesc", jDesc);
        displayErrorForLockedProfile();
        return;
      }
    }

    ActualSyncClient asc = new ActualSyncClient();
    asc.runBackup(request, jDesc);
    showRunningStatus();
  }

  private void runFullRestore() {
    ClientProfile2 profile = getCurrentProfile();
    LoggingFW.log(20000, this, "Restoring profile: " + profile.getProfileName());

    // Built like the manual backup job but with backup false, and it is started without any lock
    // check.
    JobDescription jDesc = new JobDescription();
    jDesc.backup = false;
    jDesc.scheduled = false;
    jDesc.profile = profile;
    jDesc.showStatus = true;
    jDesc.selection = null;
    jDesc.recursive = true;
    jDesc.listener = null;

    ActualSyncClient asc = new ActualSyncClient();
    asc.runBackup(request, jDesc);

    showRunningStatus();
  }

  private boolean runRestoreRoutines(String tlfPath, File fileToRestore) {
    ClientOptions results = new ClientOptions();
    // Both flags are set on the options handed to restoreOneFile for the rebuilt file.
    results.enabled = true;
    results.secure = true;

    return WebJobRunner.getInstance().restoreOneFile(getCurrentProfile(), tlfPath, fileToRestore, results);
  }

  private void saveAdditionalOptions() {
    ClientProfile2 profile = getCurrentProfile();
    if (profile == null) {
      displayConnection();
      return;
    } else {
      boolean clearCache = false; // indicate whether client cache should be cleared
      // on back end. Not cleared by
      // default.

      int newDirection = CommonUtils.parseIntSkippingZeros(request.getParameter("direction"));
      // A changed direction or backup type marks the client cache for clearing when the profile is
      // saved.
      if (newDirection != profile.getDirection()) {
        profile.setDirection(newDirection);
        clearCache = true;
      }
      int newBackupType = CommonUtils.parseIntSkippingZeros(request.getParameter("bType"));
      if (newBackupType != profile.getBackupType()) {
        profile.setBackupType(newBackupType);
        clearCache = true;
      }

      // When neither changed, the cache is still cleared if the deleteFiles or useFolderCache box
      // is ticked.
      if (!clearCache) {
        clearCache = request.getParameter("deleteFiles") != null || request.getParameter("useFolderCache") != null;
      }

      profile.setDeleteFromServer(request.getParameter("deleteFiles") != null);
      profile.setSendEmail(request.getParameter("sendEmailReport") != null);
      profile.setCompressFiles(request.getParameter("compressData") != null);
      // Versioning is all or nothing here: 0 when unticked, 10000000 when ticked.
      profile.setVersionsToKeep(request.getParameter("enableVersioning") == null ? 0 : 10000000);
      profile.setUseVss(request.getParameter("useVss") != null);
      profile.setEmailFlag(request.getParameter("sendEmailOnlyOnError") == null ? ClientProfile.DEFAULT_NONE
          : ClientProfile.DEFAULT_SERVICE_MODE);
      profile.setUseClientCache(request.getParameter("useFolderCache") != null);
      profile.setDetectFileRename(request.getParameter("remoteCopy") != null);
      profile.setDeleteFilesAfterBackup(request.getParameter("deleteAfterBackup") != null);
      profile.setEmailRecipients(
          request.getParameter("reportRecipient") == null ? "" : request.getParameter("reportRecipient"));
      profile.setSkipNewer(request.getParameter("skipNewer") != null);

      // setSuccess comes before save, and the options page is rendered before the upload. An
      // upload failure is only logged, and the page still reports success.
      setSuccess();
      profile.save(clearCache);
      // The direction is saved as a string, so the attribute is "true" only for direction 0.
      request.setAttribute("ProfileIsForBackup", "" + (profile.getDirection() == 0));
      displayAdditionalOptions();
      try {
        new SyncriServerClient().uploadProfile(profile);
      } catch (IOException e) {
        LoggingFW.log(40000, this, "Unable to send profile file to server. " + e.getMessage());
      }
    }
  }

  private String ensureServerUrlIsCorrect(String serverUrl) throws MalformedURLException {
    if (serverUrl == null) {
      return null;
    }
    // test hook that forces the invalid URL path
    if (serverUrl.equals("https://avery.bad.example.com")) {
      throw new MalformedURLException("Forced exception for avery.bad.example.com");
    }

    // Splits the entered value into its hosts, reduces each one with baseUrl, and joins them with
    // commas and no spaces. Two hosts give "first,second".
    List<String> urls = ClientProfile2.listServerHosts(serverUrl);
    StringBuffer buffer = new StringBuffer();

    for (String oneUrl : urls) {
      oneUrl = CommonUtils.baseUrl(oneUrl);
      if (buffer.length() > 0) {
        buffer.append(",");
      }
      buffer.append(oneUrl);
    }

    return buffer.toString();
  }

  private void saveCredentials() {
    String serverUrl = request.getParameter("serverUrl");
    String uid = request.getParameter("uid");
    String pwd = request.getParameter("pwd");

    if (serverUrl == null) { // when not specified, use branding
      // A form without a serverUrl field falls back to the branding server URL.
      serverUrl = ClientBranding.getInstance().getServerUrl("");
    }

    ClientProfile2 currentProfile = getCurrentProfile();
    if (currentProfile != null) {
      try {
        // An address that throws MalformedURLException shows the invalid URL message and leaves
        // the profile unchanged.
        serverUrl = ensureServerUrlIsCorrect(serverUrl);
      } catch (MalformedURLException e) {
        request.setAttribute("errorMsg", Translator.translate("ERROR_INVALID_URL"));
        displayConnection();
        return;
      }
      LoggingFW.log(10000, this,
          "Saving credentials. Server url: " + serverUrl + ", user: " + uid);
      currentProfile.setServerUrl(serverUrl);
      currentProfile.setUserEmail(uid);
      // The no-change marker from displayConnection keeps the stored password; any other value
      // replaces it. pwd is not checked for null here.
      if (!pwd.equals("_SynNoChangeInPwd_")) {
        currentProfile.setPassword(pwd);
      }

      // The default folders are filled on the first credentials save after the flag is set. The
      // hard-coded set is used when addDefaultFoldersIfNecessary returns false.
      if (request.getSession().getAttribute("needToFillDefaultFolders") != null) {
        if (!addDefaultFoldersIfNecessary(currentProfile)) {
          addDefaultFoldersHardCoded(currentProfile);
        }
        // Removing the flag keeps later saves in this session from adding the folders again.
        request.getSession().removeAttribute("needToFillDefaultFolders");
      }

      // Saved with false, so the client cache is left in place when only the credentials change.
      currentProfile.save(false);
      setSuccess();
      displayConnection();
      try {
        new SyncriServerClient().uploadProfile(currentProfile);
      } catch (IOException e) {
        LoggingFW.log(40000, this, "Unable to send profile file to server. " + e.getMessage());
      }
    } else {
      LoggingFW.log(40000, this, "Current profile is null. Cannot display anything.");
    }
  }

  private void saveEncryption() {
    ClientProfile2 profile = getCurrentProfile();
    if (profile == null) {
      displayConnection();
    } else {
      String pwd1 = request.getParameter("pwd1");
      boolean newEncValue = request.getParameter("encryption") != null;
      // No save happens when the enabled state matches and the password field still holds the
      // marker. pwd1 is dereferenced here before the blank check below.
      if (profile.hasEncryptionKey() == newEncValue && pwd1.equals("_SynNoChangeInPwd_")) {
        // Encryption settings did not change
      } else {
        // Enabling needs a non-blank password that matches the confirmation and is not the marker
        // text itself.
        if (newEncValue) {
          String pwd2 = request.getParameter("pwd2");
          if (pwd1 == null || pwd1.trim().length() == 0) {
            setError(LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_BLANK"));
            displayEncryption();
            return;
          } else if (pwd1.equals(pwd2) == false) {
            setError(LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_NO_MATCH"));
            displayEncryption();
            return;
          } else if (pwd1.equals("_SynNoChangeInPwd_")) {
            setError(LocalizedManager.getInstance().getMessage("ERROR_INCORRECT_PWD"));
            displayEncryption();
            return;
          }
          profile.setEncryptionKey(request.getParameter("pwd1"));
        } else {
          // Disabling stores an empty key.
          profile.setEncryptionKey("");
        }

        setSuccess();
        // Saved with true, so a change of encryption also clears the client cache.
        profile.save(true);
        try {
          new SyncriServerClient().uploadProfile(profile);
        } catch (IOException e) {
          LoggingFW.log(40000, this, "Unable to send profile file to server. " + e.getMessage());
        }
      }
      displayEncryption();
    }
  }

  private void saveFileFolders() {
    ClientProfile2 currentProfile = getCurrentProfile();
    if (currentProfile != null) {
      // Server copies of removed top-level folders are deleted before the profile is saved.
      deleteTopFoldersIfNecessary(currentProfile);

      currentProfile.save(true);
      // currentProfile.setResumePoint(-1, 0L); ClientProfile2 keeps no resume point; clearRwp below resets it on the server
      currentProfile.setDirty(false);
      // Clears the profile's dirty flag and then asks the server to clear its resume point for
      // this profile.
      new SyncriServerClient().clearRwp(currentProfile, false, true);
      setSuccess();
      displayFileFolders();
    } else {
      displayConnection();
    }
  }

  private void saveScheduler() {
    ClientProfile2 currentProfile = getCurrentProfile();
    if (currentProfile == null) {
      displayConnection();
      return;
    }

    // schedType is read without a null check. 1, 2 and 3 are daily, interval and manual.
    String schedType = request.getParameter("schedType");
    if (schedType.equals("1")) { // daily
      currentProfile.setSchedulingType(1);
      // Unparsable hour or minute values become 0, so a bad daily time falls back to midnight.
      currentProfile.setSchedulerTime(CommonUtils.parseIntOrDefault2(request.getParameter("hourValue"), 0),
          CommonUtils.parseIntOrDefault2(request.getParameter("minutesValue"), 0));
      currentProfile.setSchedulerDays(request.getParameter("sunday") != null, request.getParameter("monday") != null,
          request.getParameter("tuesday") != null, request.getParameter("wednesday") != null,
          request.getParameter("thursday") != null, request.getParameter("friday") != null,
          request.getParameter("saturday") != null);
    } else if (schedType.equals("2")) { // interval
      currentProfile.setSchedulingType(2);
      // The interval is stored in the same minutes field that displayScheduler splits into an hour
      // and a minute.
      currentProfile.setSchedulerMinutes(
          CommonUtils.parseIntOrDefault2(request.getParameter("intervalMinutes"), 0));
    } else if (schedType.equals("3")) { // manual
      currentProfile.setSchedulingType(3);
    } else {
      // An unknown type leaves the profile unsaved and shows the scheduler again with an error.
      LoggingFW.log(40000, this, "Invalid scheduler type: " + schedType);
      setError("Invalid scheduler type");
      displayScheduler();
      return;
    }

    // Saved without clearing the cache, then the page is rendered and the profile uploaded. An
    // upload failure is only logged.
    currentProfile.save(false);
    setSuccess();
    displayScheduler();
    try {
      new SyncriServerClient().uploadProfile(currentProfile);
    } catch (IOException e) {
      LoggingFW.log(40000, this, "Unable to send profile file to server. " + e.getMessage());
    }
  }

  private void startJobAfterRemovingLock() {
    JobDescription jDesc = (JobDescription) request.getSession().getAttribute("currJobDesc");
    if (jDesc == null) {
      LoggingFW.log(40000, this,
          "Unable to get job description from session. Will abort backup and display home page.");
      displayConnection();
      return;
    }

    // The job runs only if the lock file was actually deleted. It is passed on as it is, so
    // runFullBackup skips its lock check.
    if (jDesc.profile.getLockFile().delete()) {
      LoggingFW.log(20000, this, "Lock file deleted for " + jDesc.profile.getProfileName());
      runFullBackup(jDesc, jDesc.backup);
    } else {
      LoggingFW.log(40000, this, "Unable to delete lock file. Aborting backup");
      displayInternalServerError();
    }
  }
}
