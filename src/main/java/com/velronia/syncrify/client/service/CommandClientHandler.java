/*
 * Serves an interactive text console on one socket connection. processCommands prints the status
 * block, then repeatedly prompts, reads a line and dispatches it by exact match or by a prefix
 * ending in a space. The path checks (dls, fls and their b64- forms) and showver answer once and
 * close the connection; quit closes it, terminate ends the JVM, and the other commands answer and
 * return to the prompt. The dls, fls, exec, createFile, setserver and terminate handlers first
 * require a local peer address and otherwise reply with a refusal. The closed flag,
 * closeConnection, and helpers such as runGc, handleDirectory and checkReadable are inherited from
 * StatusClientHandler.
 */
package com.velronia.syncrify.client.service;

import web.BuildInfo;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.MacLaunchdService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import app.file.FileMover;
import app.status.StatusClientHandler;
import app.util.Base64Codec;
import app.util.CommonUtils;
import app.util.HostInfo;
import app.util.OsDetector;
import app.util.ProcessRunner;

/**
 * Handles a single status client connection and the text commands it sends.
 */
public class CommandClientHandler extends StatusClientHandler {

	public CommandClientHandler (Socket socket) {
		super(socket);
	}

	/**
	 * Resolve the path. The path for plain and base64 encoded commands are resolved differently
	 * @param path
	 * @param base64Encoded
	 * @return the file named in the command
	 */
	private File resolvePath(String path, boolean base64Encoded){
		// The base64 forms are dispatched on the 8-character prefixes "b64-dls " and "b64-fls ",
		// so 8 characters are stripped before the rest is decoded as UTF-8 text.
		if (base64Encoded){
			String normalFileName = path.substring(8).trim();
			try {
				byte decodedBytes[] = Base64Codec.decode(normalFileName.toCharArray());
				normalFileName = new String(decodedBytes, "UTF-8");
			} catch (UnsupportedEncodingException ue) {
				LoggingFW.log(40000, this, "UTF-8 is not supported. Very strange. " + ue.getMessage());
			}
			return new File(normalFileName);
		}else{
			// Plain forms strip the 4-character "dls " or "fls " prefix, so "dls /tmp/x " resolves
			// to /tmp/x.
			return new File(path.substring(4).trim());		
		}
	}

	/**
	 * Return the count of directories and files under the specified folder.
	 * 
	 * @param out
	 * @param command
	 * @param base64Encoded
	 * 
	 * @throws IOException
	 */
	private void handleDirList(OutputStream out, String command, boolean base64Encoded) throws IOException{
		if (!HostInfo.isLocalIP(this.getRemoteAddress())){ // Limit access to some commands to only local host
			String msg = "You cannot run this command from machine other than localhost.";
			out.write(msg.getBytes());
			out.flush();
			return ;			
		}
		// processCommands only calls this after a startsWith match, so command is not null here;
		// for the plain form, a length of 4 means the prefix with no path.
		if (command!=null && command.length() <= 4){
			String msg = "Insufficient data.";
			out.write(msg.getBytes());
			out.flush();
			return ;
		}
		// The JVM's user.name, which is the account whose permissions the exists and listFiles
		// checks ran with.
		String currentUser = System.getProperty("user.name");
		File path = resolvePath(command, base64Encoded);
		// The reply is CRLF, code, "|", user name, CRLF. The code is -2 when the path is missing,
		// -1 when listFiles returns null, and otherwise the entry count, which includes files and
		// subdirectories alike; a folder with 3 entries under user svc gives "\r\n3|svc\r\n".
		String data ;
		if (!path.exists()){
			data = "\r\n-2|" + currentUser + "\r\n";
		}else{
			File [] list = path.listFiles();
			if (list== null){
				data = "\r\n-1|" + currentUser + "\r\n"; // not a directory or not readable
			}else{
				data = "\r\n" + list.length + "|" + currentUser + "\r\n";
			}
		}
		out.write(data.getBytes());
		out.flush();
	}
	
