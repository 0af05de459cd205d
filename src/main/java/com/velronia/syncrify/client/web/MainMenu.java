/*
 * Handles the client's main-menu web requests. dealWithIt reads the "st" request parameter and
 * runs one private action for it. Most actions read request parameters or the current profile,
 * update profile settings or the server, and set request attributes. They then dispatch to a JSP,
 * redirect, or pass the request to the "door" handler through displayConnection. Restoring a
 * profile spans several requests: saveNewProfile stores the login in the session,
 * pullDataForRestore stores the server profile and folder beans, and restoreProfile reads them
 * back later, so these steps must happen in that order within one session.
 */
package com.velronia.syncrify.client.web;

import config.AppSettings;

import app.net.ProgressListener;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.MainFrame;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.FolderCryptor;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import com.velronia.syncrify.client.CacheCapacityException;
import app.util.CommonUtils;
import app.util.TempFiles;

/**
 * request, response and worker are inherited from SyncrifyClientWebHandler; every action works on
 * the current request and response.
 */
public class MainMenu extends SyncrifyClientWebHandler {

	/**
	 * Fills the add-profile form from the current profile. The password field gets the marker
	 * "_SynNoChangeInPwd_" instead of the real password, and saveNewProfile swaps the marker back
	 * for the stored password. With no current profile, all three fields are empty strings.
	 */
	private void addNewProfilePrompt() {
		// Populate the server URL, UID and Password from the current profile.
		ClientProfile2  pr = getCurrentProfile();
		if ( pr != null ) {
			// Passing true skips the current host's profiles. fetchExistingProfiles returns null
			// on any reported error, and the list attribute is then left unset.
			List<String> existingProfiles = fetchExistingProfiles(pr.getServerUrl(), pr.getUserEmail(), pr.getPassword(), true);
			if ( existingProfiles != null ) {
				request.setAttribute("existingProfileList", existingProfiles);
			}
			request.setAttribute("serverUrl", pr.getServerUrl());
			request.setAttribute("loginEmail", pr.getUserEmail());
			request.setAttribute("loginPwd", "_SynNoChangeInPwd_");
		} else {
			request.setAttribute("serverUrl", "");
			request.setAttribute("loginEmail", "");
			request.setAttribute("loginPwd", "");
		}
		
		setFullPage();
		
		dispatchToJsp("AddProfile.jsp");
	}
	
	/**
	 * Creates the profile with compression, email and delete-from-server switched on, saves it,
	 * makes it current and shows the connection page before uploading it to the server.
	 */
	private void createNewProfile(String serverUrl, String uid, String pwd, String profileName) {
		ClientProfile2 aNewProfile = new ClientProfile2(profileName);
				
		aNewProfile.setServerUrl(serverUrl);
		aNewProfile.setUserEmail(uid);
		aNewProfile.setPassword(pwd);
		aNewProfile.setCompressFiles ( true);
		aNewProfile.setSendEmail(true);
		aNewProfile.setDeleteFromServer(true);
		aNewProfile.save(true);
		profileChanged(aNewProfile);
		
		setProfileNamesToRequestAttr();
		
		// The page is rendered before the upload, so a failed upload is only logged and the
		// locally saved profile stays in place.
		displayConnection();

		try {
			new SyncriServerClient().uploadProfile ( aNewProfile);
		} catch (IOException e) {
			LoggingFW.log ( 40000, this, "Unable to send profile file to server. " + e.getMessage());
		}
	}
	
