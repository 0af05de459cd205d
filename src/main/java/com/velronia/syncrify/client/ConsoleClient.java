/*
 * Runs the command-line client: execute parses the arguments, then prints information, opens
 * interactive tools for encrypting files, editing profiles or rebuilding the signature cache, runs
 * a saved profile, saves a remote profile, or syncs a source to a remote server or a local file.
 * The same object is the backup event listener, so the runner calls back into it for status,
 * per-file results and completion. Fields filled during argument parsing (credentials, folders,
 * direction, filter, profileRunRequested) are read later by the run and callback methods, so
 * execute must set them before any run starts. In profile-run mode console info output is
 * suppressed and a report is built and mailed when the backup completes.
 */
package com.velronia.syncrify.client;

import com.velronia.syncrify.client.CacheCapacityException;
import com.velronia.syncrify.client.ClientException;
import app.file.FileMover;
import app.net.ProgressListener;
import app.net.ReportListener;
import app.util.AesEncrypter;
import app.util.AsciiTextRenderer;
import app.util.CommonUtils;
import app.util.ExtensionFileFilter;
import app.util.FileUtils;
import app.util.Md5Utils;
import app.util.SelectionFilterParser;
import app.util.TempFiles;
import com.velronia.commons.util.logging.LoggingFW;
import web.BuildInfo;
import rsync.BlockHashHolder;
import rsync.FileBlock;
import rsync.RsyncUtils;
import signature.DefaultSignatureProvider;
import signature.SignatureProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Console output from the listener callbacks depends on profileRunRequested, and setLogFile and
 * backupCompleted act only when a profile file was named on the command line.
 */
public class ConsoleClient implements BackupEventListener2 {
	/**
	 * Read once at class load from the ret.code.offset system property, default 0; every exit code
	 * below adds it, so an offset of 10 makes success 11, failure 12, info 13 and error 110. A
	 * non-numeric value makes Integer.parseInt throw during class initialisation.
	 */
	private static final int returnCodeOffset = Integer.parseInt(System.getProperty("ret.code.offset", "0"));
	
   public static final int errorReturnCode   = 100 + returnCodeOffset;
   private static final int infoReturnCode    = 3 + returnCodeOffset;
   private static final int successReturnCode = 1 + returnCodeOffset;
   private static final int failureReturnCode = 2 + returnCodeOffset;

   private boolean verbose   = false;
   private boolean debug     = false;
   /**
    * Direction override from -oD: c2s gives 0, s2c gives 2 and tws gives 1, the same codes
    * editDirection stores for B, R and S. It stays -1 when the option is absent and is passed to
    * the runner as is.
    */
   private int     syncDirection = -1;
   /**
    * Set by -h; when non-null, syncFile writes the block match report to this file after the delta
    * has been applied.
    */
   private String  hashMapFile = null;

   private String userId = null;
   private String password = null;
   private String profileName = null;
   private ClientProfile2 profile;
   /**
    * Assigned only by setLogFile during a profile run; sendBackupReport builds the report from it
    * and then deletes the file.
    */
   private java.io.File logFile;
   private String serverPath;
   private boolean profileRunRequested = false;  // Set when a profile file is passed on the command line
   /**
    * From -selFilter; runProfileNow passes it to the runner together with the folder pair.
    */
   private String selectionFilter = null;
   /**
    * Set by -tF and -sF; runProfileNow requires both or neither and clears both when only one was
    * given.
    */
   private File targetFolder = null;
   private File sourceFolder = null;
   

   // Adds an included path to the list of Included paths, after prompting the user for a filter
   private void addIncludedPath(List<BackupSelectionEntry> includedFileHolders, String firstPath) {
      // The filter prompt has minimum length 0, so a blank answer is accepted at once and stored
      // as the entry's selection filter. The server name is computed from the file and the entries
      // already collected in this list.
      String filterString = promptValue("Filter (blank if none):", "", 0);
      File droppedFile = new File(firstPath);
      BackupSelectionEntry oneFileHolder = new BackupSelectionEntry();
      oneFileHolder.setIncludedFileName(droppedFile.getAbsolutePath());
      oneFileHolder.setServerPath(ClientProfile2.uniqueServerName(droppedFile, includedFileHolders));
      oneFileHolder.setSelectionFilter(filterString);
      includedFileHolders.add(oneFileHolder);
   }
   
	@Override public void backupCompleted(int errorCount, long timeElapsed, int licenseType, int emailFlag, String errorRecipient, boolean htmlReport) {
		// Called by the runner when a backup ends, and by runProfileNow with errorCount -1 when
		// the profile lock cannot be taken. Outside a profile run only the log line is written, so
		// direct command-line backups send no report.
		LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Backup completed in " + CommonUtils.formatElapsed(timeElapsed));
		if (profileRunRequested) {
		   sendBackupReport(errorCount, timeElapsed, licenseType, profileName, emailFlag, errorRecipient, htmlReport);
		}
	}
	
	@Override public void decrementThreadCount() {}
	
	private boolean deleteProfile(ClientProfile2 profile) {
      // Server data is removed first and the local profile only after that succeeds; if the server
      // call fails, the user may still drop the local copy, this time with Y as the default.
      // Returns true only when the local profile was deleted, which tells showProfileDetails to
      // leave its menu.
      String ans = CommonUtils.promptLine("This will permanantly delete the local profile as well as files from the server. Are you sure? ", "N");
      
      if (ans.equalsIgnoreCase("y")) {
         boolean delResults = new SyncriServerClient().deleteProfile(profile);
         if (delResults) {
            ClientProfile2.deleteProfile(profile.getProfileName());
            return true;
         } else {
            ans = CommonUtils.promptLine("Unable to delete file from the server. Would you like to delete profile from local machine? ", "Y");

            if (ans.equalsIgnoreCase("y")) {
               ClientProfile2.deleteProfile(profile.getProfileName());
               return true;
            }
         }
      }
      return false;
	}
	
	private void printFile(OutputStream out, File path) throws IOException {
		// A null or missing path writes the fixed text instead of throwing, so the -dir option
		// still returns the info code.
		if (path != null && path.exists()) {
			FileUtils.writeListing(path, out);
	   } else {
	   	String msg = "Invalid path.";
	   	out.write(msg.getBytes());
	   	out.flush();
	   }
	}

	@Override public void displayError(String message) { System.err.println(message); }

	/**
	 * Info messages are hidden during profile runs so that a scheduled or scripted run prints only
	 * errors, which displayError always sends to stderr.
	 */
	@Override public void displayInfoMessage(String message) {
		if (!profileRunRequested) {
		   System.out.println(message);
		}
	}

	@Override public void displayStatus(String message) {
	   // The status manager is updated in every mode; only the console echo depends on
	   // profileRunRequested.
	   ClientStatusManager.getInstance().setStatusMessage(message);
		if (!profileRunRequested) {
		   System.out.println(message);
		}
	}
	
