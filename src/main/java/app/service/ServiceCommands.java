package app.service;

import java.io.File;

public class ServiceCommands {

	public ServiceCommands() {
	}

	/**
	 * Returns the command array, suitable for being used in the Runtime.exec()
	 * method call
	 * 
	 * @return Returns the command array
	 */
	public String[] getStartCommand() {
		File serviceFile = null;

		// A configured script that exists runs with no arguments. Otherwise the default script
		// gets "start". The method returns null when neither exists.
		if (System.getProperty("service.start.script") != null) {
			serviceFile = new File(System.getProperty("service.start.script"));

			if (serviceFile.exists()) {
				String[] answer = { serviceFile.getAbsolutePath() };
				return answer;
			}
		}

		serviceFile = getDefaultScript();
		if (serviceFile.exists()) {
			String[] answer = { serviceFile.getAbsolutePath(), "start" };
			return answer;
		}
		
		return null;
	}

	/**
	 * Returns the command array, suitable for being used in the Runtime.exec()
	 * method call
	 * 
	 * @return Returns the command array
	 */
	public String[] getStopCommand() {
		// Follows the same order as the start command, with "stop" passed only to the default
		// script.
		if (System.getProperty("service.stop.script") != null) {
			File serviceFile = new File(
					System.getProperty("service.stop.script"));

			if (serviceFile.exists()) {
				String[] answer = { serviceFile.getAbsolutePath() };
				return answer;
			}
		}

		File serviceFile = getDefaultScript();
		if (serviceFile.exists()) {
			String[] answer = { serviceFile.getAbsolutePath(), "stop" };
			return answer;
		}

		return null;
	}

	private File getDefaultScript() {
		// The "service.script.on.linux" property overrides the default path.
		return new File(System.getProperty("service.script.on.linux",
				"/etc/init.d/syncrifyclient"));
	}
}
