/*
 * Builds and reads the client's folder-list message. On the sending side, writeBody first writes
 * the option flags, credentials, profile, server path and selection filter. It then walks the
 * starting folder depth-first and streams one FileInfo per regular file, with its path relative to
 * that folder, and ends with a terminator entry. On the receiving side readBody reads only those
 * header fields, so the file entries that follow it on the stream are consumed elsewhere. A folder
 * that cannot be listed does not stop the walk; it is recorded as a ReportEntry in results, which
 * callers read through getResults.
 */
package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.ReportEntry;

import com.velronia.syncrify.client.ClientException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.util.CommonUtils;
import app.util.ExtensionFileFilter;
import app.util.SelectionFilterParser;

/**
 * Message sent by the client with the list of files found under its starting folder.
 */
public class InitialFolderRequest extends ProtocolMessage{
	
	/**
	 * Bit set built up by addOptionFlags and sent as a single int.
	 */
	private int optionFlags;
	private String userId, password, profileName, serverPath;
	private File startingFolder;
	private String selectionFilter;
	private List<String> excludedFiles;
	private List<ReportEntry> results;
	/**
	 * Running count of file entries written by collectFiles; it drives the progress report every
	 * 500 files.
	 */
	private long fileCount;
	
	public InitialFolderRequest(int jobNumber, long syncToken) {
		super(jobNumber, 0L);
		excludedFiles = new ArrayList<String>();
		results = new ArrayList<ReportEntry>();
		fileCount = 0;
	}
	
	public void addOptionFlags(int option) {
		// OR keeps the flags set earlier, so adding the same flag twice changes nothing.
		optionFlags |= option;
	}

	/**
	 * Adds a list of excluded file paths to an exclusion list. Any file whose absolute path is in this list will be ignored while backing
	 * up this folder.
	 * @param excludedFileList collection of absolute file paths
	 */
	public void addExcludedFiles(Collection<String> excludedFileList) {
		if ( excludedFileList != null){
			excludedFiles.addAll(excludedFileList);
		}
	}
	
	public void setServerPath(File candidateFile, String serverPath) {
		// A null or empty server path falls back to the label that getFolderLabel derives from
		// candidateFile.
		if ( serverPath == null || serverPath.length() == 0){
			this.serverPath = getFolderLabel(null, candidateFile);
		}else{
			this.serverPath = serverPath;
		}
	}
	
	public List<ReportEntry> getResults() {
		return results;
	}

	@Override
	protected String getPayload() {
		return "";
	}
	
	@Override
	public int getProtocolNumber() {
		return 9;
	}
	
	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {
		// The field order here must match writeBody exactly. Each string is read with a cap of
		// 1024 * 1024.
		optionFlags = readInt(input);
		userId = readString(input, 1024 * 1024);
		password = readString(input, 1024 * 1024);
		profileName = readString(input, 1024 * 1024);
		serverPath = readString(input, 1024 * 1024);
		selectionFilter = readString(input, 1024 * 1024);
	}
	
	@Override
	protected void processData(String data) {
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setSelectionFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter;
	}
	
	public void setStartingFolder(File startingFolderOnClient) {
		this.startingFolder = startingFolderOnClient;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		writeInt(output, optionFlags);
		writeString(output, userId);
		writeString(output, password);
		writeString(output, profileName);
		writeString(output, serverPath);
		writeString(output, selectionFilter);

		int startingFolderLength;
		// the path of a root folder already ends with a separator
		if ( CommonUtils.isRootDir(startingFolder) ) {
			// Dropping the root's trailing separator lets the substring(length + 1) in
			// collectFiles still start right after it. For "/" the length becomes 0, and "/x.txt"
			// yields "x.txt". For a non-root folder "/home/u/docs" (length 12), the file
			// "/home/u/docs/a/b.txt" yields "a/b.txt".
			startingFolderLength = startingFolder.getAbsolutePath().length() - 1;
		}else {
			startingFolderLength = startingFolder.getAbsolutePath().length();
		}
		
		ExtensionFileFilter filter = null;
		// If the filter string is null or empty, filter stays null and collectFiles lists every
		// child.
		if ( selectionFilter != null && selectionFilter.length() > 0) { 
			filter = new SelectionFilterParser().parse(selectionFilter, 3);
		}
		
		collectFiles(startingFolderLength, output, startingFolder, filter);
		if (viewer != null){
			viewer.report(0, "File list is ready to be sent to the server.", 0);
		}

		// An entry with an empty file name marks the end of the file list.
		FileInfo lastHolder = new FileInfo();
		lastHolder.setFileName("");
		lastHolder.setFileSize(-1L);
		lastHolder.setLastModified(0L);
		// The marker is written after all real entries and with the same jobNumber, so the
		// receiver can stop reading at it.
		lastHolder.writeTo(output, jobNumber);
	}
	
