/*
 * Base for the client's web page handlers. handle() runs on every request: it shows a loading page
 * on a session's first request and the intro wizard while no profile exists. Otherwise it picks
 * the active profile, fills shared request attributes and finally calls the subclass's
 * dealWithIt(). The active profile lives in the session under ActiveProfileObject and is set
 * through profileChanged, which also informs WebClient. The other helpers add folders to profiles,
 * set message attributes and redirect to pages of the app URL.
 */
package com.velronia.syncrify.client.web;

import web.BuildInfo;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.syncrify.client.ActivityTracker;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.MacLaunchdService;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.util.ClientBranding;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import useragent.UserAgentParser;
import app.util.HostInfo;
import app.util.OsDetector;

public abstract class SyncrifyClientWebHandler extends WorkerHandler {

	/**
	 * Page codes whose values 1 to 5 match the strings that displayLastPage maps back to page
	 * URLs.
	 */
	protected final static byte LDP_ENCRYPTION 				= 1;
	protected final static byte LDP_FILE_FOLDER 			= 2;
	protected final static byte LDP_LOGIN       			= 3;
	protected final static byte LDP_OPTIONS     			= 4;
	protected final static byte LDP_SCHEDULER 			    = 5;

	/**
	 * Builds the entry first. It takes serverPath as given, or, when that is null, a name unique
	 * among the profile's included objects. The entry is added only when no existing entry has the
	 * same absolute local path, ignoring case, so adding the same folder twice leaves the profile
	 * unchanged.
	 */
	protected void addAFolderToProfile(ClientProfile2 profile, File newlyAddedFile, String serverPath) {
		BackupSelectionEntry oneFileHolder = new BackupSelectionEntry();
		oneFileHolder.setIncludedFileName(newlyAddedFile.getAbsolutePath());
		if ( serverPath == null) {
			oneFileHolder.setServerPath(ClientProfile2.uniqueServerName(newlyAddedFile, profile.getIncludedObjects()));
		} else {
			oneFileHolder.setServerPath(serverPath);
		}
		
		BackupSelectionEntry existing = profile.findByLocalPathIgnoreCase(newlyAddedFile.getAbsolutePath());
		if ( existing == null) {
			profile.getIncludedObjects().add(oneFileHolder);
		}			
	}

	/**
	 * Adds the usual home subfolders that exist. For Documents, Music, Pictures and Videos, the
	 * "My ..." name is tried only when the plain name is missing, so at most one of each pair is
	 * added; Desktop has no alternative name.
	 */
	protected void addDefaultFoldersHardCoded(ClientProfile2 profile) {
        String usersHomeDir = System.getProperty("user.home");
        File candidate = new File(usersHomeDir, "Desktop");
        if (candidate.exists()) {
            addAFolderToProfile(profile, candidate, null);
        }
    
        candidate = new File(usersHomeDir, "Documents");
        if (candidate.exists()) {
            addAFolderToProfile(profile, candidate, null);
        } else {
            candidate = new File(usersHomeDir, "My Documents");
            if (candidate.exists()) {
                addAFolderToProfile(profile, candidate, null);
            }
        }
    
        candidate = new File(usersHomeDir, "Music");
        if (candidate.exists()) {
            addAFolderToProfile(profile, candidate, null);
        } else {
            candidate = new File(usersHomeDir, "My Music");
            if (candidate.exists()) {
                addAFolderToProfile(profile, candidate, null);
            }
        }
    
        candidate = new File(usersHomeDir, "Pictures");
        if (candidate.exists()) {
            addAFolderToProfile(profile, candidate, null);
        } else {
            candidate = new File(usersHomeDir, "My Pictures");
            if (candidate.exists()) {
                addAFolderToProfile(profile, candidate, null);
            }
        }
    
        candidate = new File(usersHomeDir, "Videos");
        if (candidate.exists()) {
            addAFolderToProfile(profile, candidate, null);
        } else {
            candidate = new File(usersHomeDir, "My Videos");
            if (candidate.exists()) {
                addAFolderToProfile(profile, candidate, null);
            }
        }		
	}

