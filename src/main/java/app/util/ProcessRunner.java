/*
 * Runs external commands through Runtime.exec and waits for them. Two StreamGobbler threads copy
 * the child's output and error streams to caller-supplied streams so the child is not held up by a
 * full pipe. Every runCommand overload funnels into execute, which can feed lines to stdin from a
 * separate thread, can close stdin, then waits with or without a timeout. The StringBuffer
 * overloads collect both streams in memory and append them to the buffers after a pause.
 * closeStdin is the only instance state, and once set it applies to every later execute call;
 * startDetached launches a command without waiting or reading its streams.
 */
package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * Spawns a new process and optionally waits for it to exit, with an optional
 * timeout. The output and error streams of the spawned process are read on
 * separate threads and copied to the supplied output streams.
 */
public class ProcessRunner {

    //************************************************************************
    //* Inner Classes 
    //************************************************************************

    class StreamGobbler extends Thread {
        /**
         * The stream is read until it ends. The prefix appears only in the log, not in the
         * redirected copy. redirect may be null, and then lines are only logged.
         */
        InputStream stream;
        String prefix;
        OutputStream redirect;
        
        StreamGobbler(InputStream is, String type, OutputStream redirect) {
            stream = is;
            prefix = type;
            this.redirect = redirect;
        }

        //********************************************************************
        //* run
        //********************************************************************
        public void run() {
            try {
                PrintWriter pw = null;
                if (redirect != null) {
                    // Auto flush makes println push each line to the redirect stream at once.
                    pw = new PrintWriter(redirect, true);   // auto flush
                }
                InputStreamReader isr = new InputStreamReader(stream);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                boolean flushNeeded = false;
                // readLine returns null once the process closes that stream, which ends the
                // thread.
                while ((line = br.readLine()) != null) {
                    if (pw != null) {
                        pw.println(line);
                        flushNeeded = true;
                    }
                // Every line is logged with the prefix, whether or not a redirect stream exists.
                LoggingFW.log(10000, "ProcessStarter", prefix + line);
                }
                if (pw != null && flushNeeded) {
                    pw.flush();
                }
            } catch (Exception ioe) {
                // A read error is logged and ends this thread only; execute is not told about it.
                LoggingFW.log(40000, this, ioe.getMessage(), ioe);
            }
        } // method
    } // Class StreamGobbler
    
    //************************************************************************
    //* Data Items
    //************************************************************************

    private boolean closeStdin = false;
    
    //************************************************************************
    //* Methods
    //************************************************************************
    
    public int runCommand(String pathWithoutParams, StringBuffer stdoutString, StringBuffer stderrString) {
        // Wraps the string as a one-element command, so any arguments inside it are not split out.
        String[] command = {pathWithoutParams};
        return runCommand(command, stdoutString, stderrString);
    }
    
    public int runCommand(String[] pathWithParams, StringBuffer stdoutString, StringBuffer stderrString) {
        // A timeout of 0 means waiting without a limit.
        return runCommand(pathWithParams, stdoutString, stderrString, 0);
    }   

    public int runCommand(String[] pathWithParams, StringBuffer stdoutString, StringBuffer stderrString, int timeout) {
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        int returnCode = runCommand(pathWithParams, stdout, stderr, null, timeout);
        // A negative code (-1 on failure, -100 on timeout) leaves both buffers untouched.
        if (returnCode >= 0) {
            // execute does not join the gobbler threads, so this pause gives them time to copy the
            // last lines before the buffers are read.
            CommonUtils.sleepMillis(500);   // allow time for tasks to complete.
            if (stdoutString != null) {
                // Both streams are decoded with the platform default charset.
                stdoutString.append(new String(stdout.toByteArray()));
            }
            if (stderrString != null) {
                stderrString.append(stderr.toString());
            }
        }
        return returnCode;
    }
    
    /**
     * Once set, every later execute call closes the child's stdin right after starting it, so a
     * child that reads input sees end of stream.
     */
    public void setCloseStdin() {
        this.closeStdin = true;   
    }
    
