package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import app.util.CommonUtils;
import app.util.TempFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Writes, loads and checks the launchd plist for the client service. Subclasses change the label,
 * the template and the root choice.
 */
public class MacLaunchdService extends LaunchAgentManager {

	public enum ServiceKind { SyncriBox, SyncrifyService, StatViewer}
	
	@Override
	protected String getLabel() {
		return "com.velronia.syncrify.service";
	}

	/**
	 * Only the JVM_PATH and LOADER_JAR placeholders are checked.
	 */
	protected boolean isPlistComplete(String text) {
		// Check to make sure we were able to replace the keywords
		if(text.indexOf("##JVM_PATH##") > 0 || text.indexOf("##_LOADER_JAR##") > 0){
			return false;
		}
		return true;
	}

	protected String findAppBundle(String path) {
		File file = new File(path);
		// The starting path itself is tested first. The walk gives up at the filesystem root or
		// after 500 levels.
		for (int i=0;i<500 ;i++ ) {  // 500 caps the walk up the folder tree
			if (file.getName().endsWith(".app") && file.isDirectory()) { // Found the .app bundle
				return file.getAbsolutePath();
			}else {
				file = file.getParentFile();
				if(file==null) {
					break;
				}
			}		
		}
		return null; // Not running from an app bundle		
		
	}

	/**
	 * Returns "" and never null when no executable is found. The embedded launcher in
	 * java.launcher.path is tried first, and only for SyncrifyService.
	 */
	public String getExecutableName(ServiceKind source) {
		if (source == ServiceKind.SyncrifyService) {
			File file = new File(System.getProperty("java.launcher.path",""),"SyncrifyService");
			if(file.exists()) return file.getAbsolutePath();
		}

		// Try to find the app bundle	
		String appPath = findAppBundle(System.getProperty("user.dir"));
		if(appPath==null) {
			appPath=findAppBundle(System.getProperty("java.home"));
		}
		if(appPath==null) return "";
		
		File appFile = new File(appPath);
		if (!appFile.isDirectory()) {
			// This only logs; the lookup below still runs.
			LoggingFW.log(30000, this, appFile.getName() + " is not a folder");
		}

		String appName = CommonUtils.removeExtension(appFile.getName());
		// Example: for Foo.app, this resolves Foo.app/Contents/MacOS/Foo.
		File exeFile = new File(appFile, "Contents/MacOS/" + getExecutableName(appName));
		if (exeFile.exists()) {
			return exeFile.getAbsolutePath();
		} else {
			return "";
		}

	}

	/**
	 * Hook for subclasses. By default the executable has the bundle's name.
	 */
	protected String getExecutableName(String appName) {		
		return appName;
	}

	protected String getLoaderJarPath(){
		File loaderJar = new File(System.getProperty("user.dir"), "Loader.jar");
		if (loaderJar.exists()) {
			return loaderJar.getAbsolutePath();
		}
		
		// If we could not find loader jar in the usual path, try the secondary path
		if(loaderJar.getParentFile()!=null && loaderJar.getParentFile().getParentFile()!=null) {
			// The grandparent of this path is the parent of user.dir. For example,
			// .../Contents/MacOS resolves to .../Contents/Java/Loader.jar.
			loaderJar = new File(loaderJar.getParentFile().getParentFile(), "Java/Loader.jar");
			if(loaderJar.exists()) {
				return loaderJar.getAbsolutePath();
			}
		}
		
		LoggingFW.log(30000, this, "Cannot locate Loader.jar during service registration.");
		// The bare name is still returned so the placeholder gets replaced.
		return "Loader.jar";
	}
	
	@Override
	public File getPlistFile() {
		
		String plistFilename;
		// Root installs go to the system-wide LaunchDaemons folder; other users go to their own
		// LaunchAgents.
		if (isRunAsRoot()) {
			plistFilename = "/Library/LaunchDaemons/" + getLabel() + ".plist";
		} else {
			plistFilename = System.getProperty("user.home") + "/Library/LaunchAgents/" + getLabel() + ".plist";
		}

		return new File(plistFilename);
	}

	protected String getPlistTemplatePath() {
		// This uses the same launcher check as getExecutableName and getVerificationPhrases, so
		// all three pick the same variant.
		File file = new File(System.getProperty("java.launcher.path",""),"SyncrifyService");
		if(file.exists()) return "/resources/macServiceEmbeddedVM.plist";
		
		return "/resources/macService.plist";
	}