	/**
	 * This is for testing file permissions. Reports whether the given file is readable
	 * and, if not, the reason.
	 * 
	 * @param out
	 * @param command
	 * @param base64Encoded
	 * 
	 * @throws IOException
	 */
	private void handleFileCheck (OutputStream out, String command, boolean base64Encoded) throws IOException{
		if (!HostInfo.isLocalIP(this.getRemoteAddress())){ // Limit access to some commands to only local host
			String msg = "You cannot run this command from machine other than localhost.";
			out.write(msg.getBytes());
			out.flush();
			return ;			
		}
		if (command!=null && command.length() <= 4){
			String msg = "Insufficient data.";
			out.write(msg.getBytes());
			out.flush();
			return ;
		}
		String currentUser = System.getProperty("user.name");
		File path = resolvePath(command, base64Encoded);
		String data;
		// Same reply format as handleDirList: 1 when readable, -2 when missing, and -1 followed by
		// a further "|" and the reason text.
		if (!path.exists()){
			data = "\r\n-2|" + currentUser + "\r\n";
		}else{
			StringBuffer reason = new StringBuffer();
			// reason is handed to checkReadable to fill; its content is only sent when the file is
			// not readable.
			boolean isReadable = checkReadable(path, reason);
			if (isReadable){
				data = "\r\n1|" + currentUser + "\r\n";
			}else{
				data = "\r\n-1|" + currentUser + "|" + reason.toString() + "\r\n";
			}
		}
		out.write(data.getBytes());
		out.flush();
	}
	
	
	/**
	 * Builds the status block that is shown on connect, for status, for a blank line, for any
	 * unrecognised command, and after createFile and setserver. A null or empty server URL shows
	 * as None Available. Write errors are logged rather than thrown, so the command loop keeps
	 * running.
	 */
	@Override
	protected void printStatus(OutputStream out) {
		StringBuffer data = new StringBuffer(512);
		String NL = "\r\n";
		String defServer = ServiceHelper.getInstance().getServerUrl();
		if (defServer == null || defServer.isEmpty()){
			defServer = "None Available";
		}
		
		data.append(NL);
		data.append("---------------------------------------").append(NL);
		data.append("            Current Time: ").append(CommonUtils.formatDateAndTime(System.currentTimeMillis())).append(NL);
		data.append("    Client running since: ").append(CommonUtils.formatDateAndTime(ServiceHelper.getInstance().getStartTime())).append(NL);

		data.append("       Total free memory: ").append(CommonUtils.freeMemoryText()).append(NL);
		data.append("  Total allocated memory: ").append(CommonUtils.totalMemoryText()).append(NL);
		data.append("        Total max memory: ").append(CommonUtils.maxMemoryText()).append(NL);
		data.append("             Temp folder: ").append(System.getProperty("java.io.tmpdir")).append(NL);
		data.append("              Iterations: ").append(ServiceHelper.getInstance().getWakeupCount()).append(NL);
		data.append("            Build number: ").append(BuildInfo.getInstance().getBuildNumber()).append(NL);
		data.append("  Monitoring server host: ").append(defServer).append(NL);


		try {
			out.write(data.toString().getBytes());
			out.flush();
		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Unable to print status data to status client. " + ex.getMessage());
		}
	}
	
	private void handleExec (OutputStream out, String command) throws IOException {
		final String PREFIX = "exec ";
		if (!HostInfo.isLocalIP(this.getRemoteAddress())){ // Limit access to some commands to only local host
			String msg = "You cannot run this command from machine other than localhost.";
			out.write(msg.getBytes());
			out.flush();
			return ;			
		}		
		// Dispatch already matched "exec ", so a length equal to the prefix means no command text
		// follows.
		if (command!=null && command.length() <= PREFIX.length()){
			String msg = "Insufficient data.";
			out.write(msg.getBytes());
			out.flush();
			return ;
		}		
		ProcessRunner process = new ProcessRunner();
		String commandStr = command.substring(PREFIX.length()).trim();		
		StringBuffer stdoutString = new StringBuffer();
		StringBuffer stderrString = new StringBuffer();
		// Output is collected into the two buffers. The reply always starts with the returned
		// code, followed by an ERROR section and an STDOUT section, each left out when its buffer
		// is empty.
		int ret = process.runCommand(commandStr, stdoutString, stderrString);
		StringBuffer answer = new StringBuffer();
		String NL = "\r\n";
		answer.append("Return code: ").append(ret).append(NL).append(NL);
		if (stderrString.length()>0){
			answer.append("ERROR:").append(NL).append(stderrString).append(NL).append(NL);
		}
		if (stdoutString.length()>0){
			answer.append("STDOUT:").append(NL).append(stdoutString).append(NL).append(NL);
		}
		out.write(answer.toString().getBytes());
		out.flush();
	}

