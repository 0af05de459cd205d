package com.velronia.syncrify.client;

import app.util.CommonUtils;
import app.util.DelimitedTokens;
import app.util.OsDetector;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.syncribox.SyncriBoxMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;

/**
 * Serves one status-socket connection through a text command loop. Every reply is written as raw
 * bytes and flushed.
 */
public class StatusClientHandler extends app.status.StatusClientHandler {
	
	private SyncrifyStatusServer.ServerType serviceType;
	
	public StatusClientHandler(Socket clientSocket, SyncrifyStatusServer.ServerType ssType) {
		super(clientSocket);
		this.serviceType = ssType;
	}
	
	private void abortJob(OutputStream out) {
		String message;
		// This only sets a flag. The running backup stops whenever it next checks the flag, which
		// is why the reply asks the user to wait.
		if (ClientStatusManager.getInstance().isBackupInProgress()) {
			ClientStatusManager.getInstance().setBackupAborted(true);
			message = "Abort request sent. Please wait...";
		} else
			message = "No active backup in progress. Cannot abort.";
		
		try {
			out.write(message.getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to print status data to status client. " + e.getMessage());
		}
	}
	
	@Override
	protected void printStatus(OutputStream out) {
		StringBuffer data = new StringBuffer(512);
		String NL = "\r\n";
		
		data.append(NL);
		data.append("---------------------------------------").append(NL);
		data.append("            Current Time: ").append(CommonUtils.formatDateAndTime(System.currentTimeMillis())).append(NL);
		data.append("    Client running since: ").append(CommonUtils.formatDateAndTime(ClientStatusManager.getInstance().getStartTime())).append(NL);
		data.append("       Total free memory: ").append(CommonUtils.freeMemoryText()).append(NL);
		data.append("  Total allocated memory: ").append(CommonUtils.totalMemoryText()).append(NL);
		data.append("        Total max memory: ").append(CommonUtils.maxMemoryText()).append(NL);
		data.append("             Temp folder: ").append(System.getProperty("java.io.tmpdir")).append(NL);
		// The figure after the slash adds completed folders to processed files. For example, 120
		// files and 5 folders prints "120/125".
		data.append("     Total Http requests: ").append(ClientStatusManager.getInstance().getProcessedFileCount()).append("/").append(ClientStatusManager.getInstance().getProcessedFileCount() + ClientStatusManager.getInstance().getCompletedFolderCount()).append(NL);
		data.append("------------ JOB DETAILS --------------").append(NL);
		
		if (ClientStatusManager.getInstance().isBackupInProgress()) {
			data.append("        Top level folder: ").append(ClientStatusManager.getInstance().getCurrentTopLevelFolderName()).append(" (").append(ClientStatusManager.getInstance().getCurrentTopLevelFolder()).append(" of ").append(ClientStatusManager.getInstance().getTotalTopLevelFolders()).append(")").append(NL);
			// While folder fetching is still running, the totals are still growing, so " and
			// counting..." is appended.
			data.append("           Total folders: ").append(ClientStatusManager.getInstance().getTotalDirectoriesFound()).append(ClientStatusManager.getInstance().isDoneFetchingFolders() ? "" : " and counting...").append(NL);
			data.append("Processing folder number: ").append(ClientStatusManager.getInstance().getFolderChangeCount()).append(NL);
			data.append("       Processing folder: ").append(ClientStatusManager.getInstance().getCurrentlyProcessingFolder()).append(NL);
			data.append("             Total files: ").append(ClientStatusManager.getInstance().getTotalFilesInCurrentTopLevelFolder()).append(ClientStatusManager.getInstance().isDoneFetchingFolders() ? "" : " and counting...").append(NL);
			data.append("  Processing file number: ").append(ClientStatusManager.getInstance().getCurrentProcessingFileNumber()).append(NL);
			data.append("         Processing file: ").append(ClientStatusManager.getInstance().getCurrentlyProcessingFile()).append(NL);
			data.append("            Percent done: ").append(ClientStatusManager.getInstance().getPercentComplete(ClientStatusManager.getInstance().isSelectiveBackup())).append("%").append(NL);
			
			data.append("     Worker thread count: ").append(ClientStatusManager.getInstance().getThreadCount()).append(NL);
			data.append("           Log file name: ").append(ClientStatusManager.getInstance().getBackupLogFileName()).append(NL);
			data.append("          Status message: ").append(ClientStatusManager.getInstance().getStatusMessage()).append(NL);
		} else
			data.append("Backup is not running").append(NL);
		
		try {
			out.write(data.toString().getBytes());
			out.flush();
		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Unable to print status data to status client. " + ex.getMessage());
		}
	}
	
	private void printMonitors(OutputStream out) {
		StringBuffer buffer = new StringBuffer();
		
		Iterator<BlockDiffProgress> monitors = MonitorRegistry.getInstance().getMonitors();
		int totalMonitors = 0;
		while (monitors.hasNext()) {
			BlockDiffProgress oneMonitor = monitors.next();
			buffer.append("-----------------------------------------------------\r\n");
			buffer.append(oneMonitor.toString()).append("\r\n");
			totalMonitors++;
		}
		
		// The footer is always written, so an empty registry still reports "Total files: 0".
		buffer.append("\r\n------------------");
		buffer.append("\r\nTotal files: " + totalMonitors);
		buffer.append("\r\n------------------");
		
		try {
			out.write(buffer.toString().getBytes());
			out.flush();
		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Unable to write help data to status client. " + ex.getMessage());
		}
	}
	
	@Override
	protected void printHelp(OutputStream out) {
		StringBuffer data = new StringBuffer(512);
		String NL = "\r\n";
		
		appendStatus(data);
		
		data.append("status -       Displays status of the client").append(NL);
		data.append("gc -           Run garbage collector").append(NL);
		data.append("terminate -    Terminate client. Will abort active job.").append(NL);
		data.append("abort -        Abort active job").append(NL);
		data.append("sbm -          Show block matching status").append(NL);
		data.append("quit -         Exit this client").append(NL);
		data.append("h -            Display help").append(NL);
		
		try {
			out.write(data.toString().getBytes());
			out.flush();
		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Unable to write help data to status client. " + ex.getMessage());
		}
	}
	
	private void printPaths(OutputStream out) {
		StringBuffer data = new StringBuffer();
		
		data.append("JVM Path:          ").append(ClientEnvironment.getInstance().getJvmPath()).append(CommonUtils.lineSeparator);
		data.append("Data Folder:       ").append(ClientEnvironment.getInstance().getConfigFolderPath()).append(CommonUtils.lineSeparator);
		data.append("Temp Directory:    ").append(System.getProperty("java.io.tmpdir")).append(CommonUtils.lineSeparator);
		data.append("Current Directory: ").append(System.getProperty("user.dir")).append(CommonUtils.lineSeparator);
		data.append("User's home dir:   ").append(System.getProperty("user.home")).append(CommonUtils.lineSeparator);
		data.append("Root directories:  ").append(CommonUtils.join(File.listRoots(), ",")).append(CommonUtils.lineSeparator);
		if (OsDetector.isMac()) {
			MacLaunchdService macSer = new MacLaunchdService();
			data.append("Exe Path on Mac:   ").append(macSer.getExecutableName(MacLaunchdService.ServiceKind.SyncrifyService)).append(CommonUtils.lineSeparator);
		}
		
		try {
			out.write(data.toString().getBytes());
			out.flush();
		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Unable to write help data to status client. " + ex.getMessage());
		}
	}
	
	@Override
	protected void processCommands(BufferedReader in, OutputStream out) {
		// Status is shown once on connect, before the first prompt.
		printStatus(out);
		
		String prompt;
		String lastCommand = "";
		try {
			while (!closed) {
				prompt = "\r\nEnter command or h for help>";

				out.write((prompt).getBytes());
				out.flush();

				String command = in.readLine();
				
				// readLine returns null when the remote side has closed its stream, so the
				// connection is closed instead of prompting again.
				if (command == null) {
					closeConnection(in, out);
					return;
				}
				
				// Auto refresh the last command if new command is not received
				if (command.trim().length() == 0) {
					// An empty line repeats the previous command only for the display-style
					// commands listed here and for runprofile and env commands. Any other previous
					// command (abort, terminate, restart, gc, quit, and so on) falls back to
					// status, so pressing Enter never repeats those.
					if (lastCommand.equals("status"))
						command = lastCommand;
					else if (lastCommand.equals("sbm"))
						command = lastCommand;
					else if (lastCommand.equals("env2tmp"))
						command = lastCommand;
					else if (lastCommand.equals("getpaths"))
						command = lastCommand;
					else if (lastCommand.equals("dumpwatcher"))
						command = lastCommand;
					else if (lastCommand.startsWith("runprofile"))
						command = lastCommand;
					else if (lastCommand.startsWith("env"))
						command = lastCommand;
					else
						command = "status";
				}

				// The resolved command is stored here, not the raw empty line, so repeated empty
				// lines keep re-running the same command.
				lastCommand = command;
				if (command.equals("status")) {
					printStatus(out);
				} else if (command.equals("quit")) {
					closeConnection(in, out);
					return;
				} else if (command.equals("gc")) {
					runGc(out);
				} else if (command.equals("abort")) {
					abortJob(out);
				} else if (command.equals("terminate")) {
					terminateClient(out);
				} else if (command.equals("env2tmp")) {
					saveEnvironment(out, command);
				} else if (command.equals("sbm")) {
					printMonitors(out);
				} else if (command.equals("h")) {
					printHelp(out);
				} else if (command.equals("restart")) {
					restartClient();
				} else if (command.equals("getpaths")) {
					printPaths(out);
				} else if (command.equals("regservice")) {
					registerService(out, true);
				} else if (command.equals("unregservice")) {
					registerService(out, false);
				} else if (command.equals("dumpwatcher")) {
					sendWatcherDump(out, command);
				} else if (command.equals("tdump")){
					writeThreadDump(out);
				} else if (command.equals("tdump2file")){
					saveThreadDump(out);
				} else if (command.startsWith("dir ")){
					handleDirectory(out, command);
				} else if (command.startsWith("runprofile")){
					runProfile(out, command);
				} else if (command.startsWith("env")){
					handleProperties(out, command);
				} else if (command.startsWith("pause")){
					pauseJob(out, command);
				} else if (command.startsWith("resume")){
					resumeJob(out, command);
				}
				else
					printStatus(out);
			}
		} catch (IOException ex) {
			closeConnection(in, out);
		}
	}
	
	private void resumeJob(OutputStream out, String command) throws IOException {
		if (ClientStatusManager.getInstance().isBackupInProgress()){
			boolean status = ClientStatusManager.getInstance().closeLog();
			if (status)
				out.write((("Job has been successfully resumed.")).getBytes());
			else
				out.write (("Unable to resume. Job was never paused.").getBytes());
		} else {
			out.write(("No current job is running that could be resumed").getBytes());
		}
		out.flush();
	}
	
	private void pauseJob(OutputStream out, String command) throws IOException {
		if (ClientStatusManager.getInstance().isBackupInProgress()){
			// A null result is reported as a successful pause. Any other text is sent to the
			// status client unchanged.
			String jobs = ClientStatusManager.getInstance().takeLogText();
			if (jobs == null)
				out.write((("Job has been successfully put on pause")).getBytes());
			else
				out.write ((jobs).getBytes());
		} else {
			out.write(("No active jobs to pause").getBytes());
		}
		out.flush();
	}
	
	private void sendWatcherDump(OutputStream out, String command) throws IOException {
		// This command works only on a SYNCBRIBOX server. On other server types nothing is
		// written, and the loop shows the prompt again.
		if (serviceType == SyncrifyStatusServer.ServerType.SYNCBRIBOX) {
			String buffer = SyncriBoxMain.getInstance().getExecutorStatus();
			out.write(buffer.getBytes());
			out.flush();
		}
	}
	
	private void runProfile(OutputStream out, String command) throws IOException {
		// Only for SYNCBRIBOX servers. When the argument is empty, the default backup starts and
		// no reply is written.
		if (serviceType == SyncrifyStatusServer.ServerType.SYNCBRIBOX) {
			// The remainder after the keyword is kept as is, including any leading space. For
			// example, "runprofile A|B" leaves " A|B".
			String tlfAndPath = command.substring("runprofile".length());
			if (SyncriBoxMain.getInstance() == null) {
				out.write(("Singleton is null. \r\n").getBytes());
				out.flush();
				return;
			}
			
			// If profile name is empty or not specified, then run the default profile, else try to run the profile requested by the client
			if (tlfAndPath == null || tlfAndPath.trim().isEmpty()) 
				SyncriBoxMain.getInstance().runManualBackup(null, null);
			else {
				// The first and second "|"-separated tokens become the two arguments of
				// runManualBackup.
				DelimitedTokens tokens = new DelimitedTokens(tlfAndPath, "|");
				String error = SyncriBoxMain.getInstance().runManualBackup(tokens.getToken(0), tokens.getToken(1));
				
				if (error == null)
					out.write(("Request sent\r\n").getBytes());
				else
					out.write((error).getBytes());
				out.flush();
			}
		}
	}
	
	/**
	 * load true registers the service, and false unregisters it.
	 */
	private void registerService(OutputStream out, boolean load) throws IOException {
		SyncriBoxSetup registrar = new SyncriBoxSetup();
		
		String msg;
		if (registrar.installService(load)) {
			msg = load ? "Request sent to register SyncriBox" : "Request sent to unregister SyncriBox";
		} else {
			msg = "Unable to register/unregister. " + registrar.getErrorMessage();
		}
		out.write(msg.getBytes());
		out.flush();
	}

	private void restartClient(){
		
		String progressStatus = ClientStatusManager.getInstance().isBackupInProgress() ? ". Aborting active backup." : ".";
		LoggingFW.log(20000, this, "Restarting client. Request received to monitoring client from " + getRemoteAddress() + progressStatus);
		
		// The JVM exits only after the relaunch reports success. On failure the client keeps
		// running, and the failure goes only to the log; nothing is written to the status client.
		if (AppRestarter.getInstance().relaunchClient()){
			System.exit(0);
		} else {
			// Unable to relaunch
			LoggingFW.log(20000, this, "Unable to restart. Error: " + AppRestarter.getInstance().getLastError());
		}
	}
	
	private void terminateClient(OutputStream out) {
		String progressStatus = ClientStatusManager.getInstance().isBackupInProgress() ? ". Aborting active backup." : ".";
		
		LoggingFW.log(20000, this, "Terminating client. Request received to monitoring client from " + getRemoteAddress() + progressStatus);
			
		// Exits at once without replying to the status client. A running backup ends with the JVM;
		// the "Aborting active backup" text is only logged.
		System.exit(0);
	}
}
