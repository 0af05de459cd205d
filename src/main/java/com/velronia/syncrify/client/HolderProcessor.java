package com.velronia.syncrify.client;

/**
 * Maps paths between the virtual (snapshot or version) path and the actual path on disk.
 * ClientThreadManager implements it; SingleFolderInitialRequest uses it to list a folder.
 */
public interface HolderProcessor {

	/**
	 * @return the actual path on disk for the given absolute virtual path
	 */
	String toActualPath(String absoluteVirtualPath);

	/**
	 * @return the virtual path for the given actual path on disk
	 */
	String toVirtualPath(String actualPathOnDisk);
}
