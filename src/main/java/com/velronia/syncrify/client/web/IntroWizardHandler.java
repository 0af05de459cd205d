/*
 * Runs a setup wizard whose step comes from the "iws" request parameter. Step 1 shows the sign-in
 * page, step 2 checks the server URL, login and password and lists the server's profiles, step 3
 * either asks for a new profile name or saves the chosen existing profile and hands off to the
 * worker, and step 4 creates the new profile and redirects to "app". The credentials from step 2
 * are kept in fields of one shared instance, so steps 3 and 4 use whatever the last successful
 * step 2 stored. Each showIntroWizard call replaces the request, response and worker that the
 * helper methods use.
 */
package com.velronia.syncrify.client.web;

import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.SyncriServerClient;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.util.HostInfo;

public class IntroWizardHandler extends SyncrifyClientWebHandler {
	/**
	 * Created on the first getInstance call; every caller then shares this one instance and its
	 * fields.
	 */
	private static IntroWizardHandler singleton = null;
	private String serverUrl;
	private String loginId;
	private String password;
	private List<String> availableProfileList;	
	
	public static IntroWizardHandler getInstance(){
		if( singleton == null ){
			singleton = new IntroWizardHandler();
		}
		return singleton;
	}

	private IntroWizardHandler() {
	}

	private void createNewProfile() {
		// A missing "pn" means the name form has not been submitted yet, so the form is shown
		// instead of creating anything.
		String desiredProfileName = request.getParameter("pn");
		if( desiredProfileName == null ){
			String hostName = HostInfo.getHostName2();
			if( hostName != null && hostName.trim().isEmpty() == false ){
				// The host name is offered as the default profile name only when it is not blank.
				request.setAttribute("pn", hostName);
			}
			dispatchToJsp("IntroWizNewProfile.jsp");
		}else{
			ClientProfile2 cp = new ClientProfile2(desiredProfileName);
			cp.applyBrandingDefaults(false);
			cp.setServerUrl(serverUrl);
			cp.setUserEmail(loginId);
			cp.setPassword(password);
			// Hard-coded folders are added only when the first method returns false.
			if( addDefaultFoldersIfNecessary(cp) == false )
				addDefaultFoldersHardCoded(cp);
			cp.save(true);
			
			sendRedirect("app");
		}
	}

	@Override
	protected void dealWithIt() {
	}

	private void promptUsersForProfileFolders() {
		String profileName = request.getParameter("ap");
		// A missing or blank choice re-shows the new-or-restore page with an error and the profile
		// list cached from step 2.
		if( profileName != null && profileName.trim().isEmpty() == false ){
			ClientProfile2 cp = new ClientProfile2(profileName);
			cp.applyBrandingDefaults(false);
			cp.setServerUrl(serverUrl);
			cp.setUserEmail(loginId);
			cp.setPassword(password);
			cp.save(true);
			
			// The new profile's details are kept in the session, which outlives this request,
			// before the worker handles action "m".
			request.getSession().setAttribute("NewProfileName", profileName);
			request.getSession().setAttribute("NewProfileUrl", serverUrl);
			request.getSession().setAttribute("NewProfileUid", loginId);
			request.getSession().setAttribute("NewProfilePwd", password);
			
			worker.processRequest("m", request, response );
		}else{
			request.setAttribute("errorMsg", "Please select a profile from the list.");
			request.setAttribute("apl", availableProfileList);
			dispatchToJsp("IntroWizNewOrRestore.jsp");
		}
	}

	public void showIntroWizard(AdminWorker worker, HttpServletRequest request,
			HttpServletResponse response) {
		this.request = request;
		this.response = response;
		this.worker = worker;
		
		// A missing step counts as step 1; any value other than 1 to 4 dispatches nothing.
		String iws = request.getParameter("iws");
		if( iws == null )
			iws = "1";

		if( iws.equals("1") ){
			dispatchToJsp("IntroWizAuth.jsp");
		}else if( iws.equals("2") ){
			if( validateStep1AndAdvance() == false )
				dispatchToJsp("IntroWizAuth.jsp");
			else 
				dispatchToJsp("IntroWizNewOrRestore.jsp");
		}else if( iws.equals("3") ){
			
			// A "uc" value of "n" starts a new profile; any other value restores an existing one.
			if( request.getParameter("uc").equals("n") ){
				String hostName = HostInfo.getHostName2();
				
				if( hostName != null && hostName.trim().isEmpty() == false ){
					request.setAttribute("pn", hostName);
				}
				dispatchToJsp("IntroWizNewProfile.jsp");
			}else{
				promptUsersForProfileFolders() ;
			}
		}else if( iws.equals("4") ){
			createNewProfile();
		}
	}

	private boolean testConnectivity(String url, String uid, String pwd, StringBuffer errorBuffer) {
		// a null result means the server accepted the connection and credentials
		SyncriServerClient.ValidationResult testResults = new SyncriServerClient().validateServer(url, uid, pwd);
		if( testResults == null  ){
			availableProfileList = new SyncriServerClient().listProfileNames(url, uid, pwd, false, errorBuffer);
			// A null profile list still counts as a successful connection; the list is simply left
			// null.
			if( availableProfileList == null )
				return true;
			// Names are sorted in natural String order for display.
			Collections.sort(availableProfileList);
			return true;
		}else{
			// The server's failure message is appended for the caller to show as the error.
			errorBuffer.append(testResults.message);
			return false;
		}
	}

	private boolean validateStep1AndAdvance() {
		StringBuffer errorBuffer = new StringBuffer();
		// On failure, each of the URL, login and password that passes isParameterValueKosher is
		// echoed back so the form is refilled.
		if( testConnectivity(request.getParameter("u"), request.getParameter("l"), request.getParameter("p"), errorBuffer) == false ){
			if( isParameterValueKosher(request.getParameter("u")) )
				request.setAttribute("u", request.getParameter("u"));

			if( isParameterValueKosher(request.getParameter("l")) )
				request.setAttribute("l", request.getParameter("l"));

			if( isParameterValueKosher(request.getParameter("p")) )
				request.setAttribute("p", request.getParameter("p"));

			request.setAttribute("errorMsg", errorBuffer.toString() );
			return false;
		}else{
			request.setAttribute("apl", availableProfileList);
			// Credentials are kept only after a successful check and are reused by steps 3 and 4.
			serverUrl = request.getParameter("u" );
			loginId = request.getParameter("l" );
			password = request.getParameter("p" );
			
			return true;
		}
	}
}
