/*
 * Supplies the service installer base class with this client's jar, log, pid, display and class
 * settings. prepareInstall places the client jar in reqLibs under the configuration folder by
 * copying a template when it is not already there. getClasspath and encodeParam look up their
 * files relative to the working directory.
 */
package com.velronia.syncrify.client.service;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import app.util.AbstractServiceInstaller;
import app.util.CommonUtils;

/**
 * Supplies the service installer with the parameters of the client service.
 */
public class ServiceWrapperConfig extends AbstractServiceInstaller {

	@Override
	protected void prepareInstall(){
		// The path is built by string concatenation, so getConfigFolderPath must end with a
		// separator; an existing jar is left untouched.
		File file = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "reqLibs", ServiceLauncher.CLIENT_JAR_NAME);
		if (file.exists()) {
			return;
		}else{
			File template = new File(ServiceLauncher.CLIENT_JAR_TEMPLATE);
			// When the template is also missing, nothing is copied and nothing is reported; a
			// failed copy is only logged.
			if (template.exists()){
				try {
					CommonUtils.copyFile(template, file);
				} catch (IOException e) {
					LoggingFW.log(40000, this,"Unable to copy template file to reqLibs folder. " + e.getMessage());
				}
			}
		}
	}

	/**
	 * @see app.util.AbstractServiceInstaller#getClasspath()
	 */
	@Override
	protected String getClasspath() throws ClientException{
		// Resolved against the working directory; a missing loader jar stops installation with a
		// ClientException carrying 3.
		File file = new File(ServiceLauncher.LOADER_JAR_NAME);
		if (file.exists()){
			return file.getAbsolutePath();
		}else{
			throw new ClientException(ServiceLauncher.LOADER_JAR_NAME + " file not found.", 3);
		}
	}

	/**
	 * @see app.util.AbstractServiceInstaller#getLogPath()
	 */
	@Override
	protected String getLogPath(){
		// Relies on the same trailing separator on the configuration folder path as
		// prepareInstall.
		File file = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "logs");
		return file.getAbsolutePath();
	}

	/**
	 * @see app.util.AbstractServiceInstaller#pidFileName()
	 */
	@Override
	protected String pidFileName(){
		return "BKServ.pid";
	}

	@Override
	protected String getDisplayName() {
		return ServiceLauncher.SERVICE_DESC;
	}

	@Override
	protected String getExecutable() {
		return ServiceLauncher.SERVICE_EXE;
	}

	@Override
	protected String getServiceName() {
		return ServiceLauncher.SERVICE_NAME;
	}

	@Override
	protected String getStartClass() {
		// The same Loader class serves as both start and stop class.
		return "com.velronia.syncrify.client.service.Loader";
	}

	@Override
	protected String getStopClass() {
		return "com.velronia.syncrify.client.service.Loader";
	}

	/**
	 * 	This method attempts to read service.properties file in current folder
	 * 
	 * 	@return encoded parameters, or an empty string if the file does not exist
	 */
	@Override
	protected String encodeParam(String paramSeparator){
		// Properties from service.properties in the working directory become extra options through
		// the inherited getAdditionalOptions. If reading fails, the error is logged and whatever
		// was loaded, possibly nothing, is still passed on.
		Properties configParams = new Properties();
		File file = new File("service.properties");
		if (!file.exists()) return "";

		System.out.println("service.properties found");
		try{
			FileReader fReader =new FileReader(file);
			configParams.load(fReader);
			fReader.close();
		}catch (IOException ie) {
			LoggingFW.log(40000, this, ie.getMessage());
		}

		return getAdditionalOptions(paramSeparator, configParams);
	}	
}
