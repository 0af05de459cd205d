/*
 * Schedules profiles on Windows by delegating to the WindowsTaskScheduler singleton, which this
 * class always looks up again rather than holding. Each profile maps to a task named "Syncrify_"
 * plus the profile name; existence checks and deletion use that name with ".job" appended, while
 * adding, editing and information lookups use it bare. For task details, getTaskInfo is called
 * first and the logon, status and run times are then read from the same singleton. Failures are
 * logged and reported through return values, not thrown.
 */
package com.velronia.syncrify.client;

import app.util.CommonUtils;
import app.util.DelimitedTokens;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.GregorianCalendar;

public class WindowsScheduleManager implements ProfileCallback {

	/**
	 * Registers a task that starts the resolved client program in the user.dir folder, passing the
	 * profile file name (profile name plus the profile extension) in quotes so a name with spaces
	 * stays one argument; on failure the scheduler's last error is logged.
	 */
	@Override
    public boolean canSchedule( String smiProfileName ) {
		
		String applicationPath 		= System.getProperty( "user.dir" );
		String applicationArgument 	= "\"" + smiProfileName + ClientProfile2.profileExtension + "\"";
		String fullPath 			= resolveAppPath( applicationPath );
		boolean answer				= WindowsTaskScheduler.getInstance().addTask( getTaskName( smiProfileName ), fullPath, applicationArgument, applicationPath );
		
		if ( !answer ) {
			LoggingFW.log( 40000, this, WindowsTaskScheduler.getInstance().getLastError() );
		}
        return answer;
    }

    @Override
    public void deleteTask( String smiProfileName ) {
    	
    	// Deletion uses the ".job" form of the name; a failure is only logged.
    	boolean result = WindowsTaskScheduler.getInstance().deleteTask( getJobName( smiProfileName ));
    	if ( false == result ) {
    		LoggingFW.log( 40000, this, "Unable to delete task " + smiProfileName + ". " + WindowsTaskScheduler.getInstance().getLastError() );
    	}        
    }
    
	/**
	 * A positive time is formatted, -1 becomes "Never", and anything else, the -2 parse failure or
	 * 0, becomes "Error".
	 */
	private String formatNextRun( String nextRunAt ) {
		
		long l = parseTaskTime( nextRunAt );
		if ( l > 0 ) {
			return CommonUtils.formatDateAndTime( l );
		} else if ( l == -1 ) {
			return "Never";
		} else {
			return "Error";
		}
	}
	
	/**
	 * Expects at least five "-"-separated numeric fields: year, month, day, hour, minute. Fewer
	 * fields give -2; a year of "0" gives -1.
	 */
	private long parseTaskTime( String taskTime ) {
		
		DelimitedTokens dt = new DelimitedTokens( taskTime, "-" );
		if ( dt.countTokens() < 5 ) {
			LoggingFW.log( 40000, this, "Unable to parse date returned for Schedule Task. " + taskTime);
			return -2;
		}
		if ( dt.getToken( 0 ).equals( "0")) {
			return -1; // Never
		} 
		
		// The calendar starts at the current time and only the five fields are set, so seconds and
		// milliseconds keep their current values; the month is 1-based in the input and shifted to
		// the calendar's 0-based month. A non-numeric field throws NumberFormatException out of
		// this method.
		GregorianCalendar cal = new GregorianCalendar();
		cal.set( Integer.parseInt( dt.getToken( 0 )), Integer.parseInt( dt.getToken( 1 ))-1, Integer.parseInt( dt.getToken( 2 )), Integer.parseInt(  dt.getToken( 3 )), Integer.parseInt( dt.getToken( 4 )));
		return cal.getTimeInMillis();
	}

    /**
     * Resolves the application path (including the application name).
     * It checks for the presence of SyncrifyClient.exe and BackupClient.exe
     * in that order. If neither is found, it points to the file named by the
     * backup.client.exename property, SyncrifyClient.cmd by default.
     *  
     * @param applicationPath Path to the working directory
     */
    private String resolveAppPath( String applicationPath ) {
    	
    	String appPath;
    	File clientExe  = new File( applicationPath, "SyncrifyClient.exe" );
    	if ( clientExe.exists() ) {
    		appPath = clientExe.getAbsolutePath();    		
    	} else {
        	clientExe  = new File( applicationPath, "BackupClient.exe" );
        	if ( clientExe.exists() ) {
        		appPath = clientExe.getAbsolutePath();    		
        	} else {
        		// This fallback is built by string concatenation and is not checked for existence.
        		appPath = applicationPath + CommonUtils.fileSeparator + System.getProperty( "backup.client.exename", "SyncrifyClient.cmd" );
        	}
        }	
        return appPath;
	}