	/**
	 * Determine the default folders that need to be added to a profile, and add those to the profile.
	 * 
	 * @param currentProfile is the profile to which default folders are added
	 * @return true if at least a single folder was added as default folder to the profile. If false is
	 * returned, the caller can add hard-coded folders. 
	 */
	protected boolean addDefaultFoldersIfNecessary(ClientProfile2 currentProfile) {
		// Get the list of default folders for client's profile, from the server
		boolean atLeastOneAdded = false;		
		SyncriServerClient syncriInfo = new SyncriServerClient();		
		
		// A null list yields false, so the caller falls back to addDefaultFoldersHardCoded. An
		// empty list, or one whose folders are all missing locally, also yields false.
		List<String> folders = syncriInfo.fetchDefaultFolders(currentProfile.getPreferredServer());
		if ( folders == null) { return false; }
		
		for (String oneFolder : folders) {
			File candidate = new File(oneFolder);
			if ( candidate.exists()) {
				// Set for any existing folder, even when addAFolderToProfile skips it because the
				// profile already holds that path.
				atLeastOneAdded = true;
				addAFolderToProfile(currentProfile, candidate, null);
			}
		}		
		
		return atLeastOneAdded;
	}

	/**
	 * Puts every file system root, as an absolute path, under availableRootDrives: for example C:\
	 * and D:\ on Windows, or just / on Unix-like systems.
	 */
	protected void addRootDrivePathsToRequest() {
		List<String> rootDrives = new ArrayList<String>();
		File[] roots = File.listRoots();
		for (int i = 0; i < roots.length; i++) {
			rootDrives.add(roots[i].getAbsolutePath());
		}
		request.setAttribute("availableRootDrives", rootDrives);
	}

	@Override
	protected void askQuestion(String question, String yesUrl, String noUrl) {
		request.setAttribute("question", question);
		request.setAttribute("yesUrl", yesUrl);
		request.setAttribute("noUrl", noUrl);
		dispatchToJsp("Question.jsp");
	}

	/**
	 * Does the page-specific work; handle() calls it last, once the active profile and the shared
	 * attributes are in place.
	 */
	protected abstract void dealWithIt();

	protected void displayHome() {
		worker.processRequest("door", request, response);
	}

	protected void displayLastPage() {
		String lastPage = (String) request.getSession().getAttribute("LastDisplayedPage");
		if (lastPage == null) {
			displayHome();
			return;
		}

		String finalUrl = null;
		// The strings "1" to "5" match the LDP_ codes above; for example, "2" (LDP_FILE_FOLDER)
		// redirects to app?p=ff. Any other value falls through to the home page.
		if (lastPage.equals("1")) {
			finalUrl = "app?p=enc";
		} else if (lastPage.equals("2")) {
			finalUrl = "app?p=ff";
		} else if (lastPage.equals("3")) {
			finalUrl = "app?p=c";
		} else if (lastPage.equals("4")) {
			finalUrl = "app?p=cn";
		} else if (lastPage.equals("5")) {
			finalUrl = "app?p=sc";
		}

		if (finalUrl == null) {
			displayHome();
		} else {
			sendRedirect(finalUrl);
		}
	}

	/**
	 * Null until handle() or profileChanged has stored a profile in the session.
	 */
	protected ClientProfile2 getCurrentProfile() {		
		return (ClientProfile2) request.getSession().getAttribute("ActiveProfileObject");
	}