	@Override
	protected void dealWithIt() {
		// Each value of st selects exactly one action. An unknown value matches no branch, and
		// this method then dispatches nothing.
		String st = request.getParameter("st");
		if ( st.equals("ob")) {
			openBrowser ();
		} else if ( st.equals("odf")) {
			openDataFolder();
		} else if ( st.equals("ap")) {
			addNewProfilePrompt();
		} else if ( st.equals("svp")) {
			saveNewProfile();
		} else if ( st.equals("encdec")) {
			displayEncDecScreen();
		} else if ( st.equals("ped")) {
			proceedWithEncryptionDecryption();
		} else if ( st.equals("cpr")) {
			restoreProfile();
		} else if ( st.equals("ex")) {
			exitSyncrifyClient();
		} else if ( st.equals("terme")) {
			// "terme" ends the JVM at once, unlike "ex", which first sends the terminated page and
			// exits after a delay.
			System.exit(0);
		} else if ( st.equals("opt")) {
			displayOptionsScreen();
		} else if ( st.equals("rrwp")) {			
			resetRwp();
		} else if ( st.equals("sysinf")) {
			displaySysInfo();
		} else if ( st.equals("dlp")) {			
			displayLastPage();
		} else if ( st.equals("synh")) {
			redirectToSyncrifyHelp();
		} else if ( st.equals("about")) {
			redirectToAbout ();
		} else if ( st.equals("rsrv")) {			
			registerServiceOnMac();
		} else if ( st.equals("usrv")) {			
			unregisterServiceOnMac();
		} else if ( st.equals("pffbr")) {
			promptForFolderBeforeRestoring();
		}
	}
	
	/* ********************************************************************

		Methods to move around
		
	**********************************************************************/
	private void displayConnection() {
		// Hands the same request and response to the handler registered as "door".
		worker.processRequest("door", request, response);		
	}
	
	/* ********************************************************************

		Methods to switch perspective to Encrypt and Decrypt
		
	**********************************************************************/
	private void displayEncDecScreen() {
		request.setAttribute("hideBackupButton", "true");
		request.setAttribute("showClientFe", "true");
		dispatchToJsp("EncDec.jsp");
	}

