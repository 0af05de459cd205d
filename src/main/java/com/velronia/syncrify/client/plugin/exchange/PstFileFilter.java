/*
 * Picks out and renames .pst files in one folder for a restore. accept admits a file only when it
 * sits directly in the folder given at construction and its name is in the chosen-name set.
 * renamePsts moves every other .pst file to the .PeeEsT extension before a restore, and moves them
 * back afterwards. Both methods read the same folder and name set.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;

import app.file.FileMover;
import app.util.ExtensionFileFilter;

public class PstFileFilter implements FilenameFilter {

	private File exchangeDir;
	private Set<String> pstNames;

	//=========================================================
	public PstFileFilter( File exchangeDir, Set<String> pstNames ){
		this.exchangeDir = exchangeDir;
		this.pstNames = pstNames;
	}
	//=========================================================
	@Override
	public boolean accept(File parentDir, String fileName) {
		
		// File.equals compares abstract paths, so parentDir must be written the same way as
		// exchangeDir. Name matching uses the set's own equality.
		if(parentDir.equals(exchangeDir) && pstNames.contains(fileName))
		{
			return true;
		}
		return false;
	}

	private String replaceExtension( String originalFileName, String newExtension ){
		
		// Only the last extension is replaced, so "a.b.pst" with ".PeeEsT" becomes "a.b.PeeEsT". A
		// name with no dot comes back unchanged, which makes the rename target the same as its
		// source.
		int dotPos = originalFileName.lastIndexOf('.');
		if( dotPos == -1 ){
			return originalFileName;
		} else {
			return originalFileName.substring(0, dotPos)+newExtension;
		}
	
	}
	//=========================================================
	public int renamePsts( boolean beforeRestore ){
		
		// True parks .pst files as .PeeEsT, and false reverses that.
		String fromExt = beforeRestore ? ".pst" : ".PeeEsT";
		String toExt = beforeRestore ? ".PeeEsT" : ".pst";
		int renamedFileCount = 0;
		
		// List all files with the source extension
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addAcceptedExtension(fromExt);
		File oldPstFiles[] = exchangeDir.listFiles(filter);
		// listFiles gives null when the folder is missing or unreadable, so the count is 0.
		if( oldPstFiles == null ){
			return renamedFileCount;
		}
		
		// Skip those names that might be there in pstNames. Rename the remainder
		for( File onePstFile : oldPstFiles ){
			
			if( pstNames.contains(onePstFile.getName() )){
				continue;
			}
			
			String modifiedFileName = replaceExtension(onePstFile.getName(), toExt);
			File renamedFile = new File(exchangeDir, modifiedFileName );
			// A failed rename is logged and left out of the count, so the result counts successful
			// renames only.
			if( !FileMover.getInstance().renameFile(onePstFile, renamedFile) ){
				LoggingFW.log(40000, this, "Unable to rename "+onePstFile.getName()+" to "+renamedFile.getName() );
			} else {
				renamedFileCount++;
			}
		}
		
		return renamedFileCount;
	}
	
}
