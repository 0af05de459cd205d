/*
 * Runs a user-configured executable as a step around a sync and backs nothing up itself: the
 * holder, source folder, file filter and database file are all null. setupPlugin runs the script
 * only for a pre-script whose stored direction equals the current one. tearDownPlugin runs it only
 * for a post-script whose direction matches or is stored as 1. Both go through runScript, which
 * turns the script path into a command, routes output into a ScriptOutput that may append to a log
 * file and, when a viewer is given, polls that output onto the viewer from a separate thread. All
 * settings live in one PrePostParams object that PrePostXmlAdapter reads and writes.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import app.util.CommonUtils;
import app.util.DelimitedTokens;
import app.util.ProcessRunner;
import util.ScriptOutput;

/** This plugin allows user to run commands or other executables before or after the files
 * are synchronized with the server.
 */
public class PrePostPlugin implements RestorePlugin {
	/**
	 * The editor dialogs read and change this same object; setParams replaces it.
	 */
	protected PrePostParams  params     = new PrePostParams();
	/**
	 * Recreated on each runScript call and read by the polling thread, so it holds the output of
	 * the latest run.
	 */
	protected ScriptOutput   scriptOutput;
	protected String         serverUrl;

	@Override
	public BackupSelectionEntry createHolder() {
		// Nothing to add here
		return null;
	}

	@Override
	public File getDatabaseFile(String databaseId) {
		return null; // Do nothing
	}

	@Override
	public FilenameFilter getFileFilter() {
		return null; // Do nothing
	}

	@Override
	public File getSourceFolder() {
		return null; // Nothing to backup
	}

	@Override
	public String getSubfolderName() {
		// The friendly name doubles as the subfolder name and the toString text, so renaming an
		// entry changes both.
		return params.getFriendlyName();
	}

	public PrePostParams getParams() {
		return params;
	}

	@Override
	public int getPluginType() {
		return 2;
	}

	@Override
	public String getPluginTypeName() {
		return "PrePost";
	}

	@Override
	public String getRestoreMenuText() {
		return null;
	}

	public String getHostTag() {
		return "";
	}

	public boolean isServerSupported(String syncrifyBuild) {
		// All servers are supported
	    return true;
	}

	@Override
	public boolean isAvailable() {
		// Availability follows the enabled flag, which setRestoreMode sets.
		return params.isEnabled();
	}

	@Override
	public boolean readConfig(Document xmlDoc, Node pluginNode) {
		PrePostXmlAdapter adapter = new PrePostXmlAdapter();
		// Loads into the current params object. The method returns true whenever the adapter call
		// returns.
		adapter.readInto(xmlDoc, pluginNode, params);
		return true;
	}	
	
	@Override
	public boolean writeConfig(Document xmlDoc, Node pluginNode) {
		PrePostXmlAdapter adapter = new PrePostXmlAdapter();
		adapter.writeFrom( xmlDoc, pluginNode, params);
		return true;
	}

	@Override
	public void setRestoreMode(boolean on) {
		params.setEnabled(on);
	}

	public void setParams(PrePostParams params) {
		this.params = params;
	}

	/** The server the profile backs up to; kept for plugins whose scripts come from the server */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Override
	public boolean setupPlugin(ClientProfile2 profile, int direction, StringBuffer errorMessageBuffer,
			BackupEventListener2 viewer, int serversBuildNumber ) {
		// Only run if this is pre-script and we are in right direction
		if(	params.isPreScript() && direction ==  params.getDirection() ) { 
			return runConfiguredScript(errorMessageBuffer, viewer);
		} else {
			LoggingFW.log(10000, "PrePostPlugin", "Skipping plugin setup. Direction: " + direction );
		}
		return true;
	}

	/** Runs the given script and provides the output to view. Called from both tearDownPlugin and setupPlugin methods.
	 * Direction doesn't matter in this method
	 */
	protected boolean runConfiguredScript(StringBuffer errorMessageBuffer, final BackupEventListener2 viewer ) {
		return runScript( errorMessageBuffer, viewer, params.getScriptPath());
	}