	/* ********************************************************************

		Method to set options and preferences.
		
	**********************************************************************/
	private void displayOptionsScreen() {
		// st2 equal to "s" (in any case) means the form was submitted. Without it, the screen only
		// shows the stored values.
		boolean save = request.getParameter("st2") != null && request.getParameter("st2").equalsIgnoreCase("s");
		// Read before saving so that the port is written only when the submitted value differs; -1
		// is the fallback when no port is set.
		int currentWebPort = AppSettings.getInstance().getInt("httpPort", -1);
		
		if ( save ) {
			File tfp = new File ( request.getParameter("tempFilePath") );
			// The temp folder must already exist. If it does not, an error is set, none of the
			// submitted settings are saved, and the form still shows the stored values.
			if (!tfp.exists()) {
				setError(LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", tfp.getAbsolutePath()));
			} else {
				
				ClientProfile.getInstance().setTempFolderPath(tfp.getAbsolutePath());
				// maxThreads must be a decimal integer, because Integer.parseInt throws on
				// anything else.
				ClientProfile.getInstance().setMaxClientThreads(Integer.parseInt( request.getParameter("maxThreads")));
				// HTML checkboxes are sent only when ticked, so a null parameter means false.
				ClientProfile.getInstance().setSendSummaryReport(request.getParameter("summarizedReps") != null);
				ClientProfile.getInstance().setServerToClientDisabled(request.getParameter("disableS2C") != null);
				ClientProfile.getInstance().setSendSummaryReport(request.getParameter("summarizedReps") != null);
				ClientProfile.getInstance().setSendEmailAlways(request.getParameter("sendOnManBck") != null);
				// A ticked remCont box stores MODE_OFF and an unticked one stores MODE_ON. The
				// display below ticks the box for MODE_OFF, which keeps the mapping round-trip
				// consistent.
				ClientProfile.getInstance().setRemoteControlEnabled(request.getParameter("remCont") != null ? ClientProfile.MODE_OFF : ClientProfile.MODE_ON);
				ClientProfile.getInstance().setEnableMonitoring(request.getParameter("monitoring") != null);
				// A ticked webCEnabled box stores client type 3, otherwise 2. The form ticks the
				// box again when resolveClientType returns 3.
				ClientProfile.getInstance().setClientType( request.getParameter("webCEnabled") != null ? 3 : 2);
				
				// Strict SSL is kept as the presence of a marker file, not in the profile. Ticking
				// creates the file, unticking deletes it, and the display checks whether it
				// exists. A failure to create the file is only logged.
				if ( request.getParameter("strictSSL") != null) {
					try {
						ClientEnvironment.getInstance().getStrictSslFile().createNewFile();								
					} catch (Throwable e) {
						LoggingFW.log ( 40000, this, "Unable to create "+ ClientEnvironment.getInstance().getStrictSslFile() + ". " + e.getMessage());
					}					
				} else {
					ClientEnvironment.getInstance().getStrictSslFile().delete();
				}
				
				// A fallback of -1 is passed for an unusable webPort. Example: stored 8080 and
				// submitted "8081" differ, so "8081" is stored and the settings are saved.
				// Submitting "8080" writes nothing.
				int desiredPort = CommonUtils.parseIntOrDefault2( request.getParameter("webPort"), -1);
				if ( desiredPort != currentWebPort ) {
					currentWebPort = desiredPort;
					try {
						// A CacheCapacityException is only logged, and save() runs anyway.
						AppSettings.getInstance().setOrAddParam ( "httpPort", currentWebPort + "", (short) 2);
					} catch (CacheCapacityException e) {
						LoggingFW.log(40000, this, "Unable to set HTTPPort. Error: " + e.getMessage());
					}
					AppSettings.getInstance().save();
				}				

				ClientProfile.getInstance().setProxyHost(request.getParameter("proxyHost"));
				ClientProfile.getInstance().setProxyPort(request.getParameter("proxyPort"));
				ClientProfile.getInstance().setProxyUser(request.getParameter("proxyUser"));
				ClientProfile.getInstance().setProxyPassword(request.getParameter("proxyPwd"));
				
				// One save persists all the profile fields set above.
				ClientProfile.getInstance().save();						
				setSuccess();
			}			
		}
		
		String tempPath =  ClientProfile.getInstance().getTempFolderPath();
		// An unset or blank temp path is shown as the TempFiles default directory, so the field is
		// never empty.
		if ( tempPath == null  ||  tempPath.trim().isEmpty() ) {
			tempPath = TempFiles.getInstance().getTempDir().getAbsolutePath();
		}		
		request.setAttribute("tempFilePath", tempPath);
		request.setAttribute("maxThreads", ClientProfile.getInstance().getMaxClientThreads() );
		// Each checkbox attribute is either the text " checked " or empty, reflecting the state
		// read back from the profile after any save.
		request.setAttribute("summarizedReps", ClientProfile.getInstance().isSendSummaryReport() ? " checked " : "");
		request.setAttribute("disableS2C", ClientProfile.getInstance().isServerToClientDisabled() ? " checked " : "");
		request.setAttribute("sendOnManBck", ClientProfile.getInstance().isSendEmailAlways() ? " checked " : "");
		request.setAttribute("remCont", ClientProfile.getInstance().getRemoteControlEnabled() == ClientProfile.MODE_OFF ? " checked " : "");
		request.setAttribute("monitoring", ClientProfile.getInstance().isEnableMonitoring() ? " checked " : "");
		request.setAttribute("strictSSL", ClientEnvironment.getInstance().getStrictSslFile().exists() ? " checked " : "");
		request.setAttribute("proxyHost", ClientProfile.getInstance().getProxyHost());
		request.setAttribute("proxyPort", ClientProfile.getInstance().getProxyPort());
		request.setAttribute("proxyUser", ClientProfile.getInstance().getProxyUser());
		request.setAttribute("proxyPwd", ClientProfile.getInstance().getProxyPassword());
		request.setAttribute("webCEnabled", ClientProfile.getInstance().resolveClientType() == 3? " checked " : "");
		// The port is read again from AppSettings, so a port saved just above is shown.
		request.setAttribute("webPort", AppSettings.getInstance().getInt ( "httpPort", -1));
			
		request.setAttribute("hideBackupButton", "true");
		dispatchToJsp("Options.jsp");
	}

	
	/* ********************************************************************

		Method to return a dump of the current system environment
		
	**********************************************************************/
	private void displaySysInfo() {
		// Builds a pre block with the JVM path followed by each system property as "key: value" on
		// its own line, then shows it on the generic message page.
		Properties props = System.getProperties();
		Enumeration<Object> keys = props.keys();
	
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("<pre>");
		
		buffer.append("JVM Path: ").append(ClientEnvironment.getInstance().getJvmPath()).append(CommonUtils.lineSeparator);
		
		while ( keys.hasMoreElements()) {
			String oneKey = keys.nextElement().toString();
			String value = props.getProperty(oneKey);
			buffer.append(oneKey).append(": ").append(value).append(CommonUtils.lineSeparator);
		}
		buffer.append("</pre>");
		
		request.setAttribute("bodyMsg", buffer.toString());
		request.setAttribute("bodyTitle", "SysInfo");
		
		request.setAttribute("hideBackupButton", "true");
		dispatchToJsp("GenericMessage.jsp");
		
	}
	
	/* ********************************************************************

		Method to exit the Syncrify Client.
		
	********************************************************************** */
	private void exitSyncrifyClient() {		
		// The terminated page is dispatched before the exit is scheduled, so the browser gets a
		// response.
		setFullPage();
		dispatchToJsp("Terminated.jsp");
	
		/* Shut down on a separate thread after a one second delay. */
		Runnable task = new Runnable () {
			@Override
			public void run() {
				CommonUtils.sleepMillis(1000);
				System.exit(0);
			}
		};
		
		// The exit runs on its own thread after a one-second sleep, which lets this method return
		// and the response finish first.
		new Thread(task).start();
	}

	/* ********************************************************************
	
		Method to fetch existing profiles from server
		
	**********************************************************************/
	private List<String> fetchExistingProfiles(String serverUrl, String uid, String pwd, boolean skipCurrentHost) {
		// Returns the server's profile names, or null when listProfileNames wrote anything into
		// the error buffer. Callers treat null as a failed login or connection.
		StringBuffer error = new StringBuffer();
		SyncriServerClient cUtils = new SyncriServerClient();
		List<String> existingProfiles = cUtils.listProfileNames(serverUrl, uid, pwd, skipCurrentHost, error);
		if (error.length() > 0) {
			LoggingFW.log(40000, this, "Unable to fetch existing profiles. Error: "	+ error.toString());
			return null;
		}
		return existingProfiles;
	}
	
	/* ********************************************************************

		Method to redirect the browser to the server URL of the
		current profile.
		
	********************************************************************** */
	private void openBrowser() {
		// Without a current profile, the connection page is shown instead. If the redirect throws
		// IOException, the error is shown on the connection page.
		ClientProfile2 pr = getCurrentProfile();
		if(pr == null) {
			displayConnection();
			return;
		}

		try {
			response.sendRedirect(pr.getServerUrl());
		} catch (IOException e) {
			setError(e.getMessage());
			displayConnection();
		}
		
	}

	/* ********************************************************************

		Method to open Data Folder.
		
	********************************************************************** */
	private void openDataFolder() {
		ClientProfile2 pr = getCurrentProfile();
		if(pr == null) {
			displayConnection();
			return;
		}

		// The folder is opened on the desktop of the machine running the client, so this is
		// attempted only for requests from localhost. Either way, the last page is shown again,
		// with any error set.
		if (isConnectingFromLocalhost()) {
			String dataFolderPath = ClientEnvironment.getInstance().getConfigFolderPath();

			try {
				Desktop.getDesktop().open(new File(dataFolderPath));
			} catch (IOException e) {
				setError(e.getMessage());
			}
		} else {
			setError("Not on localhost");
		}
		
		displayLastPage();
	}
	
	/* ********************************************************************

		Method to proceed with File / Folder encryption and decryption.
		
	********************************************************************** */
	private void proceedWithEncryptionDecryption() {
		String path = request.getParameter("path");
		
		boolean encrypt;
		// convType "e" encrypts and any other value decrypts. incSubF present makes folder
		// processing include subfolders.
		encrypt = request.getParameter("convType").equals("e");
		String pwd = request.getParameter("pwd");
		boolean recursive = request.getParameter("incSubF") != null;
		
		// Check that the path exists
		File selectedFileFolder = new File(path);
		// A path that does not exist returns to the encrypt/decrypt page with an error before any
		// work starts.
		if (!selectedFileFolder.exists()) {
			setError( LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", path));
			dispatchToJsp("EncDec.jsp");
			return;
		}
		
		// The progress listener ignores all updates, so no progress reaches the browser.
		FolderCryptor edRunner = new FolderCryptor(new ProgressListener() {
			@Override
			public void updateCurrentlyProcessing(int jobNumber, String message) {}
			@Override
			public void updatePercentDone(int jobNumber, int percentComplete) {}
		});

		// 0 encrypts, 1 decrypts
		if (selectedFileFolder.isDirectory()) {
			edRunner.processFolder(selectedFileFolder, encrypt ? 0 : 1, pwd, recursive);

		} else {
			edRunner.processSelected(selectedFileFolder, encrypt ? 0 : 1, pwd );
		}


		// Any text in the cryptor's log is treated as failure and shown inside pre on the same
		// page. A null or empty log sends the user home.
		String errors = edRunner.getLog();		
		if ( errors != null && errors.length() != 0 ) {
			setError("<pre>" + errors + "</pre>");
			dispatchToJsp("EncDec.jsp");
		} else {
			redirectToHome();
		}		
	}
	
	/* ********************************************************************

		Method to ask user where to restore data on this computer.
		
	********************************************************************** */
	private void promptForFolderBeforeRestoring() {
		// The session has all the information needed to process our request 
		promptForFolderBeforeRestoring ( (String) request.getSession().getAttribute("NewProfileUrl"),
										 (String) request.getSession().getAttribute("NewProfileUid"),
										 (String) request.getSession().getAttribute("NewProfilePwd"),
										 (String) request.getSession().getAttribute("NewProfileName")									
				);
	}

	/* ********************************************************************

		Method called once URL and USER NAME have been supplied. Stores
		the login data in the session and fetches the profile XML from
		the server.
		 
	********************************************************************** */
	private void promptForFolderBeforeRestoring(	String serverUrl, 
													String uid, 
													String pwd, 
													String profileName) {
		// The login data is stored in the session first so that the parameterless variant
		// ("pffbr") can repeat this step later from the session alone.
		request.getSession().setAttribute("NewProfileName", profileName);
		request.getSession().setAttribute("NewProfileUrl", serverUrl);
		request.getSession().setAttribute("NewProfileUid", uid);
		request.getSession().setAttribute("NewProfilePwd", pwd); 
				
		// Fetch the profile XML from the server
		String serverXML = SyncrifyClient.fetchProfileXml(serverUrl, uid, pwd,  profileName, true);
		// A null profile XML means the fetch failed, and the internal-server-error page shows the
		// restore connection message.
		if ( serverXML == null ) {
			// Show the error and quit
			setError ( LocalizedManager.getInstance().getMessage("ERROR_CONNECTING_B4_RESTORE"));
			displayInternalServerError();
		} else {
			pullDataForRestore(serverUrl, pwd, serverXML);
		}		
	}
	
	/** This method loads and XML into a profile. This is done so that we  
	 *  get a list of folders from included object list of the profile. 
	 *  We shall use this list to ask user where he/she wants these folders to be created on this client.
	 */
	private void pullDataForRestore ( String serverUrl, String pwd, String serverXML ) {
		ClientProfile2 tempProfile2 = new ClientProfile2 ( null);
		tempProfile2.loadFromXml(serverXML);
		
		// The password and server URL are overwritten with the values just used to log in, so the
		// restored profile connects the same way.
		tempProfile2.setPassword ( pwd);
		tempProfile2.setServerUrl(serverUrl);
		
		// Kept in the session because restoreProfile, handling a later request, reads it back and
		// saves it.
		request.getSession().setAttribute("TempProfile4Restore", tempProfile2);
		
		// With no included objects there are no folders to map. The user goes to the connection
		// page, and this profile is never saved.
		if ( tempProfile2.getIncludedObjects().size() == 0) {
			// There is nothing to restore.
			displayConnection();
		} else {
			List<TlfHolderBean> holderBeans = new ArrayList<TlfHolderBean>();
			
			// Beans are numbered from 1 in the order of getIncludedObjects. Example: three
			// included folders give beans 1, 2 and 3. restoreProfile pairs bean i with included
			// object i.
			int index = 1;
			for (Iterator<BackupSelectionEntry> iterator = tempProfile2.getIncludedObjects().iterator(); iterator.hasNext();) {
				BackupSelectionEntry oneHolder = iterator.next();
				// Create a Bean and add it to the list.
				holderBeans.add(new TlfHolderBean( index++, oneHolder));
			}
			
			request.getSession().setAttribute("TlfFoldersToRestore", holderBeans);

			setFullPage();
			setAttrForAjaxFileExplorer();
			
			dispatchToJsp("FolderPathForRestore.jsp");

		}
	}

	/* ********************************************************************

		Method to display About
	********************************************************************** */
	private void redirectToAbout() {
		// The About and help pages are shown by redirecting the browser to URLs from
		// ClientBranding.
		sendRedirect ( ClientBranding.getInstance().getAboutUrl());		
	}	
	
	/* ********************************************************************

		Method to display Online Help
	********************************************************************** */
	private void redirectToSyncrifyHelp() {
		sendRedirect ( ClientBranding.getInstance().getHelpUrl());		
	}
	
	/* ********************************************************************

		Method to register Client Backup Service on Mac.
		
	********************************************************************** */
	private void registerServiceOnMac() {
		// A result of 1 counts as success. The second argument is false here and true in
		// unregisterServiceOnMac. Both outcomes end on the connection page.
		if ( MainFrame.getInstance().registerMacService( false, false) == 1 ) {
			setSuccess();
		} else {
			setError( LocalizedManager.getInstance().getMessage("ERROR_INTERNAL_SERVER"));
		}			
		
		displayConnection();
	}

	/* ********************************************************************

		Method to unregister Client Backup Service on Mac.		
	********************************************************************** */
	private void unregisterServiceOnMac() {
		if ( MainFrame.getInstance().registerMacService( false, true) == 1 ) {
			setSuccess();
		} else {
			setError( LocalizedManager.getInstance().getMessage("ERROR_INTERNAL_SERVER"));
		}			
		
		displayConnection();
	}
	
	/* ********************************************************************

		Method to reset Resume Point of the current profile.
		
	********************************************************************** */
	private void resetRwp ( ) {
		ClientProfile2 pr = getCurrentProfile();
		if(pr == null) {
			displayConnection ();			
			return;
		}
		
		SyncriServerClient cUtils = new SyncriServerClient();
		// The result of clearRwp is not checked, so the success message is shown whenever a
		// current profile exists.
		cUtils.clearRwp( pr, true, false);
		
		setInfo(LocalizedManager.getInstance().getMessage("MSG_OPERATION_COMPLETED_SUCCESSFULLY"));
		displayHome();
	}

	
	/* ********************************************************************

		Method to complete the process of restoring profile in cases
		where we need to ask destination folder before restoring.
	********************************************************************** */
	private void restoreProfile() {
		// Needs the session state from pullDataForRestore. If it is missing, the problem is logged
		// and the internal error page is shown.
		ClientProfile2 candidate = (ClientProfile2) request.getSession().getAttribute("TempProfile4Restore");
		if (candidate==null) {
			LoggingFW.log(40000, this, "Unable to create profile because session is invalid. ");
			displayInternalServerError();
			return;
		}
		
		// Copy data from View to Model. Currently the data is in TLF Holder Bean.
		StringBuffer errorBuffer = new StringBuffer();
		boolean errorOccurred = false;

		// The buffer starts with the FDS_INVALID_ERROR heading and gains one list item per invalid
		// path. It is shown only if at least one bean is invalid.
		errorBuffer.append( LocalizedManager.getInstance().getMessage("FDS_INVALID_ERROR"));
		List<TlfHolderBean> holderBeans = (List<TlfHolderBean>) request.getSession().getAttribute("TlfFoldersToRestore");
		
		// Load individual holder object and make sure that the paths saved in folder comp are valid.
		for (Iterator<TlfHolderBean> iterator = holderBeans.iterator(); iterator.hasNext();) {
			TlfHolderBean bean = iterator.next();
			
			// Each bean reads its own local path from the request and then validates it. A valid
			// flag of 3 marks an invalid path.
			bean.setLocalPath(request);
			bean.checkValidity();

			// 3 marks an invalid path
			if ( bean.getValidFlag() == 3) {
				errorBuffer.append("<li><code>").append(bean.getLocalPath()).append("</code></li>");
				errorOccurred = true;
			}			
		}
		
		if ( ! errorOccurred ) {
			// Sync paths into the object.
			List<BackupSelectionEntry> existingTLF = candidate.getIncludedObjects();
			// Paths are copied by position: included object i gets bean i's local path. This
			// relies on both lists keeping the order used when the beans were built.
			for (int i=0; i<existingTLF.size(); i++) {
				BackupSelectionEntry holder  = existingTLF.get(i);
				holder.setIncludedFileName( holderBeans.get(i).getLocalPath());				
			}

			// We now have data from View transferred to Model. Save the model and rest.
			
			candidate.save(true);
			profileChanged(candidate);
						
			// Direction 0 asks whether to start the restore now, with "app?p=rfr" and "app" as the
			// two targets. Any other direction goes home.
			if ( candidate.getDirection() == 0)			{
				setProfileNamesToRequestAttr();				
				askQuestion(LocalizedManager.getInstance().getMessage("PROMPT_TO_RESTORE"), "app?p=rfr", "app");				
			} else {
				redirectToHome();					
			}
		} else {
			setError(errorBuffer.toString());
			dispatchToJsp("FolderPathForRestore.jsp");
		}
	}
	
	/* ********************************************************************

		Method to save a new profile.
	********************************************************************** */
	private void saveNewProfile() {
		// A present forRestore parameter means an existing server profile with this name is
		// expected and will be restored. Without it, the name must be new on the server.
		boolean forRestore = request.getParameter("forRestore") != null;
		ClientProfile2  pr = getCurrentProfile();
		
		String serverUrl = request.getParameter("serverUrl");
		String uid = request.getParameter("loginEmail");
		String pwd = request.getParameter("loginPwd");
		String profileName = request.getParameter("profileName");
			
		// The marker means the password field was not changed, so the current profile's password
		// is used. The marker only comes from a form filled from a current profile, so a missing
		// profile is an internal error.
		if ( pwd.equals("_SynNoChangeInPwd_")) {
			// Current Profile should not be null
			if ( pr == null ) {
				LoggingFW.log(40000, this, "Profile cannot be null when using NO_CHANGE password.");
				displayInternalServerError();
				return;
			}
			
			pwd = pr.getPassword();
		}

		// Attempt to generate a delegated login token
		String loginToken = new SyncriServerClient().fetchDelegatedToken(serverUrl, uid, pwd);
		// When the server issues a delegated token, it replaces the password for every later call
		// and is what a new profile stores. A null token keeps the typed password.
		if (loginToken != null) {
			pwd = loginToken;
		}
		// Replace spaces with underscore in profile name.
		
		profileName = profileName.replace(' ', '_');

		// Verify that this profile can indeed be added to server
		
		List<String> availableProfileList = fetchExistingProfiles(serverUrl, uid, pwd, false);

		// null means login or connection failed, and the add-profile form is shown again with an
		// error.
		if (availableProfileList == null ) {
			setError(LocalizedManager.getInstance().getMessage("ERROR_INVALID_UIDPWD_B4_RESTORE") );
			addNewProfilePrompt();
			return;
		}
		StringBuffer buffer = new StringBuffer(1024);
		// A server entry equal to SyncrifyClient.decodedText, ignoring case and surrounding
		// spaces, sets limitReached. Its message comes from hidden key 1.
		buffer.append(SyncrifyClient.decodedText);

		boolean profileAlreadyExistsOnServer = false;
		boolean limitReached = false;
		// The loop stops at the first entry that matches either check, so at most one of the two
		// flags is set.
		for (int i = 0; i < availableProfileList.size(); i++) {
			String oneProfileOnServer = availableProfileList.get(i);

			if (oneProfileOnServer.trim().equalsIgnoreCase(buffer.toString())) {
				limitReached = true;
				break;
			}

			// Names are compared ignoring case, so "Work" on the server blocks a new "work".
			if (oneProfileOnServer.equalsIgnoreCase(profileName)) {
				profileAlreadyExistsOnServer = true;
				break;
			}
		}

		if (limitReached) {
			buffer.setLength(0);
			buffer.append(LocalizedManager.getInstance().getMessage(LocalizedManager.getInstance().getHiddenKey(1)));
			setError(buffer.toString());
			displayConnection();
			return;
		}
					
		if (profileAlreadyExistsOnServer) {
			// When restoring, an existing profile with this name is expected.
			if ( forRestore ) {
				promptForFolderBeforeRestoring( serverUrl, uid, pwd, profileName);
			} else {
				setError(LocalizedManager.getInstance().getMessage("PROMPT_DUP_PROFILE"));
				addNewProfilePrompt();
			}
		} else {
			createNewProfile(serverUrl, uid, pwd, profileName);
		}
	}
	

}
