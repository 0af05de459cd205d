/*
 * Registers each file as its replication starts and unregisters it when the copy ends, keyed by a
 * sequential id, and logs both steps.
 */
package app.dr;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Hashtable;

/**
 * Keeps track of files that are currently being replicated.
 *
 */
public class DRMonitor {

	private static DRMonitor instance = null;
	
	private Hashtable<Long, DRFileHolder> holders = new Hashtable<Long, DRFileHolder>();
	private long nextId = 0;
	
	private DRMonitor()
	{
		
	}
	
	public static DRMonitor getInstance()
	{
		if(instance == null)
		{
			instance = new DRMonitor();
		}
		
		return instance;
	}
	
	/**
	 * Ids start at 1 because nextId is pre-incremented; a null file gets an unregistered holder
	 * with id -1, so callers still receive a non-null holder.
	 */
	public synchronized DRFileHolder addFile(File theFile)
	{
		if ( theFile == null )
		{
			LoggingFW.log(40000, this, "Wanted to add a file for DRMonitor, but file is null.");
			return new DRFileHolder(-1);
		}
		
		LoggingFW.log(10000, "DRMonitor", "ADDING   - " + theFile.getAbsolutePath());		
		DRFileHolder oneHolder = new DRFileHolder(++nextId);
		oneHolder.setFile(theFile);
		holders.put(Long.valueOf(nextId), oneHolder);
		return oneHolder;
	}

	public boolean removeFile(DRFileHolder holder)
	{
		if(holder== null)
			return false;
		
		// Removal by id runs before the null-file check, so a holder without a file is still
		// dropped from the map, and that case returns true whether or not it was present.
		boolean answer = holders.remove(Long.valueOf(holder.getId())) != null;
		
		if ( holder.getFile() == null )
		{
			LoggingFW.log(10000, this, "ERROR NL - File is null");
			return true;
		}

		if(answer)
			LoggingFW.log(10000, "DRMonitor", "REMOVING - " + holder.getFile().getAbsolutePath());
		else
			LoggingFW.log(10000, "DRMonitor", "ERROR RM - " + holder.getFile().getAbsolutePath());

		
		return answer;
	}
}
