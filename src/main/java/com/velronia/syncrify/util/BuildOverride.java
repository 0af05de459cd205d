package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import app.util.CommonUtils;
import web.BuildInfo;

public class BuildOverride {
    
    public static boolean enabled = false;
    public static boolean insideServer = false;
    
    /**
     * The build number is set to the fixed value first so the file below can replace it.
     */
    public static void applyBuildOverride () {
    	
    	// Used when running inside the server, this property gets set to true
    	insideServer = System.getProperty("inside.syncrify.server.process", "false").equals("true");
    	
    	// hardcoded
		BuildInfo.getInstance().setMajorVersion("6"); 
		BuildInfo.getInstance().setMinorVersion("2");
		BuildInfo.getInstance().setBuildNumber (1178); 	
    	
		// optional override of the build number, read once and then deleted
		File vFile = new File("forceVersion.txt");
    	// The path is relative to the working directory. The file is deleted only after a
    	// successful parse, so bad content stays and is reported at every start.
    	if (vFile.exists()) {
			try {
				String buildS = CommonUtils.readFileToString(vFile);
				BuildInfo.getInstance().setBuildNumber(Integer.parseInt(buildS.trim()));
				vFile.delete();
			} catch (Throwable e) {
				LoggingFW.log(20000, "SyncrifyVersion", "Unable to set the build number from forceVersion.txt file. " + e.getMessage());
			}
		}
		
    }
    
}
