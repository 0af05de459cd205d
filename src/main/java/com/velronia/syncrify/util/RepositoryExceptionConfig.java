package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import config.AppConfig;

/**
 * This class loads an optional file called RepositoryExceptions.txt from the config folder and stores it in an
 * instance of Properties.
 */
public class RepositoryExceptionConfig {

	private static RepositoryExceptionConfig instance = null;

	/**
	 * @return single instance of this class
	 */
	public static RepositoryExceptionConfig getInstance(){
		// Created on first call, so the file is read once and later edits to it are not picked up.
		if (instance == null){
			instance = new RepositoryExceptionConfig();
		}
		return instance;
	}
	
	private Properties exceptions = null;

	/**
	 * Constructor attempting to load the file
	 */
	private RepositoryExceptionConfig(){
		loadExceptions();
	}

	/**
	 * @return file that contains the exceptions
	 */
	public File getExceptionFile(){
		// The name is appended without a separator, so the config path must already end with one.
		return new File(AppConfig.getInstance().getConfigPath() + "RepositoryExceptions.txt");
	}

	private void loadExceptions() {
		exceptions = new Properties();
		File exceptionFile = getExceptionFile();
		// A missing file leaves an empty Properties, never null.
		if (!exceptionFile.exists()) return; // no file to read from
		try {
			FileReader fReader = new FileReader(exceptionFile);
			exceptions.load(fReader);
			LoggingFW.log(20000, "DefaultSyncManager", "Exceptions loaded: " + exceptions.toString());
		}catch (Exception e){
			// A read failure is logged and not rethrown, and construction still completes.
			LoggingFW.log(40000, "DefaultSyncManager", "Unable to read " + exceptionFile.getAbsolutePath());
		}
	}	
	
	
}