	/**
	 * Returns false only for a null or empty path or when an IOException is thrown, and appends
	 * the reason to errorMessageBuffer. The exit code is only logged, so any exit code returns
	 * true.
	 */
	protected boolean runScript(StringBuffer errorMessageBuffer, final BackupEventListener2 viewer, String scriptPath) {
		if( scriptPath == null || scriptPath.length() == 0 ) {
			errorMessageBuffer.append( "Script path is either null or empty. Cannot run." );
			return false;
		}
		
		final String tokens = scriptPath;
		final ProcessRunner runner = new ProcessRunner();
		// The stored string is split on '|' into the command and its arguments, which are handed
		// to ProcessRunner.
		DelimitedTokens dt = new DelimitedTokens( tokens, "|" );
		String[] tokenArray = dt.toArray();
		
		try {
			if( params.getOutputPath() != null && params.getOutputPath().length() > 0 ) {
				File outputFile = new File( params.getOutputPath() );
				// Opened in append mode, so each run adds to the existing log. If the file cannot
				// be opened, a FileNotFoundException is thrown and handled as an IOException
				// below.
				scriptOutput = new ScriptOutput( new FileOutputStream( outputFile, true) );
			} else {
				// With no log path a ScriptOutput is still created, with a null stream, because
				// the runner and the poller use it either way.
				scriptOutput = new ScriptOutput( null );
			}

			attachOutput(scriptOutput);
			LoggingFW.log(10000, "PrePostPlugin", "About to run: " + tokens );

			Runnable worker = new Runnable() { 
			    public void run() {
					// Every 500 ms, pushes the latest text to the viewer until the output reports
					// finished.
					while( ! scriptOutput.isFinished() ) {
						CommonUtils.sleepMillis(500);
						viewer.displayStatus( scriptOutput.latestText());
					}
			    }
			};
	
			// The poller starts only when a viewer exists, since it calls viewer.displayStatus.
			if( viewer != null ) {
				new Thread( worker ).start();
			}
			runner.setCloseStdin();
			// The same ScriptOutput is passed for both output arguments of the runner, so both
			// share one target.
			int exitCode = runner.runCommand( tokenArray, scriptOutput, scriptOutput, null  );
			LoggingFW.log(20000, this, "Exit code for: " + tokens + " is " + exitCode );
			if( scriptOutput != null ) {
				scriptOutput.close();
			}
			
		} catch (IOException e) {
			LoggingFW.log( 40000, this, "Unable to spawn pre-post script. " + e.getMessage() );
			errorMessageBuffer.append( e.getMessage() );
			return false;
		}

		return true;
	}
	
	@Override
	public boolean tearDownPlugin(int direction,
			com.velronia.syncrify.client.plugin.RestorePlugin.RestoreStatus status,
			StringBuffer errorMessageBuffer, final BackupEventListener2 viewer, int serversBuildNumber ) {

		// Pre-scripts run in setupPlugin, so teardown returns true without running anything.
		if(	params.isPreScript() ) return true; // If this is a pre-script, do nothing.
		
		// Only run if this is post-script and direction is specified for running post script
		if( direction == params.getDirection() || params.getDirection() == 1 ) {
			return runConfiguredScript(errorMessageBuffer, viewer);
		}
		
		return true;
	}

	@Override
	public String toString() {
		return params.getFriendlyName();
	}

	/**
	 * Hook called with the new ScriptOutput just before the process starts. It is empty here, so a
	 * subclass can override it to receive the output.
	 */
	protected void attachOutput( OutputStream out ) {
		// Do nothing
	}

	@Override
	public String getVersionLabel(boolean isStandalone) {
		// Picks one of two bundled HTML templates by isStandalone and fills in its placeholders;
		// if the template is missing, the result is an empty string.
		InputStream inStream = getClass().getResourceAsStream(isStandalone ? "QuickInfoPrePostPlugin.htm" : "QuickInfoPrePostPluginNH.htm" );
		if( inStream == null ) {
			LoggingFW.log( 40000, this, "Unable to read QuickInfoPrePostPlugin.htm from JAR" );
			return "";
		}

		String buffer = CommonUtils.readString(inStream );
		Hashtable<String, String> replacements = new Hashtable<String, String>();
		
		replacements.put( "PluginType", 	this.getPluginTypeName() );
		replacements.put( "lblFriendlyName",			LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME"));
		replacements.put( "lblScript",	LocalizedManager.getInstance().getMessage("LBL_EXECUTABLE_PATH"));
		replacements.put( "lblOutput", 		LocalizedManager.getInstance().getMessage("LBL_LOG_FILE_PATH"));	

		replacements.put("txtFriendlyName",			getSubfolderName() );
		// Null paths become empty strings because Hashtable rejects null values.
		replacements.put("txtScript",	getParams().getScriptPath() == null ? "" : getParams().getScriptPath());
		replacements.put("txtOutput", 		getParams().getOutputPath() == null ? "" : getParams().getOutputPath());
		
		// Placeholders named by the map keys are replaced using '##' as the marker.
		buffer = CommonUtils.replaceKeywords(buffer, replacements, "##" );
		
		return buffer;
	}
}
