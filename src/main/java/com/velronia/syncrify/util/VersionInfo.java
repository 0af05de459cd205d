/*
 * Lazily creates one shared instance on the first getInstance call; its version is always 2, set
 * by the private constructor.
 */
package com.velronia.syncrify.util;

public class VersionInfo {

	private int version;
	
	private static VersionInfo instance = null;
	
	private VersionInfo() {
		version = 2;
	}
	
	public static VersionInfo getInstance() {
		if (instance == null) {
			instance = new VersionInfo(); 
		}
		return instance;
	}

	public int getVersion() {
		return this.version;
	}
	
	
}