	@Override
    public String getDescription( String taskID ) {
	    
        // Returns the NOT_SCHEDULED text when no ".job" task exists for the profile.
        if ( !hasSchedule( taskID )) {
        	return NOT_SCHEDULED;
        }
         
        if ( WindowsTaskScheduler.getInstance().getTaskInfo( getTaskName( taskID ))) {
        	StringBuffer answer = new StringBuffer();
        	String NL = "\r\n";
        	
        	// Each label is padded to 10 characters so the colons line up; the last-run time also
        	// goes through formatNextRun.
        	answer.append( CommonUtils.padRight( LocalizedManager.getInstance().getMessage( "LBL_LOGIN" ), 10, ' ' ) + ": " + WindowsTaskScheduler.getInstance().getLogonAs() + NL );
        	answer.append( CommonUtils.padRight( LocalizedManager.getInstance().getMessage( "LBL_STATUS" ), 10, ' ' ) + ": " + WindowsTaskScheduler.getInstance().getStatus() + NL );
        	answer.append( CommonUtils.padRight( LocalizedManager.getInstance().getMessage( "LBL_LAST_RAN" ), 10, ' ' ) + ": " + formatNextRun( WindowsTaskScheduler.getInstance().getLastRanAt() ) + NL );
        	answer.append( CommonUtils.padRight( LocalizedManager.getInstance().getMessage( "LBL_NEXT_RUN" ), 10, ' ' ) + ": " + formatNextRun( WindowsTaskScheduler.getInstance().getNextRunAt() ) + NL );
        	        	
        	return answer.toString();

        } else {
			LoggingFW.log( 40000, this, "Unable to fetch task information for the given profile: " + taskID );
        }
        // Returns an empty string when the task information cannot be fetched.
        return "";
    }
	
    /**
     * The ".job" form is the one passed to existence checks and deletion.
     */
    private String getJobName( String smiProfileName ) {
    	return getTaskName( smiProfileName ) + ".job";
    }
    
    @Override
    public long getNextRunTime( String smiProfileName ) {

        if ( WindowsTaskScheduler.getInstance().getTaskInfo( getTaskName( smiProfileName ))) {        	
        	// Returns -1 for a task that never runs and -2 for an unparsable time; -1 is also
        	// returned below when the lookup fails, so a caller cannot tell those two apart.
        	return parseTaskTime( WindowsTaskScheduler.getInstance().getNextRunAt() );
        } else {
			LoggingFW.log( 40000, this, "Unable to fetch task information for the given profile: " + smiProfileName );        	
        }
        return -1;
    }
    
	private String getTaskName( String smiProfileName ) {
		return "Syncrify_" + smiProfileName;
	}

    @Override
    public boolean isSupported() {
        // Always true for this Windows handler.
        return true;
    }

    @Override
    public void addSchedule(String taskID) {
		
    	// A non-null reply from editTask is treated as a message and logged.
    	String response = WindowsTaskScheduler.getInstance().editTask( getTaskName( taskID ));    	
    	if ( response != null ) {
    		LoggingFW.log(40000, this, response );
    	}
	}

    @Override
	public boolean hasSchedule(String taskID ) {
		
		// Returns false when the native scheduler library is not usable.
		if ( false == WindowsTaskScheduler.getInstance().isValid() ) {
    		LoggingFW.log( 40000, this, "Unable to load native library for Task Scheduler" );
			return false;
		} 
		
		boolean answer = false;
		
		try {
			answer = WindowsTaskScheduler.getInstance().taskExists( getJobName( taskID ) );
		}
		 catch (UnsatisfiedLinkError e ) {
			LoggingFW.log( 40000, this, "Unable to locate taskExists method in SyncW32.dll - " + e.getMessage() ); 
		}
		 
		return answer;	
	}
}
