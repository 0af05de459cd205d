/*
 * Picks the scheduling handler for the current operating system: Windows and Mac get their own,
 * while Linux and any other system get NullProfileManager.
 */
package com.velronia.syncrify.client;

import app.util.OsDetector;

public class ScheduleManagerFactory {

    public static ProfileCallback createScheduleManager() {

        if ( OsDetector.isWindows() ) {
			return new WindowsScheduleManager();
		} else if ( OsDetector.isMac() ) {
			return new ScheduleProfileHandler();
		} else if ( OsDetector.isLinux() ) {
			return new NullProfileManager();
		}        
        return new NullProfileManager();
    }
}