    /**
	 * Synchronous execution no timeout specified.
	 */
	public int runCommand(String[] cmdLine, OutputStream stdout, OutputStream stderr, String[] environmentVariables) {
		// A null environment makes the child inherit this process's environment.
		return execute(cmdLine, stdout, stderr, environmentVariables, null, 0);
	}

	/**
	 * Synchronous execution a specified timeout.
	 */
	public int runCommand(String[] cmdLine, OutputStream stdout, OutputStream stderr, String[] environmentVariables, int timeout) {
		return execute(cmdLine, stdout, stderr, environmentVariables, null, timeout);
	}	

    /**
     * Executes a command and waits for it to finish.
     *
     * @param cmdLine              command and its arguments
     * @param stdout               receives the output of the process
     * @param stderr               receives the errors of the process
     * @param environmentVariables optional environment variables for the spawned process
     * @param processInput         optional lines written to the stdin of the process, one per second
     * @param timeout              timeout in milliseconds; 0 or less waits without a timeout
     *
     * @return the exit code of the process, -100 on timeout or -1 on failure.
     */
    public int execute(String[] cmdLine, final OutputStream stdout, final OutputStream stderr, String[] environmentVariables, final String[] processInput, int timeout) {
        
        try {
            
            Runtime	runtime = Runtime.getRuntime();

            // exec throws IOException when the program cannot be started, which ends in -1 below.
            final Process proc = runtime.exec(cmdLine, environmentVariables);

            StreamGobbler errorGobbler	= new StreamGobbler(proc.getErrorStream(), "ERROR: ", stderr);
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "", stdout);

            // Both readers start before any waiting, so neither pipe can fill up and stall the
            // child.
            errorGobbler.start();
            outputGobbler.start();

            int exitCode = 0;

            try {

                if( processInput != null && processInput.length > 0){

                    final OutputStream stdin = proc.getOutputStream();
                    // Each line is written after a one-second pause, so three lines take about
                    // three seconds. The thread runs on its own and may still be writing after
                    // execute returns.
                    Runnable task = new Runnable(){
                        public void run() {
                            for( String oneInput : processInput){

                                CommonUtils.sleepMillis(1000);

                                try{
                                    stdin.write( (oneInput + CommonUtils.lineSeparator).getBytes());
                                    stdin.flush();
                                }catch(IOException e) {
                                    LoggingFW.log(40000, this, "Unable to write to spawned process. " + e.getMessage());
                                }
                            }
                        }
                    };

                    new Thread(task).start();

                }

                // When processInput is also given, the writer thread's later writes fail and are
                // only logged.
                if (closeStdin) {
                    proc.getOutputStream().close();
                }
 
                // A timeout of 0 or less waits indefinitely; otherwise, for example, 5000 waits up
                // to five seconds, then destroys the process and returns -100.
                if( timeout <= 0) {
                    exitCode = proc.waitFor();
                } else {
                    if( proc.waitFor(timeout, TimeUnit.MILLISECONDS) ){
                        // exitValue cannot throw here because waitFor returned true, so the
                        // process has ended.
                        exitCode = proc.exitValue();
                    }
                    else{
                        proc.destroy();
                        exitCode = -100;
                    }
                }
            } catch (InterruptedException ex1) {
                // An interrupt while waiting is logged and returns -1, and the process is left
                // running.
                LoggingFW.log(40000, this, ex1.getMessage(), ex1);
                return -1;
            }
            return exitCode;
        }
        catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return -1;
        }
    }
    
    /**
     * Returns true when the launch succeeds; the Process handle is dropped and its streams are
     * never read.
     */
    public boolean startDetached(String[] cmdLine, String[] environmentVariables) {
        try {
            @SuppressWarnings("unused")
			Process p = Runtime.getRuntime().exec(cmdLine, environmentVariables);
            return true;
        } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return false;
        }
    }    

}
