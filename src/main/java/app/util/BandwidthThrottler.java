package app.util;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Provides static methods that can throttle the speed of file transfer.
 */
public class BandwidthThrottler {

	/** 
	 * Throttles the transfer speed, if the actual speed exceeds the allowed speed. Use this
	 * method in a thread-per-connection models.
	 * @param requiredBandwidthInKBPS Allowed bandwidth
	 * @param transferredSoFar Total amount of data transferred so far, in bytes (note that it is not KB)
	 * @param startTime Time when the transfer began
	 */ 
    public static void throttle( int requiredBandwidthInKBPS, long transferredSoFar, long startTime ){

    	try {	

    		long timeElapsedInMilliSeconds = System.currentTimeMillis() - startTime;
    		// Returning at zero elapsed time avoids dividing by zero when the actual rate is
    		// computed.
    		if ( timeElapsedInMilliSeconds == 0 ){
    			return;
    		}
    		
    		// Integer division converts KB/s to bytes per millisecond. For example, 100 gives
    		// 102400 / 1000 = 102.
    		int requiredBandwidthInBPMS = requiredBandwidthInKBPS * 1024 / 1000;

    		// How much was expected to transfer
    		double expectedTimeInMS = (double) transferredSoFar / requiredBandwidthInBPMS;

    		// Phew...used 1024. C'mon, 1000 seemed better. Anyway, let's go with the flow. 
    		double transferredInKBS = transferredSoFar / 1024.0;
    		// For example, 512000 bytes in 2000 ms is 500 KB at 0.5 per ms, which gives 250 KB/s.
    		double actualKBPS = (1000.0 / timeElapsedInMilliSeconds) * transferredInKBS; 

    		// Log the details only if debugging is enabled
    		if ( LoggingFW.isDebugEnabled("BandwidthThrottler")){
    			String message = 
    				new StringBuilder().
    				append( "RequiredBandwidthInKBPS = " ).
    				append( requiredBandwidthInKBPS ).
    				append( ", transferredSoFar = " ).
    				append( transferredSoFar ).
    				append( ", startTime: " ).
    				append( startTime ).
    				append( ", actualKBPS = " ).
    				append( actualKBPS * 1000 ).
    				append( ", timeElapsed = " ).
    				append( timeElapsedInMilliSeconds ).
    				toString();
    			LoggingFW.log(10000, "BandwidthThrottler", message); 
    		}

    		if ( actualKBPS > requiredBandwidthInKBPS ){

    			// The sleep lasts until the elapsed time matches the time the data should have
    			// taken. At 102 bytes/ms, 102400 bytes should take about 1004 ms, so after 500 ms
    			// elapsed it sleeps about 504 ms.
    			long sleepTime = (long) ( expectedTimeInMS - timeElapsedInMilliSeconds );
    			LoggingFW.log(10000, "BandwidthThrottler", "Will sleep for: " + sleepTime + ", actualKBPS = " + actualKBPS * 1000 + ", required: " + requiredBandwidthInKBPS ); 
    			
    			// An interrupt only ends the sleep early. The transfer continues.
    			try { 
    				if ( sleepTime > 0 ){
    					Thread.sleep( sleepTime ); 
    				}
    			} catch ( InterruptedException e ){;}       	
    		}

    	} catch ( Throwable t ){

    		// This exception shouldn't occur. Just in case it does, it is trapped and
    		// logged so that it can be looked into.
    		LoggingFW.log( 40000, "com.velronia.commons.util.BandwidthThrottler", 
    				"Unable to throttle transfer speed due to " + t.getClass().getName() + ". Error: " + t.getMessage());
    	}
    }

}