	protected boolean isRunAsRoot() {
		// The runAsRoot.txt marker forces root mode whatever the current user is.
		if (new File(ClientEnvironment.getInstance().getConfigFolderPath(), "runAsRoot.txt").exists()) {
			return true;
		}
		
		// If the current user is root, then we're running root...				
		if (System.getProperty("user.name") != null && System.getProperty("user.name").equalsIgnoreCase("root")) {
			return true;
		}		
		
		return false;			
	}
	
	/**
	 * Installs the service with MacOS.
	 * @param register A flag to indicate whether a service is to the registered. Parameter will be true when service is installed. If it's false, the service is uninstalled.
	 * @return false when the plist file could not be prepared or written
	 */
	public boolean installService(boolean register) { 
		try {
			// The template is read and filled in even when unregistering.
			InputStream is = getClass().getResourceAsStream(getPlistTemplatePath());
			if (is == null) {
				LoggingFW.log(40000, this, "mac.plist file not found. Cannot continue.");
				errorMessage = getPlistTemplatePath() + " not found.";
				return false;
			}
			
			String xmlText = CommonUtils.readString(is);
			
			Hashtable <String, String> keyVals = new Hashtable<String, String>();
			keyVals.put("JVM_PATH", ClientEnvironment.getInstance().getJvmPath());
			keyVals.put("LOADER_JAR", getLoaderJarPath());			
			keyVals.put("EXE_PATH", getExecutableName(ServiceKind.SyncrifyService));
			// Placeholders are written as ##NAME##, for example ##JVM_PATH##.
			xmlText=CommonUtils.replaceKeywords(xmlText, keyVals, "##");
			
			File targetFile = getPlistFile();
			// The old plist is unloaded before it is deleted or overwritten.
			if(targetFile.exists()){  // If there is existing plist file, unload it				
				unloadProfile(); 
			}
			
			if(!register){
				targetFile.delete(); // Delete the plist file
				// Uninstall succeeds even if the delete fails or the template was incomplete.
				return true;
			}
			
			if(!isPlistComplete(xmlText)){
				// The incomplete text is saved for inspection, and nothing is written to the
				// target.
				File errorFile = TempFiles.getInstance().createTempFile("error");
				LoggingFW.log(40000, this, "Unable to replace every variable in plist file. A modified version is saved in " + errorFile);
				CommonUtils.writeString(errorFile, xmlText);
				return false;
			}
			
			if(!targetFile.getParentFile().exists()) {
				targetFile.getParentFile().mkdirs();
			}
			CommonUtils.writeString(targetFile, xmlText);
			
			if (!targetFile.exists()) {
				LoggingFW.log(40000, this, "Expected file " + targetFile + " not found. Ensure you have enough privileges.");
				return false;
			}
				
			// A failed load is only logged. The method still returns true because the plist was
			// written.
			if (loadProfile()) {
				LoggingFW.log(20000, this, "Registered client service successfully as " + (isRunAsRoot() ? "root" : "normal user"));			
			} else {						
				LoggingFW.log(40000, this, "Unable to load newly added service as " + (isRunAsRoot() ? "root" : "normal user"));				
			}

			return true;
			
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to save schedule " + e.getMessage(), e);
			return false;
		}
	}	

	/* 
	 * Checks whether the existing plist file contains every verification phrase.
	 * 
	 * @return false only if a phrase is missing; true also when the file is missing or cannot be read
	 */
	public boolean verifyInstalled() {
		File pListFile = getPlistFile();
		if(!pListFile.exists()){
			errorMessage = "Plist file " + pListFile.getAbsolutePath() + " not found.";
			return true;
		}
		try {
			String data = CommonUtils.readFileToString(pListFile);
			List<String> verificationLines= getVerificationPhrases();

			for(String oneLine : verificationLines){
				if(data.indexOf(oneLine)==-1){
					errorMessage=("Unable to locate the phrase [" + oneLine + "] in existing plist file");
					return false;						
				}
			}

		} catch (IOException e) {
			errorMessage = e.getMessage(); 
			return true;
		}
		return true;
	}
	
	/**
	 * These phrases must match what installService substitutes: the launcher path for the embedded
	 * template, or else the JVM path and the Loader.jar path.
	 */
	protected List<String> getVerificationPhrases(){
		List<String> answer=new ArrayList<String>();
		File file = new File(System.getProperty("java.launcher.path",""),"SyncrifyService");
		if(file.exists()) { 
			answer.add(file.getAbsolutePath());
		} else { 
			answer.add(ClientEnvironment.getInstance().getJvmPath());
			answer.add(getLoaderJarPath());
		}
		return answer;
	}

}