	/**
	 * Encrypts or decrypts one file in place: output goes to a temp file, the original is deleted,
	 * the temp file is renamed onto the original path and the original modification time is
	 * restored. A failed delete or rename is only printed and logged, and the remaining steps
	 * still run; an IOException or ClientException prints the restore error and leaves the method.
	 */
	private void processFile(File inputFile, String password, boolean encrypt) {
	   AesEncrypter worker = new AesEncrypter(new ProgressListener() {
	      // Prints one dot per increase in percentage rather than per percent, so a jump from 10
	      // to 60 prints a single dot; reaching 100 ends the line.
	      int lastPercent = 0;

         @Override public void updatePercentDone(int jobNumber, int percentComplete) {
            if (percentComplete > lastPercent) {
               System.out.print(".");
               lastPercent = percentComplete;
               if (percentComplete == 100) {
                  System.out.println("");
               }
            }
         }

		   @Override public void updateCurrentlyProcessing(int jobNumber, String message) {}
		});
		
      try {
         // When encrypting, a positive original length read with the password's hash code marks
         // the file as already encrypted, so it is skipped instead of being encrypted twice.
         // Decryption has no such check.
         if (encrypt && worker.readOriginalLength(inputFile, password.hashCode()) > 0) {
            System.out.print(" " + LocalizedManager.getInstance().getPatternMessage("LOG_ALREADY_ENCRYPTED", inputFile.getAbsolutePath()));
            return;
         }
         
         File outputFile = TempFiles.getInstance().createTempFile("enc", false);
         worker.transformFile(inputFile, outputFile, password, encrypt);
         // The modification time is read before the delete, since the original file is gone
         // afterwards, and is reapplied to the renamed file at the end.
         long lmdOriginal = inputFile.lastModified();
         if (!inputFile.delete()) {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + 
                  "Unable to delete " + inputFile.getAbsolutePath());
            System.out.println(LocalizedManager.getInstance().getPatternMessage("ERROR_CANNOT_DELETE_B4_RESTORE", 
                  inputFile.getAbsolutePath(), inputFile.getName()));
         }
         
         if (!FileMover.getInstance().renameFile(outputFile, inputFile)) {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + 
                  "Unable to rename " + outputFile.getAbsolutePath() + " to " + inputFile.getAbsolutePath());
            String message = LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_RENAME", inputFile.getAbsoluteFile());
            System.out.println(message);
         }
         inputFile.setLastModified(lmdOriginal);
      } catch (IOException e) {
         LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "IOException: " + e.getMessage());
         System.out.println(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_RESTORE", inputFile.getAbsolutePath(), e.getMessage()));
      } catch (ClientException e) {
         LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "VelroniaException: " + e.getMessage());
         System.out.println(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_RESTORE", inputFile.getAbsolutePath(), e.getMessage()));
      }	   
	}

	@Override public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
	   // Action codes map to console lines: 4 is deleted, 3 is entire file with its byte count, 5
	   // is restored and 2 is partial file with its byte count; any other code prints nothing.
	   // This output is not gated by profileRunRequested.
	   if (actionType == 4) {
	      System.out.println(filePath + " - deleted");
	   } else if (actionType == 3) {
	      System.out.println(filePath + " - entire file" + " (" + bytesTransferred + " bytes)");
	   } else if (actionType == 5) {
	      System.out.println(filePath + " - restored");
	   } else if (actionType == 2) {
	      System.out.println(filePath + " - partial file" + " (" + bytesTransferred + " bytes)");
	   }
	}

	private String getIndent() {
		// Builds the left margin used by printHeader; the extra space is added only when the
		// padding is non-empty, so headers line up after the width-25 labels used by promptValue.
		String padding = CommonUtils.padLeft("", 25, ' ');
		if (padding.length() > 0) {
			padding += " ";
		}
		return padding;		
	}
	
	@Override public int getPreferredHostIndex() {
	   // Uses the profile field, which only runProfileNow sets; sendBackupReport calls this to
	   // choose the host for its report URL.
	   return PreferredHostResolver.getInstance().findPreferredHostIndex(profile);
	}
	
	@Override public void incrementThreadCount() {}

	/**
	 * Console runs cannot be cancelled through the listener, so both abort checks report false.
	 */
	@Override public boolean isBackupAborted() { return false; }

	@Override public boolean isRestoreAborted() { return false; }

	/**
	 * Keeps asking until an existing path is entered; a blank answer leaves without doing
	 * anything. The password must be 1 to 16 characters and is rejected rather than truncated,
	 * unlike the key in editEncryption.
	 */
	private void promptFileCrypt(boolean encrypt) {
	   File theFile = null;
	   
		while (true) {
		   String path = CommonUtils.promptLine("Enter the path for the file/folder: ", "");
		   if (path.isEmpty()) {
		      return;
		   }
		   theFile = new File(path);
		   if (theFile.exists()) {
		      break;
		   } else {
		      System.out.println("Invalid path. Please try again...");
		   }
		}
		String password = CommonUtils.promptLine("Password: ", "");
		if (password.isEmpty() || password.length() > 16) {
         System.out.println("Password cannot be empty or greater than 16 characters long");
		   return;
		}
		
		// Folders go through processFolder, which recurses into subfolders only when the answer is
		// y (default Y).
		if (theFile.isDirectory()) {
		   String subFolder = CommonUtils.promptLine("Entered file is a folder. Would you like to include sub-directories?: ", "Y");
		   processFolder(theFile, encrypt, password, subFolder.equalsIgnoreCase("y"));
		} else {
		   processFile(theFile, password, encrypt);
		}
	}	
	

	private void showProfileDetails(String pName) {
		printHeader("Profile Details");
		System.out.println();
		
      // Loads the profile by name from storage; every edit in the loop below changes this object,
      // and it is saved only when the chosen edit method returns true.
      ClientProfile2 profile = new ClientProfile2(pName);
      System.out.println("     Profile name: " + profile.getProfileName());
      System.out.println("        File name: " + profile.getProfileFileName());
      System.out.println("Remote server URL: " + profile.getServerUrl());
      System.out.println("            Login: " + profile.getUserEmail());
      if (profile.getEmailRecipients() != null && profile.getEmailRecipients().length() > 0) {
         System.out.println(" Report Recipient: " + profile.getEmailRecipients());
      }
      	
      System.out.println("         Last ran: " + CommonUtils.formatDateAndTime(profile.getLastRanAt()));
      // computeNextBackupDelay gives the delay to the next run; zero or less is shown as N/A,
      // otherwise it is added to the current time for display.
      long nextRun = profile.computeNextBackupDelay(0);
      System.out.println("        Direction: " + profile.getDirectionLabel());
      System.out.println("         Next run: " + (nextRun <= 0 ? "N/A" : CommonUtils.formatDateAndTime(System.currentTimeMillis() + nextRun)));
      System.out.println("     Delete files: " + (profile.isDeleteFromServer() ? "Y" : "N"));
      System.out.println("    Compress data: " + (profile.isCompressFiles()    ? "Y" : "N"));
      // Any positive versionsToKeep shows Y, matching how editAdvancedOptions and createNewProfile
      // store versioning as 10_000_000 or 0.
      System.out.println("       Versioning: " + (profile.getVersionsToKeep() > 0    ? "Y" : "N"));
      System.out.println("     Folder cache: " + (profile.isUseClientCache()    ? "Y" : "N"));
      
      // The profile and encryption passwords are printed only when the display.enc.password system
      // property equals true exactly.
      if (System.getProperty("display.enc.password", "false").equals("true")) {
         System.out.println("      Profile Pwd: [" + profile.getPassword() + "]");
         System.out.println("   Encryption Pwd: [" + profile.getEncryptionKey() + "]");
      }
      
      
      // Each pass shows the menu once: X returns to the caller, XX ends the JVM with status 0, and
      // D returns only when the profile was actually deleted. Unknown actions leave saveNeeded
      // false and simply redisplay the menu.
      while(true) {
         String action = readProfileAction();
         if (action.equalsIgnoreCase("X")) {
        	 return;
         }
         if (action.equalsIgnoreCase("XX")) {
            System.exit(0);
         }
         
         boolean saveNeeded = false;
         if (action.equalsIgnoreCase("A")) {
            saveNeeded = editTopLevelFolders(profile);
         }
         if (action.equalsIgnoreCase("D")) {
            if (deleteProfile(profile)) {
               return;
            }
         }
         if (action.equalsIgnoreCase("h")) {
            saveNeeded = editHostUrl(profile);
         }
         if (action.equalsIgnoreCase("l")) {
        	 saveNeeded = editLogin(profile);
         }
         if (action.equalsIgnoreCase("r")) {
            saveNeeded = editDirection(profile);
         }
         if (action.equalsIgnoreCase("s")) {
        	 saveNeeded = editSchedule(profile);
         }
         if (action.equalsIgnoreCase("e")) {
            saveNeeded = editEncryption(profile);
         }
         if (action.equalsIgnoreCase("o")) {
            saveNeeded = editAdvancedOptions(profile);
         }
         

         // save(true) runs after each edit that reports a change, so changes are stored one at a
         // time rather than when the menu is left.
         if (saveNeeded) {
            profile.save(true);
         }
      	
      }
	}

	private boolean editTopLevelFolders(ClientProfile2 profile) {
      // New included entries are appended before exclusions are asked for, so an exclusion can
      // take its server path from a folder added in this same session. Returns true if either list
      // grew.
      printHeader("Top-Level Folders");
	   System.out.println("Existing top-level folders");
	   for (BackupSelectionEntry oneTopLevel : profile.getIncludedObjects()) {
	      System.out.println("\t" + oneTopLevel.getIncludedFileName());
	   }
	   
		boolean somethingWasAdded = false; 
		
		
		
      List<BackupSelectionEntry> newIncludedObjects = promptIncludedPaths();
      if (newIncludedObjects != null && newIncludedObjects.size() > 0) {
         profile.getIncludedObjects().addAll(newIncludedObjects);
         somethingWasAdded = true;
      }
      
      List<ExcludedFile> exclusions = promptExclusions(profile.getIncludedObjects());
      if (exclusions != null && exclusions.size() > 0) {
         profile.getExcludedObjects().addAll(exclusions);
         somethingWasAdded = true;
      }
		
		return somethingWasAdded;
	}

   private boolean editAdvancedOptions(ClientProfile2 profile) {
      // Each prompt shows the current value as its default. Versioning is stored as 10_000_000
      // when answered y and 0 otherwise, and delete-from-server is set independently of it. Always
      // returns true, so the caller saves even when nothing changed.
      printHeader("Advanced options. Existing value appears in brackets");
      
      profile.setCompressFiles(promptValue("Compress data:", profile.isCompressFiles() ? "Y" : "N", 1).equalsIgnoreCase("y"));
      profile.setDeleteFromServer(promptValue("Delete files:", profile.isDeleteFromServer() ? "Y" : "N", 1).equalsIgnoreCase("y"));
      profile.setUseVss(promptValue("Backup locked files:", profile.isUseVss() ? "Y" : "N", 1).equalsIgnoreCase("y"));
      profile.setVersionsToKeep(promptValue("Enable versioning:", profile.getVersionsToKeep() > 0  ? "Y" : "N", 1).equalsIgnoreCase("y") ? 10_000_000 : 0);
      profile.setSendEmail(promptValue("Send email:", profile.isSendEmail()  ? "Y" : "N", 1).equalsIgnoreCase("y"));
      
      profile.setEmailRecipients(promptValue("Email recipient:", profile.getEmailRecipients(), 0));
		return true;
   }

   private boolean editDirection(ClientProfile2 profile) {
      printHeader("Direction");
		System.out.println("Existing direction: " + profile.getDirectionLabel());
		System.out.println();
		System.out.println("B  - " + LocalizedManager.getInstance().getMessage("LBL_DIRECTION_C2S"));
		System.out.println("R  - " + LocalizedManager.getInstance().getMessage("LBL_DIRECTION_S2C"));
		System.out.println("S  - " + LocalizedManager.getInstance().getMessage("CHK_TWO_WAY_SYNC"));
		System.out.println("X  - Cancel");
		// The default N matches no option, so a blank answer, X or any other text returns false
		// and leaves the direction unchanged. The stored codes are 0 for B, 2 for R and 1 for S,
		// the same values -oD uses.
		String answer = promptValue("New Direction", "N", 1);
		if (answer.equalsIgnoreCase("b")) {
		   profile.setDirection(0);
		   return true;
		} else if (answer.equalsIgnoreCase("r")) {
		   profile.setDirection(2);
		   return true;
		} else if (answer.equalsIgnoreCase("s")) {
		   profile.setDirection(1);
		   return true;
		}
		return false;
	}

	private void showProfileMenu() {
	   // selectProfile only returns a valid name, because entering X there exits the JVM.
	   String selectedProfile = selectProfile();
	   showProfileDetails(selectedProfile);

		
	}

	private String selectProfile() {

		printHeader("Profile Selection");
		// Names are reread on every pass and listed 1-based, so input 3 picks the element at index
		// 2. Non-numeric input parses to -1 and, like 0 or a number past the end, prints the error
		// and loops.
		while(true) {
	      List<String> profileNames = ClientProfile2.listProfileNames(false);
	      for (int i = 1; i <= profileNames.size(); i++) {
	         System.out.println(i + " - " + profileNames.get(i - 1));
	      }
	      
	      System.out.println();
	      String profileNum = CommonUtils.promptLine("Enter a profile number or X to exit: ", "X");
	      if (profileNum.equalsIgnoreCase("X")) {
	         System.exit(0);
	      }
	      
	      int index = CommonUtils.parseIntOrDefault2(profileNum, -1);
	      if (index > 0 && index <= profileNames.size()) {
	         return profileNames.get(index - 1);
	      }
	      System.out.println("Invalid input. Please select a desired profile number.");
		}
	
	}

   private boolean editEncryption(ClientProfile2 profile) {
		// Returns true only when the stored key is set or cleared; answering n for an unencrypted
		// profile, or re-entering the current key, returns false so no save is triggered.
		printHeader("Encryption");
		System.out.println("WARNING: Any changes to encryption will cause a full backup");
		System.out.println();
		String encKey = profile.getEncryptionKey();
		if (encKey == null || encKey.isEmpty()) {
		   String ans = CommonUtils.promptLine("This profile is NOT encrypted. Would you like to specify an encryption key?", "N");
		   if (ans.equalsIgnoreCase("n")) {
		      return false;
		   }
		} else {
		   System.out.println("Encryption is enabled for this profile");
		}
		
		// A blank key clears encryption and returns true even if the profile had no key before.
		String key1 = CommonUtils.promptLine("Enter a new key or leave blank for no encryption", "");
		if (key1.isEmpty()) {
		   profile.setEncryptionKey("");
		   return true;
		} else if (key1.equals(encKey)) {
		   return false;
		}
		
		// Keys over 16 characters keep only their first 16, so a 20-character key loses its last
		// 4. The comparison with the old key happened before truncation, so the truncated key is
		// always stored and reported as a change.
		if (key1.length() > 16) {
		   key1 = key1.substring(0, 16);
		   System.out.println("Encryption key cannot be longer than 16 characters. It will be truncated to " + key1);
		}
		profile.setEncryptionKey(key1);
		return true;
	}

   private boolean editHostUrl(ClientProfile2 profile) {
	   
	   
	   // Loops until a valid URL or a blank answer; the stored value is what CommonUtils.baseUrl
	   // returns for the input, and a MalformedURLException keeps the old URL and asks again.
	   while (true) {
	   	System.out.println("Existing host: " + profile.getServerUrl());
	      String newHost = CommonUtils.promptLine("Enter new URL or leave blank for no change: ", "");
	
	      if (newHost.length() <= 0) {
	      	return false;
	      }

	      try {
	      	profile.setServerUrl(CommonUtils.baseUrl(newHost));
	         return true;
	      } catch (MalformedURLException e) {
	      	System.out.println("Invalid URL. No change occurred. A valid URL must be in the following format:");
	      	System.out.println("http://backup.yourserver.com:5800");
	      }
	   }
   }	

	private boolean editLogin(ClientProfile2 profile) {
		// The login is written to the profile before the password prompt; since the caller saves
		// only on true, a new login entered with a blank password stays in memory until a later
		// edit saves the profile.
		String answer = CommonUtils.promptLine("Enter Login: ", profile.getUserEmail());
		profile.setUserEmail(answer);
		answer = CommonUtils.promptLine("Enter password. Leave it blank to cancel: ", "");
		if (answer.length() > 0) {
			profile.setPassword(answer);
			return true;
		}
			
		return false;
	}

	// Edit Schedule
	private boolean editSchedule(ClientProfile2 profile) {
		// Type codes as this method uses them: 1 is daily, 2 is interval, 3 is disabled, and 0 and
		// 4 are also shown as disabled. existingInterval starts at 60 and takes the stored minutes
		// only for interval schedules, then serves as the default when interval is chosen.
		int existingType = profile.getSchedulingType();
		int existingInterval = 60;
		int hourIndex;
		int minuteIndex;
		if (existingType == 3 || existingType == 0 || existingType == 4) {
			System.out.println("Scheduling is currently disabled for this profile.");
		} else if (existingType == 2) {
			System.out.println("A Backup will run every " + profile.getSchedulerMinutes() + " minutes");
			existingInterval = profile.getSchedulerMinutes(); // Backup this value in case user selects interval option
		} else if (existingType == 1) {
		   // For daily schedules schedulerMinutes counts minutes after midnight: 930 gives
		   // hourIndex 15 and minuteIndex 30, printed as 15:30.
		   hourIndex   = profile.getSchedulerMinutes() / 60;
		   minuteIndex = profile.getSchedulerMinutes() - hourIndex * 60;
		   
      	StringBuffer days = new StringBuffer();
         // Day flags are bits 1, 2, 4 up to 64 for Sunday through Saturday; if hasSchedulerDay
         // throws, the text is cleared and the schedule is reported as having no days.
         try {
            if (profile.hasSchedulerDay(1))    days.append("Sunday");
            if (profile.hasSchedulerDay(2))    days.append(", Monday");
            if (profile.hasSchedulerDay(4))    days.append(", Tuesday");
            if (profile.hasSchedulerDay(8))    days.append(", Wednesday");
            if (profile.hasSchedulerDay(16))   days.append(", Thursday");
            if (profile.hasSchedulerDay(32))   days.append(", Friday");
            if (profile.hasSchedulerDay(64))   days.append(", Saturday");
         } catch (ProfileException e) {
            days.setLength(0);
         }
         
         if (days.length() == 0) {
            System.out.println("Scheduling is currently disabled. No days are selected.");
         } else {
            System.out.println("A Backup will run at " + hourIndex + ":" + minuteIndex + " on " + days.toString());
         }
		}
		
		System.out.println();
		System.out.println("   Daily Backup: B");
		System.out.println("       Disabled: D");
		System.out.println("Interval Backup: I");
		System.out.println("      No Change: X");
      
		String answer = CommonUtils.promptLine("Enter option: ", "X");
		if (answer.equalsIgnoreCase("x")) {
			return false;
		}
		if (answer.equalsIgnoreCase("d")) {
		   profile.setSchedulingType(3);
		   return true;
		}
		if (answer.equalsIgnoreCase("i")) {
			// Non-numeric interval input falls back to the previous interval, or 60 when there was
			// none.
			answer = CommonUtils.promptLine("Enter interval in minutes: ", "" + existingInterval);
		   profile.setSchedulingType(2);
         profile.setSchedulerMinutes(CommonUtils.parseIntOrDefault2(answer, existingInterval));
	      return true;
		}
		
		if (answer.equalsIgnoreCase("b")) {
	      // Daily mode asks for the time of day, then one yes/no per day from Sunday to Saturday,
	      // each defaulting to Y.
	      profile.setSchedulerMinutes(promptMinutesOfDay());
	      profile.setSchedulerDays(CommonUtils.promptLine("Run on Sundays: ", "Y").equalsIgnoreCase("y"), 
           CommonUtils.promptLine("Run on Mondays: ",    "Y").equalsIgnoreCase("y"),
           CommonUtils.promptLine("Run on Tuesdays: ",   "Y").equalsIgnoreCase("y"),
           CommonUtils.promptLine("Run on Wednesdays: ", "Y").equalsIgnoreCase("y"),
           CommonUtils.promptLine("Run on Thursdays: ",  "Y").equalsIgnoreCase("y"),
           CommonUtils.promptLine("Run on Fridays: ",    "Y").equalsIgnoreCase("y"),
           CommonUtils.promptLine("Run on Saturdays: ",  "Y").equalsIgnoreCase("y"));
	      profile.setSchedulingType(1);
	      return true;
		}

		return false;
	}
	
	private void printHeader(String text) {
      // The dash lines match the title length, so a 15-character title gets 15 dashes above and
      // below, all behind the same indent.
      System.out.println(getIndent() + CommonUtils.padRight("", text.length(), '-'));
      System.out.println(getIndent() + text);
      System.out.println(getIndent() + CommonUtils.padRight("", text.length(), '-'));
	}
	
	public void printUsage() {
		// Several options that execute accepts, such as -sF, -tF, -oD, -selFilter, -dir, -ver and
		// -showenv, are not listed in this text.
		System.out.println(
			"java -jar syncrifyClient.jar -console [OPTIONS] [SourceFile] [TargetFile|RomoteURL]\r\n" +
			"java -jar syncrifyClient.jar -console [OPTIONS] [SourceDirectory] [TargetDirectory|RemoteURL]\r\n\r\n" +
			"Available Options:\r\n" +
			"\t-p:  Password\r\n" +
			"\t-pr: Profile name\r\n" +
			"\t-sp: Server path\r\n" +
			"\t-u:  User Id\r\n" +
			"\t-ep: Password for encryption. File are not encrypted on the server if skipped\r\n" +
			"\t-nocompression: When present compression is NOT used \r\n" +
			"\t-enableVersioning: Enables versioning \r\n" +
			"\t-twoway: Enables two-way sync \r\n" +
			"\t-saveProfile: Won't run any backup but will save a profile template \r\n" +
			"\t-createProfile: Prompts the user a set of questions and creates a profile file \r\n" +
			"\t-itools:  Interactive tools\r\n" +
			"\t-v:  Verbose\r\n");
	}

	
	private void processFolder(File selectedFileFolder, boolean encrypt, String password, boolean includeSubFolders) {
		// listFiles returns null for a folder that cannot be read, which is then skipped without a
		// message. Every regular file goes through processFile with the same password and mode;
		// nested folders are entered only when includeSubFolders is true.
		File[] children = selectedFileFolder.listFiles();
		if (children == null) return;
		for (int i = 0 ; i < children.length ; i++) {
			if (children[i].isDirectory()) {
				if (includeSubFolders) {
				   processFolder(children[i], encrypt, password, includeSubFolders);
				}
			} else {
			   String jobType = encrypt ? "Encrypting: " : "Decrypting: ";
			   
			   System.out.print(jobType + children[i] + " ");
				processFile(children[i], password, encrypt);
				System.out.println(" Done.");
			}
		}
	}

	private String readProfileAction() {
	   // Returns the raw answer with X as the default; the caller compares it case-insensitively
	   // against these letters.
	   System.out.println();
	   System.out.println("------------------------------------");
	   System.out.println("A -  Add folders/files to backup");
	   System.out.println("D -  Permanantly delete this profile");
	   System.out.println("E -  View/modify encryption");
	   System.out.println("H -  View/modify remote server URL");
	   System.out.println("L -  View/Modify login credentials");
	   System.out.println("O -  View/Modify other advanced options");
	   System.out.println("R -  View/Modify backup direction");
	   System.out.println("S -  View/Modify scheduling");
	   System.out.println("X -  Go Back");
	   System.out.println("XX - Exit");
	   System.out.println();
	   
	   return CommonUtils.promptLine("Select action to perform: ", "X");
	}

	private List<ExcludedFile> promptExclusions(List<BackupSelectionEntry> includedFolders) {
		printHeader("Specify folders/file to exclude");
		List<ExcludedFile> excludedList = new ArrayList<ExcludedFile>();
		// Accepts up to 50 paths and stops at the first blank, X or declined non-existing path.
		// Each exclusion takes the server path of any included entry whose local path is a prefix
		// of it; when several match, the last one in the list wins, so with /data and /data/a
		// included, /data/a/tmp gets the server path of /data/a. Exclusions that match no entry
		// are added without a server path being set.
		for (int i = 0; i < 50; i++) {
		   String oneList = promptExistingPath("Excluded path:", "");
		   if (oneList == null) {
		      break;
		   }
		   ExcludedFile anExcludedFolder = new ExcludedFile();
		   anExcludedFolder.setPath(oneList);
		   for (BackupSelectionEntry includedFileHolder : includedFolders) {
		      if (includedFileHolder.getServerPath() != null && 
		            !includedFileHolder.getServerPath().isEmpty() && 
		            oneList.startsWith(includedFileHolder.getIncludedFileName())) {
		         // Attach the server path of the included folder that contains this path
		         anExcludedFolder.setServerPath(includedFileHolder.getServerPath());
		      }
		   }
		   excludedList.add(anExcludedFolder);
      }		
		return excludedList;
	}
	
	// Prompts the user for paths and filters to include in the operation 
	// Returns the folders/files to include into the backup operation
	private List<BackupSelectionEntry> promptIncludedPaths() {
		// The first path is optional; a blank or X there still moves on to up to 50 additional
		// paths. Each accepted path also prompts for its filter through addIncludedPath, and the
		// returned list may be empty but is never null.
		printHeader("Specify folders/file you want to backup");
		List<BackupSelectionEntry> includedFileHolders = new ArrayList<BackupSelectionEntry>();
		String firstPath = promptExistingPath("Path:", "");
		if (firstPath != null) {
		   addIncludedPath(includedFileHolders, firstPath);
		}

		for (int i = 0; i < 50; i++) {
		   String nextPath = promptExistingPath("Additional path:", "");
		   if (nextPath == null || nextPath.length() == 0) {
		      break;
		   }
		   addIncludedPath(includedFileHolders, nextPath);
       }
		return includedFileHolders;
	}

	private String promptExistingPath(String question, String defaultValue) {
	   // Returns null for a blank answer or x in any case, which callers use to stop their loops.
	   // A path that does not exist is returned only after an explicit y; any other answer also
	   // returns null and ends the caller's loop.
	   String onePath = promptValue(question, defaultValue, 0);
	   if (onePath.equalsIgnoreCase("x") || (onePath.length() == 0)) {
	      return null;
	   }
	   if (!new File(onePath).exists()) {
	      System.out.println(getIndent() + "You entered a non-existing path. Would you like to add it anyway?");
	      if (promptValue("Y or N:", "", 1).equalsIgnoreCase("y")) {
	         return onePath;
	      }
	      return null;
	   }
	   return onePath;
	}

	private void createNewProfile() {
		// Stops before any other prompt if the name is already taken. The minimum lengths passed
		// to promptValue require a non-empty name and password, a URL of at least 7 characters and
		// a login of at least 3; after 30 failed tries promptValue returns an empty string and
		// creation continues with it.
		printHeader("Creating a new profile");
		String profileName = promptValue("Profile name:", "", 1);
		if (ClientProfile2.profileExists(profileName)) {
			ClientProfile2 profile = new ClientProfile2(profileName);
			System.out.println("Error: Profile already exists with this name. Refer to " + profile.getProfileFile().getAbsolutePath());
			return;
		}
		String serverUrl = promptValue("Server URL:", "", 7);
		String uid       = promptValue("Login email:", "", 3);
		String pwd       = promptValue("Password:", "", 1);
      ClientProfile2 profile = new ClientProfile2(profileName);
		profile.setServerUrl(serverUrl);
		profile.setUserEmail(uid);
		profile.setPassword(pwd);
		editTopLevelFolders(profile);
		
		// Unlike editAdvancedOptions, the defaults here are fixed rather than taken from an
		// existing profile: compress, delete and email default to Y, locked files and versioning
		// to N.
		printHeader("Advanced options. Default value appears in brackets");
		profile.setCompressFiles(promptValue("Compress data:", "Y", 1).equalsIgnoreCase("y"));
		profile.setDeleteFromServer(promptValue("Delete files:", "Y", 1).equalsIgnoreCase("y"));
		profile.setUseVss(promptValue("Backup locked files:", "N", 1).equalsIgnoreCase("y"));
		profile.setVersionsToKeep(promptValue("Enable versioning:", "N", 1).equalsIgnoreCase("y") ? 10_000_000 : 0);
		profile.setSendEmail(promptValue("Send email:", "Y", 1).equalsIgnoreCase("y"));
		profile.setEmailRecipients(promptValue("Email recipient:", "", 0));
		
		String encKey = promptValue("Encryption key:", "", 0);
		// Only the first 16 characters of the key are kept; an empty key is stored as entered.
		if (encKey != null && encKey.length() > 16) {
			encKey = encKey.substring(0, 16);
			System.out.println("Encryption key cannot be more than 16 characters. It has been truncated to " + encKey);
		}
		profile.setEncryptionKey(encKey);

		// The profile is written with save(false) only after scheduling is set, so nothing is
		// stored when the name already exists.
		configureSchedule(profile);
		profile.save(false);
		System.out.println("Profile saved to " + profile.getProfileFile().getAbsolutePath());
	}

	private int promptMinutesOfDay() {
		// Loops until the text parses as HH:mm and returns minutes after midnight, for example
		// 15:30 gives 15 * 60 + 30 = 930. SimpleDateFormat is lenient by default, so 25:10 rolls
		// over to the next day and yields 1 * 60 + 10 = 70.
		while (true) {
			String dayTime = promptValue("Enter a time as HH:MM. For example 15:30 for 3:30 PM:", "18:00", 2);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Calendar cal; 
			try {
				cal = new GregorianCalendar();
				cal.setTime(sdf.parse(dayTime));
			} catch (ParseException e) {
				System.out.println("Invalid format. Enter values in HH:MM format. " + e.getMessage());
				continue;
			}
			int hour   = cal.get(Calendar.HOUR_OF_DAY);
			int minutes = cal.get(Calendar.MINUTE);
			return hour * 60 + minutes;
		}
	}
	
	private void configureSchedule(ClientProfile2 profile) {
		printHeader("Scheduling");
		// Any answer but y leaves the profile's scheduling untouched. In interval mode a
		// non-numeric answer falls back to 60 minutes; in daily mode the time and the seven day
		// flags are stored as in editSchedule.
		if (promptValue("Create Schedule:", "Y", 1).equalsIgnoreCase("y")) {
			boolean interval = promptValue("Type D for Daily, I for Interval:", "I", 1).equalsIgnoreCase("i");
			if (interval) {
				int minutes = CommonUtils.parseIntOrDefault2(promptValue("Interval in minutes:", "60", 1), 60);
				profile.setSchedulingType(2);
			   profile.setSchedulerMinutes(minutes);
			} else {
				int minutes = promptMinutesOfDay();
				profile.setSchedulingType(1);
			   profile.setSchedulerMinutes(minutes);
		      profile.setSchedulerDays(promptValue("Run on Sunday:", "Y", 1).equalsIgnoreCase("y"), 
		           promptValue("Run on Monday:", "Y", 1).equalsIgnoreCase("y"),
		           promptValue("Run on Tuesday:", "Y", 1).equalsIgnoreCase("y"),
		           promptValue("Run on Wednesday:", "Y", 1).equalsIgnoreCase("y"),
		           promptValue("Run on Thursday:", "Y", 1).equalsIgnoreCase("y"),
		           promptValue("Run on Friday:", "Y", 1).equalsIgnoreCase("y"),
		           promptValue("Run on Saturday:", "Y", 1).equalsIgnoreCase("y"));
			}
			
		}

		// The service check runs whether or not a schedule was created, so the warning can also
		// follow a no-schedule answer.
		SyncriServerClient cUtil = new SyncriServerClient();
		boolean serviceRunning = (cUtil.checkLocalService() == 1); // 1 means running
		

		if (!serviceRunning) {
		   System.out.println("-------------------------------------------------------------------------------");
		   System.out.println("WARNING: Although a schedule has been added, background service does not appear");
		   System.out.println("to running. Scheduled backups will not run if service is not running.");
		   System.out.println("-------------------------------------------------------------------------------");
		}
	}

	// Ensures that the minimum length of field text has been met
	// If minLength requirement is 0, there is no limit to what the user can enter and this function will run only once.
	private String promptValue(String fieldName, String defaultValue, int minLength) {
		// Answers are checked only for length: with minLength 1 any single character passes, so
		// yes/no prompts accept any text and callers compare it with y. Labels are padded by
		// CommonUtils.padLeft to width 25 so prompts line up under printHeader.
		for (int i = 0; i < 30; i++) {
		   String answer = CommonUtils.promptLine(CommonUtils.padLeft(fieldName, 25, ' '), defaultValue);
		   
		   if (answer.length() >= minLength) {
		      return answer;
		   }
		   System.out.println(CommonUtils.padLeft("", 25, ' ') + " Incorrect value. Try again...");
		}
		
		return ""; // Gives up after 30 invalid entries
	}

	@Override public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {}

	
	/**
	 * Loops until X is entered; each tool returns here when done, except the paths that call
	 * System.exit. The DEBUG entry is not listed in the menu but prints the default charset and
	 * the current time.
	 */
	private void runInteractiveTools() {
		System.out.println();
		System.out.println();
		System.out.println();
		System.out.println();
		AsciiTextRenderer.renderTextAsAscii("Syncrify");
		
		while (true) {
			printHeader("Interactive Tools");
			System.out.println("Encrypt a file/folder:     E");
			System.out.println("Decrypt a file/folder:     D");
			System.out.println("View/Modify profiles:      P");
			System.out.println("Rebuild MD5 Cache   :      R");
			System.out.println("Exit:                      X");
			
			String userSelection = CommonUtils.promptLine("Selection an option: ", "X");
			if (userSelection.equalsIgnoreCase("X")) {
				return;
			} else if (userSelection.equalsIgnoreCase("D")) {
				promptFileCrypt(false);  // decrypt
			} else if (userSelection.equalsIgnoreCase("E")) {
			 promptFileCrypt(true);   // encrypt
			} else if (userSelection.equalsIgnoreCase("P")) {
				showProfileMenu();
			} else if (userSelection.equalsIgnoreCase("R")) {
				rebuildMd5Cache();
			}  else if (userSelection.equalsIgnoreCase("DEBUG")) {
				showDebugInfo();
			}
		}
	}

	private void showDebugInfo() {
	   System.out.println("   Default Charset: " + Charset.defaultCharset().name());
	   System.out.println("      Current Time: " + CommonUtils.currentDateTimeString());
	}

	private void rebuildMd5Cache() {
	   // For each included entry that is a directory, loads the existing signature cache for its
	   // server path if there is one, adds the folder with the entry's filter and exclusions, and
	   // saves the cache. Non-directory entries are skipped, and the first ClientException stops
	   // all remaining folders.
	   String selectedProfile = selectProfile();
      ClientProfile2 cp = new ClientProfile2(selectedProfile);
      List <BackupSelectionEntry> included = cp.getIncludedObjects();
      for (BackupSelectionEntry aFolder: included) {
         String path = aFolder.getIncludedFileName();
         File tlf = new File(path);
         if (!tlf.isDirectory()) {
            continue;
         }
         SignatureProvider signatureProvider = new DefaultSignatureProvider();
         signatureProvider.setDatabaseFolder(cp.getRenameSignatureCache(aFolder.getServerPath()));         
         String selectionFilter = aFolder.getSelectionFilter();
         String modifiedSelFilter = selectionFilter;
         // The ransomware pattern is joined to the selection filter with |^, so filter a and
         // pattern p give a|^p; with no filter the result is ^p. Without a pattern the filter is
         // parsed unchanged.
         if (cp.buildRansomwareInfo() != null && cp.buildRansomwareInfo().getPattern().length() > 0) {
            if (modifiedSelFilter != null && !modifiedSelFilter.isEmpty()) {
               modifiedSelFilter = modifiedSelFilter + "|^" + cp.buildRansomwareInfo().getPattern();
            } else {
               modifiedSelFilter = "^" + cp.buildRansomwareInfo().getPattern();
            }
         }
         ExtensionFileFilter filter = new SelectionFilterParser().parse(modifiedSelFilter, 3);
         
         // Messages starting with ERROR - go to stderr, all others to stdout, and null messages
         // are dropped.
         ReportListener statusViewer = new ReportListener() {
            @Override public void report(int jobNumber, String message, int percentComplete) {
               if (message == null) {
                  return;
               }
               if (message.startsWith("ERROR -")) {
                  System.err.println(message);
               } else {
                  System.out.println(message);
               }
            }
         };
         
         try {
            if (signatureProvider.exists()) {
               signatureProvider.load();
               System.out.println("Modifying existing cache for " + tlf + " ...");
            }
            List<String> excludedPathsForThisTLF = cp.listExclusionsFor(aFolder);
            
            signatureProvider.addFolder(tlf, true, filter, statusViewer, excludedPathsForThisTLF);
            signatureProvider.save();
         } catch (ClientException e) {
            System.out.println("ERROR: " + e.getMessage());
            break;
         }
      }//for
	}

   private boolean runProfileNow(String profileNameToRunRightAway) {
      String suffix = ClientProfile2.profileExtension;
      // execute sets profileRunRequested only for names ending in the profile extension, so
      // cutting exactly that many characters leaves the bare profile name. The stored profile
      // field is then used by the listener callbacks and the report.
      profileNameToRunRightAway = profileNameToRunRightAway.substring(0, profileNameToRunRightAway.length() - suffix.length());
      
      profile = new ClientProfile2(profileNameToRunRightAway);
      String message = profile.missingProfileFilePath();
      if (message != null) {
         displayError(new StringBuilder("File ").append(message).append(" not found. ").toString());
         return false;
      }

      if (!profile.isValid()) {
         displayError("Profile name " + profileNameToRunRightAway + " is not valid.");
         return false;
      }
      
      // A run on a chosen folder pair needs both -sF and -tF; one without the other clears both
      // and fails the run.
      boolean backupIsBeingRunOnSelectedFolder = (targetFolder != null && sourceFolder != null);
      if ((targetFolder == null && sourceFolder != null) || (targetFolder != null && sourceFolder == null)) {
         targetFolder = null;
         sourceFolder = null;
         LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "-sF and -tF command line arguments must be used together.");
         return false;
      }
      
      BackupRunner runner = new BackupRunner(this);
      runner.forceRun = true;
      // If the lock fails, an ignoreLockedProfileError.txt file in the config folder suppresses
      // the failure report; otherwise backupCompleted is called with errorCount -1 so
      // sendBackupReport builds a failure report. False is returned in both cases.
      if (!profile.acquireLock(backupIsBeingRunOnSelectedFolder)) {
         LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to lock profile " + profile.getProfileName());
         if (new File(ClientEnvironment.getInstance().getConfigFolderPath(), "ignoreLockedProfileError.txt").exists()) {
            return false;
         }
         backupCompleted( -1, 20L, -1, profile.getEmailFlag(), "", true);
         return false;
      }
      
      boolean results = false;
      try {
         // Only a runner result of 0 counts as success; any Throwable is logged and leaves results
         // false, and the lock release below still runs.
         results = runner.runBackup(profile, sourceFolder, targetFolder, true, selectionFilter, syncDirection, false) == 0;
      } catch (Throwable e) {
         LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Inside ConsoleClient - " + e.getMessage(), e);
      }
      ClientStatusManager.getInstance().startBackup(false, targetFolder != null);

      // The lock is released after the backup attempt, and a failed release is only logged.
      if (!profile.releaseLock()) {
         LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to release profile lock for: " + profile.getProfileName());
      }
      return results;
   }

   private void saveRemoteProfile(boolean tryToCompress, 
                                  boolean enableVersions, 
                                  boolean twowaySync,
                                  String  uid,
                                  String  pwd,
                                  String  profile, 
                                  File    startingFolder, 
                                  String  remoteServerUrl, 
                                  String  serverPath,
                                  String encryptionPassword) {

      // With versioning on, 10_000_000 versions are kept and delete-from-server is turned off;
      // with it off, versions are 0 and deletes are on. Two-way sync maps to direction 1,
      // otherwise 0.
      int numVersionsToKeep = enableVersions ? 10_000_000 : 0;
      ClientProfile2 candidate = new ClientProfile2(profile);
      candidate.setCompressFiles(tryToCompress);
      candidate.setDeleteFromServer(!enableVersions);
      candidate.setEncryptionKey(encryptionPassword);
      candidate.setUserEmail(uid);
      candidate.setProfileName(profile);
      candidate.setSendEmail(true);
      candidate.setServerUrl(remoteServerUrl);
      candidate.setDirection(twowaySync ? 1 : 0);
      candidate.setPassword(pwd);
      candidate.setVersionsToKeep(numVersionsToKeep);
      
      // Add the starting folder
      BackupSelectionEntry oneFileHolder = new BackupSelectionEntry();
      oneFileHolder.setIncludedFileName(startingFolder.getAbsolutePath());
      // A blank or whitespace-only server path falls back to a name derived from the folder and
      // the candidate's included entries.
      if (serverPath != null && serverPath.trim().length() != 0) {
         oneFileHolder.setServerPath(serverPath);
      } else {
         oneFileHolder.setServerPath(ClientProfile2.uniqueServerName(startingFolder, candidate.getIncludedObjects()));
      }
      candidate.getIncludedObjects().add(oneFileHolder);
      candidate.save(false);
      
      // The profile is already saved locally, so an IOException during upload is only logged and
      // the local file remains.
      try {
         new SyncriServerClient().uploadProfile(candidate);
      } catch (IOException e) {
         LoggingFW.log(40000, this, "Unable to send profile file to server. " + e.getMessage());
      }
   }
   
	private void sendBackupReport(int errorCount, long timeElapsed, int licenseType, String profileName, 
			int emailFlag, String errorRecipient, boolean htmlReport) {
		// The start time is rebuilt from the elapsed time, so 90,000 ms elapsed gives start = now
		// - 90,000. The full log text is saved under the profile name in every case, while email
		// goes out only when a profile is set and its send flag and the mode rules below allow it.
		BackupLogBuilder logBuilder = new BackupLogBuilder();
	   long end = System.currentTimeMillis();
	   long start = end - timeElapsed;
		BackupLogResult logResultHolder = logBuilder.buildLog(profile, errorCount, logFile, start, end, true, licenseType, ClientProfile.getInstance().isSendSummaryReport(), htmlReport);

      String log = logResultHolder.getFullText();
      
      SyncriServerClient cUtils = new SyncriServerClient();

      if (profile != null) {
		   String emailRecipients = profile.getEmailRecipients();
		   String serverUrl = cUtils.buildOperationUrl(profile.resolveServerHost(getPreferredHostIndex(), true), "usps");
         
         ReportSubjectBuilder subjectHolder = cUtils.fetchEmailSubjects(profile.getPreferredServer());
         String subject;
         // An errorCount below zero means the run failed outright and gets the failure subject;
         // otherwise the log's error flag picks the success or success-with-errors subject. In
         // both error cases a non-empty errorRecipient replaces the profile's recipients.
         if (errorCount >= 0) {
            if (!logResultHolder.getErrorOccurred()) {
               subject = subjectHolder.buildSuccessSubject(profile);
            } else {
               subject = subjectHolder.buildSuccessWithErrorsSubject(profile);
               if (errorRecipient != null && !errorRecipient.isEmpty()) {
                  emailRecipients = errorRecipient;
               }
            }
         } else {
            subject = subjectHolder.buildFailureSubject(profile);
            if (errorRecipient != null && !errorRecipient.isEmpty()) {
               emailRecipients = errorRecipient;
            }
         }

         boolean totalSuccess = errorCount >= 0 && !logResultHolder.getErrorOccurred();

         // DEFAULT_NONE sends every time, DEFAULT_SERVICE_MODE only when the run was not a total
         // success, and DEFAULT_CLIENT_MODE only on total success; any other flag value sends
         // nothing.
         boolean sendEmail = emailFlag == ClientProfile.DEFAULT_NONE || 
            (emailFlag == ClientProfile.DEFAULT_SERVICE_MODE && !totalSuccess) || 
            (emailFlag == ClientProfile.DEFAULT_CLIENT_MODE && totalSuccess);
         
		   if (profile.isSendEmail() && sendEmail) {
			   SyncriServerClient client = new SyncriServerClient();
		      // HTML results send the HTML body with the html flag set; otherwise the plain full
		      // text is sent.
		      if (logResultHolder.html) {
			      client.sendEmailSimple(
			         serverUrl, 
			         profile.getUserEmail(), profile.getPassword(),
			         emailRecipients,
			         subject, logResultHolder.htmlBody, true, false);
		      } else {
			      client.sendEmailSimple(
			         serverUrl, 
			         profile.getUserEmail(), profile.getPassword(),
			         emailRecipients,
			         subject, log, false, false);
		      }
		   }
      }
      String NL = "\r\n";
      
      // A separator line with blank lines before it is placed ahead of the log text before it is
      // saved.
      StringBuffer backupLog = new StringBuffer(32000);
      backupLog.append(NL).append(NL).append("-------------------------------------------------------------------------").append(NL);
      backupLog.append(log);
      logBuilder.saveLog(profileName, backupLog);
	   
		// The per-run log file set through setLogFile is deleted once its content is in the
		// report.
		if (logFile != null) {
		   LoggingFW.log(10000, this, ClientContext.getInstance().getLogPrefix() + "Deleting log file: " + logFile);
			logFile.delete();
		}
	}


   @Override public void setLogFile(File logFile) {
      // Ignored outside profile runs, so sendBackupReport only sees a log file that was handed
      // over during a profile run.
      if (profileRunRequested) {
         this.logFile = logFile;
      }
   }

   private void logEnvironment() {
		// Every system property is logged as key: value, sorted alphabetically so the output order
		// is the same between runs.
		Enumeration<Object>keys = System.getProperties().keys();
		List<String> sortedList = new ArrayList<String>();
		
		while (keys.hasMoreElements()) {
			String oneKey = keys.nextElement().toString();
			sortedList.add(oneKey + ": " + System.getProperty(oneKey));
		}
		Collections.sort(sortedList);
		
		for (int i = 0 ; i < sortedList.size() ; i ++) {
			LoggingFW.log(20000, ClientContext.getInstance().getLogPrefix() + "EnvSettings", sortedList.get(i));
		}		
	}
	
	private void runBackup(boolean tryToCompress, 
			                 boolean enableVersions, 
			                 boolean twowaySync,
			                 boolean saveProfile,
			                 String  sourceFile, 
			                 String  targetFileOrServer,
			                 String serverPath,
			                 String encryptionPassword,
			                 boolean deleteFilesFromServer) {
		
	   // A target starting with http: or https: in any case is treated as a remote server;
	   // anything else is a local file path handled by syncFile.
	   boolean isRemote = targetFileOrServer.toLowerCase().startsWith("http:") || targetFileOrServer.toLowerCase().startsWith("https:");
	   
	   if (isRemote) {
		   // Remote runs need user ID, password and profile name; the server path is required only
		   // when running now, not when saving a profile. Each missing value prints the usage and
		   // returns to execute, which then returns failureReturnCode as it does after every
		   // direct run.
		   if (userId == null || userId.trim().length() == 0) {
		      System.err.println("User ID is missing. Cannot continue.\r\n");
		      printUsage();
		      return;
		   }
		   if (password == null || password.trim().length() == 0) {
		      System.err.println("Password is missing. Cannot continue.\r\n");
		      printUsage();
		      return;
		   }
		   
		   if (profileName == null || profileName.trim().length() == 0) {
		      System.err.println("Profile name is missing. Cannot continue.\r\n");
		      printUsage();
		      return;
		   }
		   if (!saveProfile && (serverPath == null || serverPath.trim().length() == 0)) {
		      System.err.println("Server path is missing. Cannot continue.\r\n");
		      printUsage();
		      return;
		   }
		   
		   File sourceFileObj = new File(sourceFile);
		   if (!sourceFileObj.exists()) {
			   System.err.println("Source file/folder " + sourceFile + " not found. Cannot continue.");
		      printUsage();
		      return;
		   }
		   
		   if (saveProfile) {
			   saveRemoteProfile(tryToCompress, 
                            enableVersions, 
                            twowaySync,
                            userId, 
                            password, 
                            profileName, 
                            sourceFileObj, 
                            targetFileOrServer, 
                            serverPath,
                            encryptionPassword);
			   System.out.println("Profile '" + profileName + "' has been saved successfully.");
		   } else {
		      // Run backup now and do not save profile
            runRemoteBackup(tryToCompress,
                  enableVersions,
                  twowaySync,
                  userId,
                  password,
                  profileName,
                  sourceFileObj,
                  targetFileOrServer,
                  serverPath,
                  new ArrayList<String>(),
                  encryptionPassword, 0, deleteFilesFromServer);
		   }
		   
	   } else {
		   // Local to local transfer
		   try {
            // Errors from syncFile are collected in errorMessages and printed only when it returns
            // false; an IOException prints just its message.
            StringBuffer errorMessages = new StringBuffer();
		      if (!syncFile(sourceFile, targetFileOrServer, errorMessages)) {
		         System.out.println(errorMessages.toString());
		      }
         } catch (IOException e) {
            System.out.println(e.getMessage());
         }
	   }
	}


	/**
	 * Brings a local target file up to date with the source by a block delta: checksums of the
	 * target's blocks are indexed by Adler value, the source is scanned for matching blocks, and a
	 * delta file is built and applied into a temp file beside the target. The temp file replaces
	 * the target only when its MD5 equals the source's. When the target does not exist, a plain
	 * copy is made instead.
	 */
	private boolean syncFile(String sourceFileName, String targetFileName, StringBuffer errorMessages) throws IOException {
		RsyncUtils csUtils = new RsyncUtils();
	   File sourceFileOnClient = new File(sourceFileName);
	   File targetFileOnServer = new File(targetFileName);
	   
	   if (!targetFileOnServer.exists()) {
	      // 1st time sync
	      CommonUtils.copyFile(sourceFileOnClient, targetFileOnServer);
	      System.out.println("Target file was not available. A simple file copy was performed.");
	      return true;
	   }
		// The temp file is placed in the target's folder and named after the current time in
		// milliseconds, so the later rename stays within one folder.
		File tempFile = new File(targetFileOnServer.getParent(), System.currentTimeMillis() + ".tmp");
		File deltaFile = TempFiles.getInstance().createTempFile("deltaf_");
		long startTime = System.currentTimeMillis();
		// The block size depends on both file lengths; the printed block count is computed from
		// the source length.
		int blockSize = csUtils.calculateBlockSize(sourceFileOnClient.length(), targetFileOnServer.length());
		System.out.println("Block size: " + blockSize + ", total blocks: " + csUtils.countBlocks(sourceFileOnClient.length(), blockSize));

		FileBlock[] blocks = csUtils.generateChecksums(targetFileOnServer, blockSize);
		Map<Integer, List<BlockHashHolder>> hashedBlocks  = csUtils.indexBlocksByAdler(blocks);
   	List<BlockHashHolder> holders = csUtils.selectHolders(hashedBlocks, (byte) 3);
		csUtils.findMatches(sourceFileOnClient, hashedBlocks, blockSize, null, blocks.length, false, true);
		OutputStream debugFile = null;
		// With -debug a diagnostic stream is opened on a fixed path and passed to createDelta, and
		// the match report and delta file are copied out afterwards; without it the stream stays
		// null.
		if (debug) {
			FileOutputStream fDebug = new FileOutputStream("c:\\temp\\debug.txt");
			debugFile = new BufferedOutputStream(fDebug);
		}
		csUtils.createDelta(sourceFileOnClient, deltaFile, hashedBlocks, holders, blockSize, debugFile);
		if (debug) {
			csUtils.writeMatchReport(hashedBlocks, new File("C:\\temp\\hashMap.txt"));
			CommonUtils.copyFile(deltaFile, new File("C:\\temp\\delta.txt"));
			debugFile.close();
		}
		csUtils.applyDelta(blocks, blockSize, deltaFile, targetFileOnServer, tempFile);
		if (hashMapFile != null) { // This is used for debugging purposes only
			csUtils.writeMatchReport(hashedBlocks, new File(hashMapFile));
		}
		
		try {
			String md5Original = Md5Utils.md5(sourceFileOnClient);
			String md5TempFile = Md5Utils.md5(tempFile);
			if (md5Original.equals(md5TempFile)) {
				// The old target is deleted before the rename; if that fails, false is returned
				// and the verified temp file stays beside the target.
				if (!targetFileOnServer.delete()) {
					errorMessages.append("Unable to delete target file " + targetFileOnServer.getAbsolutePath());
					return false;
				}
				
				if (tempFile.renameTo(targetFileOnServer)) {
					if (verbose) {
						System.out.println("Successfully synchronized file in " + CommonUtils.formatElapsed(System.currentTimeMillis() - startTime));
					}
					return true;
				}
		   	// When renaming fails, the temp file is copied over the target and removed at JVM
		   	// exit; the message is still recorded and the method returns false although the target
		   	// now holds the new content.
		   	errorMessages.append("Unable to rename " + tempFile.getAbsolutePath() + " to " + targetFileOnServer.getAbsolutePath() + ", will copy it.");
		   	CommonUtils.copyFile(tempFile, targetFileOnServer);
		   	tempFile.deleteOnExit();
		   } else {
			   // On an MD5 mismatch the target is left unchanged and the temp file remains.
			   errorMessages.append("MD5 signatures do not match.");
		   }
			
		} catch (ClientException e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage());
		}
		
		return false;
	}

	/**
	 * Parses all arguments first, then acts on the first matching mode in this order: version,
	 * environment, interactive tools, create profile, directory listing, profile run, and finally
	 * a direct source and target run. Options that take a value consume the next argument; one
	 * given as the last argument falls through to the invalid-parameter branch and returns
	 * errorReturnCode.
	 */
	public int execute(String[] args) {
	   String sourceFile = null;
	   String targetFile = null;

		int currentArgumentNumber = 0;
		boolean useCompression    = true;
		boolean enableVersioning  = false;
		boolean twowaySync        = false;
		boolean saveProfile       = false;
		boolean createProfile     = false;
		String  encryptionPassword = "";
		boolean showVersion		  = false;
		boolean showEnv           = false;
	   boolean deleteFilesFromServer = false;
	   String dirPath            = null;
	   boolean iTools            = false;
		
	   String firstPart;
		for (int i = 0 ; i < args.length ; i ++) {
		   firstPart = args[i];
		   if (firstPart.startsWith("-")) {

		      if (firstPart.equals("-h") && i + 1 < args.		length) {
		         this.hashMapFile = args[i + 1];
		         i++;
		      } else if (firstPart.equals("-u") && i + 1 < args.length) {
              userId = args[i+1];
              i++;
           } else if (firstPart.equals("-sF") && i + 1 < args.length) {
              sourceFolder = new File(args[i+1]);
              i++;
           } else if (firstPart.equals("-tF") && i + 1 < args.length) {
              targetFolder = new File(args[i+1]);
              i++;
           } else if (firstPart.equals("-oD") && i + 1 < args.length) {
              String dirStr = args[i+1];
              if (dirStr.equalsIgnoreCase("c2s")) {
                 syncDirection = 0;
              } else if (dirStr.equalsIgnoreCase("s2c")) {
                 syncDirection = 2;
              } else if (dirStr.equalsIgnoreCase("tws")) {
                 syncDirection = 1;
              }
              i++;
           } else if (firstPart.equals("-selFilter") && i + 1 < args.length) {
              selectionFilter = args[i+1];
              i++;
            } else if (firstPart.equals("-p") && i + 1 < args.length) {
              password = args[i+1];
              i++;
            } else if (firstPart.equals("-pr") && i + 1 < args.length) {
                profileName = args[i+1];
                i++;
            } else if (firstPart.equals("-sp") && i + 1 < args.length) {
              serverPath = args[i+1];
              i++;
            } else if (firstPart.equals("-ep") && i + 1 < args.length) {
              encryptionPassword = args[i+1];
              i++;
            } else if (firstPart.equals("-v")) {
              verbose = true;
            } else if (firstPart.equals("-itools")) {
               iTools = true;
            } else if (firstPart.equals("-debug")) {
				      debug = true;
            } else if (firstPart.equals("-nocompression")) {
              useCompression = false;
           } else if (firstPart.equals("-twoway")) {
             twowaySync = true;
           } else if (firstPart.equals("-enableVersioning")) {
             enableVersioning = true;
           } else if (firstPart.equals("-saveProfile")) {
              saveProfile = true;
            } else if (firstPart.equals("-createProfile")) {
               createProfile = true;
            } else if (firstPart.equals("-deleteFilesFromServer")) {
			      deleteFilesFromServer = true;
			   } else if (firstPart.equals("-ver")) {
			      showVersion = true;
			   } else if (firstPart.equals("-dir") && i + 1 < args.length) {
			      dirPath = args[++i];
				} else if (firstPart.equals("-showenv")) {
				   showEnv = true;
		      } else if (!(firstPart.equals("-console") || firstPart.equals("-allowMonitoring") || firstPart.equals("-skipRedir"))) { // skip the last 3
                  System.out.println("ERROR: Invalid parameter: " + firstPart);
                  return errorReturnCode;				
            }
		      
		   } else {
		      // A plain argument ending in the profile extension selects a profile run and
		      // overrides any -pr value; other plain arguments fill source and then target, and
		      // any further ones are ignored.
		      if (firstPart.endsWith(ClientProfile2.profileExtension)) {
		         profileName = firstPart;
		         profileRunRequested = true;
            } else {
               if (currentArgumentNumber == 0) {
                  sourceFile = firstPart;
                  currentArgumentNumber++;
               } else if (currentArgumentNumber == 1) {
                  targetFile = firstPart;
                  currentArgumentNumber++;
               }
            }
		   }
		}
			
		if (showVersion) {
			System.out.println("Syncrify client version: " + BuildInfo.getInstance().getVersionString());
			System.out.println("Copyright, Example Corp.");
		   return infoReturnCode;
		}		
		if (showEnv) {
			logEnvironment();
		   return infoReturnCode;
		}
		
		if (iTools) {
			runInteractiveTools();
			return infoReturnCode;
		}
		if (createProfile) {
			createNewProfile();
			return infoReturnCode;
		}
		if (dirPath != null) {
			File path = new File(dirPath);
			try {
				printFile(System.out, path);
			} catch (IOException e ) {
				e.printStackTrace();
			}
			return infoReturnCode;
		}
		

		// A profile run happens only when neither source nor target was given; with them, the
		// direct-run path below is used instead.
		if (profileRunRequested && (sourceFile == null && targetFile == null)) {
         LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Executing " + profileName);

			boolean backupResult = runProfileNow(profileName);
			
			LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Finished executing " + profileName);
			
			return backupResult ? successReturnCode : failureReturnCode;  
		}

		if (sourceFile == null) {
			System.err.println("ERROR: Source file/folder name is missing");
			printUsage();
		   return infoReturnCode;
		}
		if (targetFile == null) {
			System.err.println("ERROR: Target server name is missing");
			printUsage();
		   return errorReturnCode;
		}
		
		// A remote target without -sp is rejected here unless a profile is only being saved, the
		// same rule runBackup applies.
		if (!saveProfile && serverPath == null && targetFile.toLowerCase().matches("https?:.*")) {
		   System.err.println("ERROR: Server path is missing");
		   printUsage();
         return errorReturnCode;
		}
		
		File sFile = new File(sourceFile);
		if (!sFile.exists()) {
		   System.out.println("ERROR: Source file: " + sourceFile + " not found. Cannot continue.");
		   printUsage();
		   return errorReturnCode;
		}
		
		if (verbose) {
			System.out.println("Source File: " + sourceFile);
			System.out.println("Target File: " + targetFile);
			System.out.println("Server path: " + serverPath);
		}

		// Any Throwable from runBackup is logged and the elapsed time is still printed before
		// returning.
		long startTime = System.currentTimeMillis();
		try {
			runBackup(useCompression, enableVersioning, twowaySync, saveProfile, sourceFile, targetFile, serverPath, encryptionPassword, deleteFilesFromServer);
		} catch (Throwable e) {
         LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Top-Level exception: " + e.getMessage(), e);
		}

		long endTime = System.currentTimeMillis();
		System.out.println("Processing completed in " + CommonUtils.formatElapsed(endTime - startTime));
	   return failureReturnCode;
		
	}
	
   private void runRemoteBackup(boolean  tryToCompress, 
         boolean enableVersions, boolean twowaySync, String  uid, String  pwd, String  profile, 
         File startingFolder, String  remoteServerUrl, String serverPath, List<String> excludedFiles, String encryptionPassword, int timeZoneOffset, boolean deleteFilesFromServer) {
		
		// Starts a server job and, only when it returns a positive job number, sets two-way mode,
		// transfers the starting folder under the given server path and reports the job; a job
		// number of 0 or less ends the method with nothing transferred. The job start uses the
		// JVM's current time zone offset in milliseconds, while the transfer gets the
		// timeZoneOffset argument.
		int numVersionsToKeep = enableVersions ? 10_000_000 : 0;
		BackupRunner runner = new BackupRunner(this);
		int jobNumber = runner.startJob(remoteServerUrl, 
					uid, 
					pwd, 
					1, 
					encryptionPassword, 
					profile, 
					numVersionsToKeep, 
					0, 
					TimeZone.getDefault().getOffset(System.currentTimeMillis()), 
					null, 
					false, 0, deleteFilesFromServer, 0, false, false, false);
		if (jobNumber > 0) {
			runner.setBidirectional(twowaySync);
			// A temporary selection entry with an empty filter describes the starting folder for
			// this one transfer and is not added to any saved profile.
			BackupSelectionEntry tmpTLF = new BackupSelectionEntry(startingFolder.getAbsolutePath(), serverPath, "");
	      runner.transfer(new ClientProfile2(profile), jobNumber, tryToCompress, uid, pwd, profile, 
		      		startingFolder, remoteServerUrl, serverPath, excludedFiles, null, "", "", false, timeZoneOffset, 1, null, 0, 0, false, tmpTLF, null);
			runner.reportJob(1, jobNumber, remoteServerUrl, runner.getJobKey(), uid, profile);
		}
		return;
	}

   /**
    * Progress index and percentage callbacks are ignored; console progress comes from
    * fileProcessed and displayStatus.
    */
   @Override public void updateCurrentlyRunningBackupIndex(int index) {}
	@Override public void updatePercentComplete(int percentComplete) {}
}
