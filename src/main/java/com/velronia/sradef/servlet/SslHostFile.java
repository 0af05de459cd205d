package com.velronia.sradef.servlet;

import config.AppConfig;

import java.io.File;

import app.util.FileBackedList;

/**
 * This file contains a list of host names which should be accessed via HTTPS. 
 */

public class SslHostFile extends FileBackedList
{
	/**
	 * Created on first use by getInstance.
	 */
	private static SslHostFile singleton = null;
	private SslHostFile()
	{
		super( false, false, false);
	}
	
	static public SslHostFile getInstance()
	{
		if( singleton == null)
			singleton = new SslHostFile();
		return singleton;
	}
	
	protected File getFile()
	{
		// One host name list, read from "forcedSSLHosts.txt" in the configuration directory.
		return new File( AppConfig.getInstance().getConfigPath(), "forcedSSLHosts.txt");
	}
	
	/**
	 * If the file on the disk has changed, it will be re-read. Else, this method will simply 
	 * return without doing anything.
	 */
	public void refresh()
	{
		super.readIfNecessary();
	}
}
