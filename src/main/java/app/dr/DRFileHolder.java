/*
 * Tracks one file being replicated to a backup server: an id, a start time taken at construction,
 * the file and a running byte count. It renders them as a progress line whose percentage is based
 * on the file's current length.
 */
package app.dr;

import java.io.File;

import app.util.CommonUtils;

/**
 * Represents a file on the disk that is being replicated to a backup server.
 *
 */
public class DRFileHolder {
	
	private long startedOn;
	private long id;
	private File file;
	private long transferredBytes;
	
	public DRFileHolder(long id)
	{
		this.id = id;
		startedOn = System.currentTimeMillis();
	}

	/**
	 * Equality rests on the id alone, so holders for different files with the same id compare
	 * equal.
	 */
	public boolean equals(Object o)
	{
		if(o instanceof DRFileHolder)
		{
			if(id==((DRFileHolder)o).id)
				return true;
			else
				return false;
		}
		else
			return false;
	}
			
	public long getId()
	{
		return id;
	}
	
	public File getFile()
	{
		return file;
	}
	
	public void setFile(File theFile)
	{
		file = theFile;
	}
	
	public void setTransferredBytes( long transferredSoFar)
	{
		transferredBytes = transferredSoFar;
	}
	
	public String toString()
	{
		// Stays -1 when the file is null, absent or empty, which avoids dividing by zero; 512 of
		// 2048 bytes gives 25.0.
		double percent = -1;
		if ( file !=  null && file.exists() && file.length() > 0)
		{
			percent = ( transferredBytes*100.0 / file.length());
		}
		
		return (file != null ? file.getAbsolutePath() : null) + " "
			+ "StartedOn: " + CommonUtils.formatDateAndTime(startedOn) + ", "
			+ "Transferred: " + CommonUtils.formatNumber(transferredBytes) + " - " 
			+ CommonUtils.formatPercent(percent);
	}
}
