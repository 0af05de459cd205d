package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * A generic class to read a configuration file and store it into a list
 * 
 * 
 */
public abstract class FileBackedList {
	protected boolean caseSensitive; // Specifies whether case sensitive or case insensitive data 
	protected boolean createDummyIfMissing; // true value means if a requested file is missing, dummy file with hints must be created.
	protected Collection<String> data;
	protected boolean duplicatesAllowed;
	protected long lastRead=0;
	
	
	/**
	 * Constructor
	 * @param duplicatesAllowed: if true, then use a HashSet, if false, then use an ArrayList
	 * @param caseSensitive: true for case sensitive things such as a list of file names.
	 * @param createDummyIfMissing: true if a dummy file with hints must be created when the file is missing.
	 */
	public FileBackedList(boolean duplicatesAllowed, boolean caseSensitive, boolean createDummyIfMissing) {
		this.duplicatesAllowed = duplicatesAllowed;
		this.caseSensitive = caseSensitive;
		this.createDummyIfMissing=createDummyIfMissing;
		// This runs before the subclass constructor body, so overrides of getFile and
		// addDefaultEntries must not rely on fields that body sets.
		readFile(); // Load the data for the first time.
	}	
	

	/**
	 * Override this method to add default entries to the entries that are read from the file. This method
	 * will always be called after the entries from the file have been loaded. If the file was missing, then
	 * it can just work on the empty data set.
	 * 
	 * Notes: This method may or may not be called if the file is up-to-date.
	 * 
	 */
	protected void addDefaultEntries() {
		// Default implementation does not do anything.
	}
	
	/**
	 * Returns whether the given value is present in the loaded data. 
	 */
	public boolean containsValue (String paramToSearch) {
		if (data == null) return false;
			
		if (caseSensitive) {
			return data.contains(paramToSearch);				
		}else {
			// Entries are loaded with lowercasing requested when not case sensitive, so the query
			// is lowercased to match. A null query throws here.
			return data.contains(paramToSearch.toLowerCase());
		}
	}
	
	/**
	 * This method creates a dummy file 
	 */
	protected void createDummyFile(File theFile) {
		try {
			String fileDescription = getFileDescription();
			// LineNumberReader splits on \r\n, \n or \r, so the default "\r\n" description yields
			// two lines.
			LineNumberReader reader = new LineNumberReader(new StringReader(fileDescription));
			String oneLine;
			StringBuffer modifiedDescription = new StringBuffer();
			while ((oneLine=reader.readLine())!=null) {
				// Each description line gets a "# " prefix so it reads as a comment line. The
				// default data follows without a prefix.
				modifiedDescription.append("# ").append(oneLine).append(CommonUtils.lineSeparator);
			}
			
			// Add a separator
			modifiedDescription.append(CommonUtils.lineSeparator);
			
			modifiedDescription.append(getDefaultData()).append(CommonUtils.lineSeparator);
			
			// Write the file out
			CommonUtils.writeString(theFile, modifiedDescription.toString());
			
		}catch (IOException ex) {
			LoggingFW.log(40000, this, "Unable to create dummy file. " + theFile + ". Error: " + ex.getMessage());
		}
	}
	
	/**
	 * This method will be called when the content from the file has been read and the content has been processed.
	 * If any other content has to be transformed into a part of this object, then this is the method to do it in.
	 * 
	 * Warning: This method may never be called if the read operation is not performed due to a timestamp that
	 * indicates a recently replaced file. In other words, this method will be called only when the underlying
	 * file has been considered to have been changed. 
	 * 
	 * Note: See the method addDefaultEntries for more information about it. 
	 */
	protected void dataFetchingComplete(Collection<String> loadedEntries) {
		// Default implementation does not do anything.
	}
	
	/**
	 * This returns a fresh copy, so callers may sort or change it without touching data.
	 */
	public List<String> getData(boolean sorted) {
		List<String> answer = new ArrayList<String>();
		if (data != null) {
			answer.addAll(data);
		}
		if (sorted) {
			Collections.sort(answer);
		}
		return answer;
	}
	
	/**
	 * Override to customize 
	 */
	protected String getDefaultData () {
		return ""; // Always return no default. 
	}
	
	protected abstract File getFile();
	
	/**
	 * Override this method in your subclasses.
	 */
	protected String getFileDescription() {
		return "Configuration file. Lines starting with a # sign are ignored.\r\nEnter one parameter per line.";
	}
		
	
	protected void readFile() {
		Collection<String> tmpData;
		
		File theFile = getFile(); // Fetch the file first

		// If creating the dummy file fails, the failure is only logged. The exists check below
		// handles both outcomes.
		if (!theFile.exists() && createDummyIfMissing == true) {
			createDummyFile(theFile);
		}
		
		if (!theFile.exists()) {
			// We must set the default entries in the data and return.
			if (data == null) {
				data = new ArrayList<String>();
				addDefaultEntries();
				
				lastRead=0;
			}
			return;		
		}

		// true selects a HashSet, which keeps each line once. false keeps the lines in file order,
		// repeats included.
		if (duplicatesAllowed) {
			tmpData = new HashSet<String>();
		}else {
			tmpData = new ArrayList<String>();
		}
		
		// Start the loading
		CommonUtils.loadSet(tmpData, theFile, !caseSensitive);

		// The new collection replaces data only after it is fully loaded, so containsValue never
		// searches a half-filled one.
		data = tmpData;
		// The subclass sees the file entries before addDefaultEntries adds to the same collection.
		dataFetchingComplete(data);
		addDefaultEntries();
		
		// This is taken after loading, so a file modified during the load is read again on the
		// next check.
		lastRead=System.currentTimeMillis();		
	}
	
	/**
	 * Client code should call this method to reload data from the file if it has been modified.
	 * Note that the setting and invocation of this method is done to avoid reading the file multiple times,
	 * for instance for each element inserted into the list. 
	 * 
	 * <br><br>Override this method if needed. 
	 */
	protected boolean readIfNecessary() {
		// Have to read a new file
		File theFile = getFile(); // Fetch the file first
		// A missing file always counts as changed, so each call runs readFile again.
		if (!theFile.exists() || theFile.lastModified() > lastRead) {
			readFile();
			return true;
		}else {
			return false;
		}
	}
}