	@Override
	public boolean handle() {
		// A tScp=YES parameter stops the whole JVM through System.exit, not just this request or
		// session.
		if (request.getParameter("tScp") != null && request.getParameter("tScp").equals("YES")) {
			LoggingFW.log(20000, this, "Terminating web client.");
			System.exit(0);
			return true;
		}

		String appTitle = ClientBranding.getInstance().getAppTitle("Syncrify Client") 
				+ " - version: " + BuildInfo.getInstance().getVersionString();
		request.setAttribute("appTitle", appTitle);
		request.setAttribute("appVersion", "v" +BuildInfo.getInstance().getVersionString());

		if ( ClientBranding.getInstance().isHideSysInfo() ) {
			request.setAttribute("hideSysInfo", "true");
		}
		
		UserAgentParser userAgentParser = new UserAgentParser(request.getHeader("user-agent"));
		boolean browserIsOld = userAgentParser.isInternetExplorer();
     
		// Runs once per session unless the hide.loading.screen system property is set. It marks
		// the session and shows OldBrowser.jsp for Internet Explorer or Loading.jsp otherwise,
		// without selecting a profile or calling dealWithIt.
		if (request.getSession().getAttribute("firstReq4Session") == null
		        && System.getProperty("hide.loading.screen") == null) {
		    request.getSession().setAttribute("firstReq4Session", "true");
		    setBrandingInfoIfNecessary();   // It gets a title image too
		    
		    if ( browserIsOld ) {
	            dispatchToJsp("OldBrowser.jsp");
		    } else {
		        dispatchToJsp("Loading.jsp");
		    }
		    return true;		    
		}

		// 1) Determine what profile to show
		// If no profile exists, take user to the intro wizard.
		int existingProfilesCount = ClientProfile2.countProfiles();
		if (existingProfilesCount == 0) {
			displayIntroWizard();
			return true;
		}

		// Get the list of all profiles and put it in the request attribute
		List<String> availableProfiles = setProfileNamesToRequestAttr();

		// chpn names a profile to switch to. An unknown name leaves cp null and keeps whatever
		// profile the session already holds.
		String profileName = request.getParameter("chpn");
		ClientProfile2 cp = null;
		if (profileName != null) {
			if (ClientProfile2.profileExists(profileName)) {
				cp = new ClientProfile2(profileName);
				profileChanged(cp);
			}
		} else {
			if (request.getSession().getAttribute("ActiveProfileObject") == null) {
				if (availableProfiles.size() > 0) {
					String desiredProfileName = availableProfiles.get(0);
					// The first listed name can be the host name that setProfileNamesToRequestAttr
					// inserts with no stored profile behind it; that case is treated as a new
					// profile.
					boolean isNewProfile = (ClientProfile2.profileExists(desiredProfileName) == false);
					cp = new ClientProfile2(desiredProfileName);
					if ( isNewProfile ) {
						cp.applyBrandingDefaults(false); 
                        
						// Without a server URL the server cannot be asked for default folders, so
						// the session is flagged to fill them in later. Otherwise server folders
						// are tried first, and the hard-coded home folders are used only when none
						// was added.
						if ( (cp.getServerUrl() == null ) || cp.getServerUrl().trim().isEmpty() ) {
						    request.getSession().setAttribute("needToFillDefaultFolders", "true");
						} else {	
							if ( addDefaultFoldersIfNecessary(cp) == false) {
								// Add default folders programmatically only if unable to add default folders from server
								addDefaultFoldersHardCoded(cp);
							}
						}
					}
					
					profileChanged(cp);					
				}
			} else {
				cp = (ClientProfile2) request.getSession().getAttribute("ActiveProfileObject");
			}
		}
		
		if ( cp != null ) {
		    // Stored as the string "true" when the direction is 0, and "false" otherwise.
		    request.setAttribute("ProfileIsForBackup", "" + (cp.getDirection() == 0) );
		}

		request.setAttribute("quotaStr", WebClient.getInstance().getQuotaString());
		
		// Ensures the per-session localhost flag is cached before the subclass runs.
		isConnectingFromLocalhost();
		setBrandingInfoIfNecessary();
		ActivityTracker.getInstance().refresh();

		checkIfServiceRegistrationRequiredOnMac();

		dealWithIt();		
		
		return true;
	}

	private void displayIntroWizard() {		
		IntroWizardHandler.getInstance().showIntroWizard(worker, request, response);
	}

	/**  
	 * On Mac OS, query the service registration and set the matching menu title as a session attribute
	 * so that the JSP can display that menu item as appropriate.
	 */	
	protected void checkIfServiceRegistrationRequiredOnMac() {

		if ( OsDetector.isMac() == false) {
			return; // Nothing to do on non-Mac operating systems.
		}
		
		// Queried once per session: once either title is stored, the launchd status is not checked
		// again. A status of 0 offers the register item; any other code offers the unregister
		// item.
		if ( request.getSession().getAttribute("registerSrvcTitle") == null 
				&& request.getSession().getAttribute("unregisterSrvcTitle") == null) {
			MacLaunchdService pMan = new MacLaunchdService() ;
			int retCode = pMan.queryStatus();
			if ( retCode == 0) {
				request.getSession().setAttribute("registerSrvcTitle", LocalizedManager.getInstance().getMessage("MENU_REGISTER_SERVICE"));
			} else {
				request.getSession().setAttribute("unregisterSrvcTitle",  LocalizedManager.getInstance().getMessage("MENU_UNREGISTER_SERVICE"));
			}
		}
	}

	
	/**
	 * Mark this profile as active and set any other required attributes.
	 * 
	 * @param cp the profile to make active
	 */
	protected void profileChanged(ClientProfile2 cp) {
		// Keeping both the object and its name in the session lets later requests reuse them
		// through handle() and getCurrentProfile().
		request.getSession().setAttribute("ActiveProfileObject", cp);
		request.getSession().setAttribute("ActiveProfileName", cp.getProfileName());

		WebClient.getInstance().profileSwitched(cp);
		LoggingFW.log(10000, this, "Profile changed to " + cp.getProfileName());
	}

