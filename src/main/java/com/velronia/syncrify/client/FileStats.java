/*
 * Plain mutable holder for disk usage, quota and selection filter values.
 */
package com.velronia.syncrify.client;

public class FileStats {

	public long 	diskUsed;
	public long 	profileDiskUsage;
	public long 	quota;
	public String   selectionFilter = "";
}