	/**
	 * The help list is preceded by whatever appendStatus puts into the buffer, and it is sent
	 * through writeResponse, so write errors are only logged.
	 */
	@Override
	protected void printHelp(OutputStream out){
		StringBuffer data = new StringBuffer(512);
		String NL = "\r\n";
		appendStatus(data);
		data.append("status -       Displays status of the client").append(NL);
		data.append("gc -           Run garbage collector").append(NL);
		data.append("restart -      Restarts service").append(NL);
		data.append("quit -         Exit this client").append(NL);
		data.append("h -            Display help").append(NL);
		data.append(NL);
		data.append("Advanced options").append(NL);
		data.append("================").append(NL);
		data.append("dir -          Display folder contents of a given path to see if there are permission problems.").append(NL);		
		data.append("env -          Display environment variables").append(NL);
		data.append("env2tmp -      Save environment variables to a temp file").append(NL);
		data.append("getpaths -     Display paths as seen by the service").append(NL);
		data.append("tdump -        Display thread dump").append(NL);
		data.append("tdump2file -   Save thread dump to a temp file").append(NL);
		data.append("setserver -    Sets the URL for Syncrify Server to a different value").append(NL);
		data.append("ping -         Ping the server").append(NL);
		data.append("").append(NL);
		writeResponse(out, data.toString());
	}


	private void sendSystemInfo (OutputStream out){
		StringBuffer data = new StringBuffer();
		StringBuffer descrip = new StringBuffer();
		// resolveJvmPath also writes a description into descrip, which is printed after the path.
		String jvmPath = ClientEnvironment.getInstance().resolveJvmPath(descrip); 
		data.append("JVM Path:          ").append(jvmPath).append(" - ").append(descrip.toString()).append("\r\n");
		data.append("Data Folder:       ").append(ClientEnvironment.getInstance().getConfigFolderPath()).append("\r\n");
		data.append("Temp Directory:    ").append(System.getProperty("java.io.tmpdir")).append("\r\n");		
		data.append("Current Directory: ").append(System.getProperty("user.dir")).append("\r\n");
		data.append("User's home dir:   ").append(System.getProperty("user.home")).append("\r\n");
		data.append("Root directories:  ").append(CommonUtils.join(File.listRoots(), ",")).append("\r\n");
		// The executable line is only added on macOS.
		if(OsDetector.isMac()){
			MacLaunchdService macSer = new MacLaunchdService();
			data.append("Exe Path on Mac:   ").append(macSer.getExecutableName(MacLaunchdService.ServiceKind.SyncrifyService)).append("\r\n");			
		}
		writeResponse (out, data.toString());
	}
	
	/**
	 * Shared writer for help, system info, ping and refusal text; an IOException is logged and
	 * swallowed, so callers never see write failures.
	 */
	private void writeResponse (OutputStream out, String data){
		try {
			out.write(data.getBytes());
			out.flush();
		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Unable to write help data to status client. " + ex.getMessage());
		}
	}

	/**
	 * @see app.status.StatusClientHandler#processCommands(BufferedReader, OutputStream)
	 */
	@Override
	protected void processCommands(BufferedReader in, OutputStream out) {
		// Print the status when the connection is accepted
		printStatus(out);
		String prompt;
		String command;
		String lastCommand = "";
		try {
			// Besides closed, the loop is left by return after the one-shot commands and quit, at
			// end of stream, or on an IOException, which closes the connection.
			while (!closed) {
				prompt = "\r\nEnter command or h for help>";
				out.write(prompt.getBytes());
				out.flush();
	
				command = in.readLine();
				if (command == null) {//detect when client is gone
					closeConnection(in,out);
					return;
				}
						
				// An empty line repeats "status" or "sbm"; otherwise it shows the status
				if (command.trim().length()==0){ 
					if (lastCommand.equals("status")){
						command = "status";
					}else if (lastCommand.equals("sbm")){ 
						command = "sbm";
					}else{ 
						command = "status";
					}
				}
				
				// Recorded after the blank-line substitution, so after "dir /x" a blank line
				// yields status, not a repeat of dir.
				lastCommand = command;
				
				// Matching is case-sensitive and prefix commands need their trailing space, so a
				// bare "dir" or "exec" falls through to the final else and prints the status.
				if (command.equals("status")){ 
					printStatus(out);
				}else if (command.equals("quit") ){
					closeConnection(in,out);
					return;
				}else if (command.equals("gc") ){
					runGc(out);
				}else if (command.equals("restart")){
					restartService(out);
				}else if (command.equals("terminate")){
					if (!HostInfo.isLocalIP(this.getRemoteAddress())){ // Limit access to some commands to only local host
						writeResponse(out, "You cannot run this command from machine other than localhost.");
						continue;
					}
					// Ends the whole JVM, not just this connection, with exit status 0.
					System.exit(0);
				}else if (command.equals("h")){
					printHelp(out);
				}else if (command.startsWith("dir ")){
					handleDirectory(out, command);				
				}else if (command.startsWith("dls ")){ 
					// One-shot query: the connection is closed right after the answer, without
					// returning to the prompt.
					handleDirList(out, command, false);
					closeConnection(in,out);
					return;
				}else if (command.startsWith("b64-dls ")){ 
					handleDirList(out, command, true);
					closeConnection(in,out);
					return;
				}else if (command.equals("showver")){
					sendBuildNumber(out);
					closeConnection(in,out);
					return;					
				}else if (command.startsWith("fls ")){ 
					handleFileCheck(out, command, false);
					closeConnection(in, out);
					return;
				}else if (command.startsWith("b64-fls ")){ 
					handleFileCheck(out, command, true);
					closeConnection(in, out);
					return;
			
				}else if (command.equals("env")){ 
					handleProperties(out, command);
				}else if (command.equals("getpaths")){ 
					sendSystemInfo(out);
				}else if (command.equals("env2tmp")){ 
					saveEnvironment(out, command);
				}else if (command.equals("tdump")){
					writeThreadDump(out);
				}else if (command.equals("tdump2file")){
					saveThreadDump(out);
				}else if (command.startsWith("setserver ")) {
					handleSetServer(out, command);
				}else if (command.startsWith("exec ")) {
					handleExec(out, command);					
				}else if (command.startsWith("createFile ")) {
					handleCreateFile(out, command);					
				}else if (command.equals("ping")) {
					handlePing(out, command);
				}else{
					printStatus(out);
				}
			}
		} catch (IOException ex) {
			closeConnection(in,out);
		}
	}

	
	/**
	 * Maps ServiceHelper.pingServer codes: 1 is success, 2 an unknown server URL, 3 a missing
	 * profile; any other value is reported as an unexpected response.
	 */
	private void handlePing(OutputStream out, String command) {
		int retCode = ServiceHelper.getInstance().pingServer();
		if (retCode == 1) {
			writeResponse(out, "Successfully pinged the server");
		} else if (retCode == 2) {
			writeResponse(out, "Server URL is unknown - ping failed");
		} else if (retCode == 3) {
			writeResponse(out, "No profile found - ping failed");
		} else {
			writeResponse(out, "Unexpected response");
		}
	}
	private void sendBuildNumber (OutputStream out) throws IOException{
		String msg = BuildInfo.getInstance().getVersionString() + "\r\n";
		out.write(msg.getBytes());
		out.flush();
		return ;
	}

	
	