	protected boolean isConnectingFromLocalhost() {
		boolean requestFromLocalHost = true;
		// Computed from the remote address once per session and cached as the string "true" or
		// "false"; later calls compare against that string.
		if (request.getSession().getAttribute("ClientIsConnectingFromLocalhost") == null) {
			requestFromLocalHost = HostInfo.isLocalIP(request.getRemoteAddr());
			request.getSession().setAttribute("ClientIsConnectingFromLocalhost", requestFromLocalHost + "");
		} else {
			requestFromLocalHost = request.getSession().getAttribute("ClientIsConnectingFromLocalhost").equals("true");
		}
		return requestFromLocalHost;
	}

	protected void redirectToFilesFolders() {
		sendRedirect("app?p=ff");
	}

	protected void redirectToHome() {
		sendRedirect("app");
	}

	protected void redirectToJobStatus() {
		sendRedirect("app?operation=j");
	}

	private void setBrandingInfoIfNecessary() {
		// Each option that branding disallows becomes a request attribute set to "true"; allowed
		// options leave their attribute unset.
		if ( ClientBranding.getInstance().allowAddingProfiles() == false) {
			request.setAttribute("denyAddingProfiles", "true"); 
		}

		if ( ClientBranding.getInstance().allowAdvancedOptions() == false) {
			request.setAttribute("denyAdvancedOptions", "true"); 
		}

		if ( ClientBranding.getInstance().allowModifyingServerUrl() == false) {
			request.setAttribute("denyModifyingServerUrl", "true"); 
		}

		if ( ClientBranding.getInstance().allowSchedulerOptions() == false) {
			request.setAttribute("denyScheduler", "true"); 
		}

		if ( ClientBranding.getInstance().allowEncryptionOptions() == false) {
			request.setAttribute("denyEncryption", "true"); 
		}
		
		// Set title image
		String bImage = ClientBranding.getInstance().getTitleImage();
		// A null, empty or whitespace-only image name sets no titleImage.
		if ( bImage != null && bImage.trim().length() > 0) {
			request.setAttribute("titleImage", bImage);
		}

		// Set app name from branding file
		request.setAttribute("brandAppName", ClientBranding.getInstance().getAppTitle("Syncrify Client"));		
	}

	protected void setError(String msg) {
		request.setAttribute("errorMsg", msg);
		// An error message replaces any success message.
		request.removeAttribute("SuccessfullySaved");
	}

	protected void setAttrForAjaxFileExplorer() {
		request.setAttribute("showClientFe", "true");		
	}

	/*
	 * Set the html:body of the page to cover the whole page.
	 */
	protected void setFullPage() {
		request.setAttribute("fullPageBodyEnabled", "true");
	}

	protected void setInfo(String msg) {
		request.setAttribute("infoMsg", msg);
	}

	protected List<String> setProfileNamesToRequestAttr() {
		// Shared profiles are excluded from the list when branding disallows them.
		List<String> otherProfiles = ClientProfile2.listProfileNames(!ClientBranding.getInstance().areSharedProfilesAllowed());			
		
		List<String> pNames = new ArrayList<String>();

		// Add the profile for current computer as the first one in the list if no other profiles exist
		String hostName = HostInfo.getHostName2();
		boolean needToIgnoreHost = false;
		// With no stored profiles and a known host name, the list holds only the host name, which
		// handle() then treats as the default profile to create.
		if (hostName != null && hostName.length() > 0 && otherProfiles.size() == 0 ) {
			pNames.add(hostName); // Add the host name profile as the first one in the list.
			needToIgnoreHost = true;
		}

		// Add other profiles anyways
		Collections.sort(otherProfiles);

		for (int i = 0; i < otherProfiles.size(); i++) {
			if (needToIgnoreHost == true) {
				if (otherProfiles.get(i).equalsIgnoreCase(hostName)) {
					// ignore it
				} else {
					pNames.add(otherProfiles.get(i));
				}
			} else {
				pNames.add(otherProfiles.get(i));
			}
		}

		request.setAttribute("availableProfiles", pNames);
		return pNames;

	}

	protected void setSuccess() {
		request.setAttribute("SuccessfullySaved", "1");
	}

	/***************************************************************************
	 * Shows the running status of the job by redirecting to the job status page.
	 ***************************************************************************/	
	protected void showRunningStatus() {
		sendRedirect("app?operation=j");
	}
}
