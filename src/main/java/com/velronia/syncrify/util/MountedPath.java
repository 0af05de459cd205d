package com.velronia.syncrify.util;

/**
 * Example... /mnt/$c/data/mod_perl,  
 * Mount Point will be "/mnt/"
 * TopFolder will be "c"
 * Remaining part will be "data/mod_perl" 
 */
public class MountedPath {
	String mountPoint;
	String topFolder;
	String remainingPath;
	
	public MountedPath(String mountingPoint, String topLevelFolder,  String remainingPath) {
		this.mountPoint = mountingPoint;
		this.topFolder = topLevelFolder;
		this.remainingPath = remainingPath; 		
	}
	
	/**
	 * Returns a path such as /home$root/data/sites 
	 */
	public String toPathString() {
		// Parts are joined as given, so "/mnt/", "c" and "data/mod_perl" give
		// "/mnt/$c/data/mod_perl". A null part shows as "null".
		return mountPoint + "$" + topFolder + "/" + remainingPath; // e.g /home$root/data/sites
	}
} // End of Class MountedPath