	/**
	 * Writes two files, NAME.regular and NAME.everyone, then asks FileMover to grant Everyone
	 * access to the second one only. For "createFile /tmp/t" this creates /tmp/t.regular and
	 * /tmp/t.everyone. The result line is followed by the status block.
	 */
	private void handleCreateFile(OutputStream out, String command) throws IOException {
		final String PREFIX = "createFile ";
		if (!HostInfo.isLocalIP(this.getRemoteAddress())){ // Limit access to some commands to only local host
			String msg = "You cannot run this command from machine other than localhost.";
			out.write(msg.getBytes());
			out.flush();
			return ;			
		}
		if (command!=null && command.length() <= PREFIX.length()){
			String msg = "Insufficient data.";
			out.write(msg.getBytes());
			out.flush();
			return ;
		}				
		String fileName = command.substring(PREFIX.length()).trim();
		
		File file1 = new File (fileName + ".regular");
		File file2 = new File (fileName + ".everyone");
		CommonUtils.writeString(file1, "Hello World - " + System.currentTimeMillis());
		CommonUtils.writeString(file2, "Hello World - " + System.currentTimeMillis());
		if (FileMover.getInstance().grantAccess(file2, "Everyone")){
			String msg = "Permission set for " + file2 + " successfully\r\n\r\n";
			out.write(msg.getBytes());
			out.flush();
		}else {
			String msg = "Unable to set permission set for " + file2 + ".\r\n\r\n";			
			out.write(msg.getBytes());
			out.flush();		
		}		
		printStatus(out);
	}	
	/**
	 * Asks the service helper to restart the client.
	 */
	private void restartService(OutputStream out){
		ServiceHelper.getInstance().restartClient();
	}
	
	private void handleSetServer(OutputStream out, String command) throws IOException {
		final String PREFIX = "setserver ";
		if (!HostInfo.isLocalIP(this.getRemoteAddress())){ // Limit access to some commands to only local host
			String msg = "You cannot run this command from machine other than localhost.";
			out.write(msg.getBytes());
			out.flush();
			return ;			
		}
		if (command!=null && command.length() <=  PREFIX.length()){
			String msg = "Insufficient data.";
			out.write(msg.getBytes());
			out.flush();
			return ;
		}		
		// Everything after "setserver ", trimmed, is handed to ServiceHelper; the status block
		// printed next shows the server URL as ServiceHelper now reports it.
		String hostName = command.substring(PREFIX.length()).trim();
		ServiceHelper.getInstance().setServerUrl(hostName);
		printStatus(out);
	}
}
