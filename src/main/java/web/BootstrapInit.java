/*
 * Lazily creates one shared instance that records its creation time; restart() flags a restart in
 * ShutdownHelper's static fields, stores the requester address there, then starts a background
 * thread that stops Tomcat, waits, and exits the JVM.
 */
package web;

import com.velronia.sradef.BootLoader;

import config.AppSettings;

public class BootstrapInit {
	
	private static BootstrapInit instance = null;
	
	private long startTime;
	
	private BootstrapInit() {
		startTime = System.currentTimeMillis();
	}
	
	public static BootstrapInit getInstance() {
		
		if (instance == null) {
			instance = new BootstrapInit();
		}
		return instance;
	}
	
	public void restart(String requesterIp) {
		
		// Milliseconds to wait beyond the fixed 500 ms and 5 s delays; for example, 2000 makes the
		// exit come about 7.5 s plus Tomcat's stop time after restart(), and the default 0 skips
		// the extra pause.
		final int sleepTime = AppSettings.getInstance().getInt("SleepTimeBetweenRestarts", 0);
		
		final Runnable task = new Runnable() {

			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				
				System.out.println("Stopping web server...");
				BootLoader.getInstance().stopTomcat();

				// Complete a 5 second wait after stopping the server. 
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
				
				if (sleepTime > 0) {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
					}
				}
				
				// Ends the JVM with status 0, stopping every other thread too.
				System.exit(0);
			}
		};


		ShutdownHelper.restartPending = ShutdownHelper.restartRequested = true;
		try {
			ShutdownHelper.requesterIp = requesterIp;
		} catch (Exception ignore) {
			// Do nothing
		}
		new Thread(task).start();
	}
	
}
