package com.velronia.syncrify.client;

public class FileStats {

	public long 	bytesTransferred;
	public long 	filesTransferred;
	public long 	filesSkipped;
	public String   lastFileName = "";
}
