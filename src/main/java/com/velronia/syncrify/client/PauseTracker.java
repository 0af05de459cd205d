package com.velronia.syncrify.client;

import java.util.Vector;

/**
 * Lets threads wait until another thread resumes them or the pause time runs out. Each pause is
 * logged with the thread's name.
 */
public class PauseTracker {
	private Vector<String> pauseLog = new Vector<String>();
	private long startTime;
	private int maxWaitCount;
	private boolean resumed;	// Runtime
	private boolean timedOut;	// Runtime
	
	public PauseTracker() {
		super();
		startTime = System.currentTimeMillis();
		// Number of half-second checks within the allowed pause time
		maxWaitCount = Integer.parseInt(System.getProperty("max.paused.time.in.hours", "2")) * 60 * 60 * 2;
	}
	
	/**
	 * Returns a string representation of the log of pause events. Each entry names the Thread
	 * that paused its execution and what it was waiting for
	 */
	public String getLog() {
		StringBuffer buffer = new StringBuffer();
		for(String oneDesc : pauseLog) {
			buffer.append(oneDesc).append("\r\n");
		}
		return buffer.toString();
	}
	
	/**
	 * Called by a Thread that needs to wait for resume. It pauses the execution for a maximum duration.
	 * Duration controlled by the max.paused.time.in.hours system property
	 * @param desc	Description for the caller. Says what it was waiting for.
	 */
	public void pause(String desc) {
		desc = Thread.currentThread().getName() +" - "+ desc;
		pauseLog.add(desc);
		int i=0;
		
		for(i=1; i <= maxWaitCount; i++){
			// resumed is never set back to false, so after one resume every later pause returns at
			// once.
			if(resumed){
				return;
			}else{
				try {
					Thread.sleep(500);
				}catch(InterruptedException e){
					/*	Ignore	*/
				}
			}
		}
		
		// When the loop runs out, i ends at maxWaitCount + 1, so this holds. A resume returns
		// before reaching it.
		if(i >= maxWaitCount) {
			timedOut = true;
		}
	}
	
	/**
	 * Called by a Thread holding on to pause impose by another. This resume the execution.
	 */
	public void resume() {
		resumed = true;
	}
}