	/**
	 * Recursive walk. startingFolderNameLength stays the length of the top folder at every depth,
	 * so names stay relative to the top folder rather than to the current subfolder.
	 */
	private void collectFiles(int startingFolderNameLength, OutputStream output, File startingFolder, ExtensionFileFilter filter) {

		FileInfo lastHolder;
		
		LoggingFW.log(10000, "InitialFolderRequestFromClient", "Handling "+ startingFolder.getAbsolutePath() );
		
		File[] children;
		// The same filter is applied at every level of the walk.
		if ( filter == null ) {
			children = startingFolder.listFiles();
		}else {
			children = startingFolder.listFiles(filter);
		}
		
		// listFiles returns null when the path is not a directory or an I/O error occurs. The
		// folder is then skipped, and a report entry whose file name holds the message is added to
		// results.
		if ( children == null ){
			String errorMessage = "Unable to get sub folders for " + startingFolder.getAbsolutePath() + ". This path will be ignored.";
			LoggingFW.log(20000, this, errorMessage );

			ReportEntry errorLogHolder = new ReportEntry();
			errorLogHolder.setFileName(errorMessage);
			errorLogHolder.setBackupType(6);
			errorLogHolder.setTransferSizes(0L, 0L);
			results.add(errorLogHolder);
			return;
		}

		for (int i=0; i<children.length; i++){
			// The match is by equals on the absolute path. An excluded folder drops its whole
			// subtree, because the recursion never enters it.
			if ( excludedFiles.contains(children[i].getAbsolutePath())){
				LoggingFW.log(10000, "InitialFolderRequestFromClient", "Excluding " + children[i].getAbsolutePath());
				continue;
			}
			
				if(children[i].isDirectory()){
					collectFiles(startingFolderNameLength, output, children[i], filter);
				}else{
					// Send the path relative to the starting folder.
					String absPath = children[i].getAbsolutePath();
					lastHolder = new FileInfo();
					lastHolder.setFileName( absPath.substring(startingFolderNameLength+1) );
					
					lastHolder.setFileSize(children[i].length());
					long lmd =  children[i].lastModified();
					// A negative timestamp is replaced with the current time and written back to
					// the file, so later scans see the same value that is sent here.
					if ( lmd < 0){
						lmd = System.currentTimeMillis();
						children[i].setLastModified(lmd);
						LoggingFW.log(30000, this, "File: " + children[i].getAbsolutePath() + " had an invalid last modified date." );
					}
					lastHolder.setLastModified(lmd);
					lastHolder.writeTo(output, jobNumber);
					fileCount++;
					// On every 500th file, and only when a viewer is set, the output is flushed so
					// the receiver gets entries in batches, and progress is reported. A failed
					// flush is only logged, and the walk continues.
					if ((fileCount % 500) == 0 && viewer != null) {
						try {
							output.flush();
						} catch (IOException e) {
							LoggingFW.log(40000, this, "Wanted to flush file list. Error: " + e.getMessage());
						}
						String msg = LocalizedManager.getInstance().getPatternMessage("STS_GATHERING_FILE_LIST_FOUND", fileCount);
						viewer.report(0, msg, 0);
					}
				}
		}
	}
}
