package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.LocalizedManager;

import app.file.FileMover;
import app.net.ProgressListener;
import com.velronia.syncrify.client.ClientException;
import app.util.AesEncrypter;
import app.util.TempFiles;

import java.io.File;
import java.io.IOException;

/**
 * Collects a text log of every action; the caller reads it with getLog() after the task.
 */
public class FolderCryptor {
	/**
	 * Used for distinguishing a file from folder
	 */
	private enum FileType {fftUnknown, fftFile, fftFolder};
	
	
	private String 				currentFileName = null;
	private StringBuffer	 	log = new StringBuffer(4096);
	
	/* Percent done is only recorded while the type is fftFile */
	private FileType			fileType = FileType.fftUnknown; 
	private int					percentDone;
	private ProgressListener	viewer;
	
	public FolderCryptor(ProgressListener viewer) {
		this.viewer = viewer;
	}
	
	private void encryptOrDecryptFile(File inputFile, String password, boolean encrypt){
		// Progress is recorded only while fileType is fftFile.
		AesEncrypter worker = new AesEncrypter(new ProgressListener(){
			public void updateCurrentlyProcessing(int jobNumber, String message) {} // not used
			public void updatePercentDone(int jobNumber, int pc) {
				if (fileType == FileType.fftFile) {
					percentDone = pc;
				}
			} 
		});
		try {
			// Only checked when encrypting: a positive original length means the file counts as
			// already encrypted, and it is left untouched.
			if (encrypt && (worker.readOriginalLength(inputFile, password.hashCode())) > 0) {
				// This file has already been encrypted
				log.append(LocalizedManager.getInstance().getPatternMessage("LOG_ALREADY_ENCRYPTED", inputFile.getAbsolutePath()));
				return;
			}
			// We create a temp file to save the output
			File outputFile = TempFiles.getInstance().createTempFile("enc", false);
			worker.transformFile(inputFile, outputFile, password, encrypt);
			
			// Backup Original File Info
			long lmdOriginal = inputFile.lastModified();
			// A failed delete is logged, but the rename is still attempted.
			if (!inputFile.delete()) {
				LoggingFW.log(40000, this, new StringBuilder("Unable to delete ").append(inputFile.getAbsolutePath()).toString());
				log.append(LocalizedManager.getInstance().getPatternMessage("ERROR_CANNOT_DELETE_B4_RESTORE", inputFile.getAbsolutePath(), inputFile.getName()));
			}
			if (!FileMover.getInstance().renameFile(outputFile, inputFile)) {
				LoggingFW.log(40000, this, new StringBuilder("Unable to rename ").append(outputFile.getAbsolutePath()).append(" to ").append(inputFile.getAbsolutePath()).toString());
				String message = LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_RENAME", inputFile.getAbsoluteFile());
				log.append(message).append("\r\n");
				// If the rename failed and the original is gone, the original content is rebuilt
				// by reversing the transform from the temp file.
				if (!inputFile.exists()) {
					// Rebuild the original content from the transformed copy
					worker.transformFile(outputFile, inputFile, password, !encrypt);
				}
			}
			// Applied even after a failed rename.
			inputFile.setLastModified(lmdOriginal); // We backedup Last Modification info and now restoring it back to the restored file
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder("IOException: ").append(e.getMessage()).toString());
			log.append(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_RESTORE", inputFile.getAbsolutePath(), e.getMessage())).append("\r\n");
		} catch (ClientException e) {
			LoggingFW.log(40000, this, new StringBuilder("VelroniaException: ").append(e.getMessage()).toString());
			log.append(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_RESTORE", inputFile.getAbsolutePath(), e.getMessage())).append("\r\n");
		}
	}
	
	
	/**
	 * Returns details of all actions performed on the current task. It is the responsibility of the caller to check on 
	 * this log at the end of the task.
	 */
	public String getLog() {return log.toString();}

	/**
	 * Encrypts or Decrypts a File depending on fdm
	 * @param selectedFile
	 * @param fdm 0 to encrypt, 1 to decrypt
	 * @param password
	 */
	public void processSelected(File selectedFile, int fdm, String password) {
		if (fileType == FileType.fftUnknown) {
			fileType = FileType.fftFolder;
		}
		viewer.updateCurrentlyProcessing(0, LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING", selectedFile.getName()));
		currentFileName = selectedFile.getName();
		// Any fdm other than 0 or 1 only updates the status and processes nothing.
		if (fdm == 0) { 
			encryptOrDecryptFile(selectedFile, password, true);
		} else if (fdm == 1) {
			encryptOrDecryptFile(selectedFile, password, false);
		}
	}

	/**
	 * Processes all files below this folder. If includeSubFolders is true, it will recursively traverse down every folder below this
	 * folder looking for files.
	 * @param selectedFileFolder
	 * @param fdm 0 to encrypt, 1 to decrypt
	 * @param password
	 * @param includeSubFolders
	 */
	public void processFolder(File selectedFileFolder, int fdm, String password, boolean includeSubFolders) {
		if (fileType == FileType.fftUnknown) {
			fileType = FileType.fftFolder;
		}
		File[] children = selectedFileFolder.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read; such a folder
		// is skipped without a log entry.
		if (children == null) {
			return; // The folder could not be listed
		}
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()){
				if (includeSubFolders) {
					// Recursion depth equals the folder nesting depth.
					processFolder(children[i], fdm, password, includeSubFolders);
				}
			} else {
				processSelected(children[i], fdm, password);
			}
		}
	}
}
