package com.velronia.syncrify.client.service;

import com.velronia.syncrify.client.ClientEnvironment;

/**
 * Entry points of the client background service.
 */
public interface ServiceLauncher {
	String CLIENT_JAR_NAME		= ClientEnvironment.clientJarName;
	String CLIENT_JAR_TEMPLATE	= ClientEnvironment.clientJarTemplate;
	String LOADER_JAR_NAME		= ClientEnvironment.loaderJarName;
	String SERVICE_DESC			= ClientEnvironment.serviceDescription;
	String SERVICE_EXE			= ClientEnvironment.serviceExecutable;
	String SERVICE_NAME			= ClientEnvironment.serviceName;

	String hello();
	void runInteractively(String[] args);
	void startService();
	void stopService();
}
