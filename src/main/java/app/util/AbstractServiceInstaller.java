/*
 * Builds Apache Procrun command lines that install or delete a Windows service hosted in a JVM,
 * runs them through ProcessRunner, and starts or stops the service with net. Subclasses supply the
 * names, classes, classpath, log path and executable through abstract methods. appendInstallArgs
 * and appendRemoveArgs join those values into one string using a separator. buildCommandLine joins
 * with spaces to give a readable command. installService and removeService join with "|" and cut
 * the string back into an argument array before executing. Failures end up as log messages and
 * integer return codes rather than thrown exceptions.
 */
package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * These methods provide a generic way of installing/starting/stopping/managing
 * java-based windows services using Apache's Procrun tool.
 */


public abstract class AbstractServiceInstaller {

    //************************************************************************
    //* Service Installation Methods / Methods for Actual Installation/Removal 
    //************************************************************************

    protected void appendInstallArgs(StringBuffer commandLine, String paramSeparator) throws ClientException {
        // getExePath is the first call and throws when the executable is missing, so a failure
        // leaves the buffer untouched. The stdout and stderr values are the log path followed
        // directly by a name that starts with a backslash; for example, a log path of C:\logs
        // gives C:\logs\SrvStdErr.log. javaHomeArg may return an empty string, which adds nothing
        // after the last separator.
        commandLine.append(getExePath()) 
        .append(paramSeparator).append("//IS//") 
        .append(getServiceName())
        .append(paramSeparator).append(displayNameArg(getDisplayName()))
        .append(paramSeparator).append("--Install=")
        .append(getExePath())
        .append("")
        .append(paramSeparator).append("--Jvm=")
        .append(jvmPath())
        .append(paramSeparator).append("--Startup=auto")
        .append(paramSeparator).append("--StartMode=jvm")
        .append(paramSeparator).append("--StopMode=jvm")
        .append(paramSeparator).append("--StartClass=")
        .append(getStartClass())
        .append(paramSeparator).append("--StopClass=")
        .append(getStopClass())
        .append(paramSeparator).append("--StartMethod=start")
        .append(paramSeparator).append("--StopMethod=stop")
        .append(paramSeparator).append("--Classpath=")
        .append(getClasspath())
        .append("")
        .append(paramSeparator).append("--LogPath=")
        .append(getLogPath())
        .append("")
        .append(paramSeparator).append("--LogPrefix=")
        .append(getServiceName())
        .append(paramSeparator).append("--StdOutput=")
        .append(getLogPath())
        .append(stdOutFileName())
        .append(paramSeparator).append("--StdError=")
        .append(getLogPath())
        .append(stdErrFileName())
        .append(paramSeparator).append("--PidFile=")
        .append(pidFileName())
        .append(encodeParam(paramSeparator))
        .append(paramSeparator).append(javaHomeArg());
    }

    protected void appendRemoveArgs(StringBuffer commandLine, String paramSeparator) throws ClientException {
        // Removal needs only the executable, Procrun's //DS// command and the service name, and
        // the string ends with a trailing separator.
        commandLine.append(getExePath()) 
        .append(paramSeparator).append("//DS//") 
        .append(getServiceName())
        .append(paramSeparator);
    }

    /**
     * Subclass hook that receives the separator in use; its result is placed right after the pid
     * file name and before the JavaHome argument.
     */
    protected abstract String encodeParam(String paramSeparator);

    /**
     * Turns each property whose key starts with additional.options. into a JVM option, each
     * preceded by the separator. The first match becomes --JvmOptions= and every later one
     * ++JvmOptions=. For example, values -Xmx512m and -Dx=1 with " " give " --JvmOptions=-Xmx512m
     * ++JvmOptions=-Dx=1", though the order follows the Properties key enumeration, not insertion
     * order. No matching key yields an empty string.
     */
    protected String getAdditionalOptions(String paramSeparator, Properties properties) {
        StringBuffer answer = new StringBuffer();
        Enumeration<Object> keys = properties.keys();
        while ( keys.hasMoreElements() ) {
            String oneKey = keys.nextElement().toString();
            if ( oneKey.startsWith("additional.options.") ) {
                String paramValue = properties.getProperty(oneKey);
                String finalKeyValue = paramValue;
                if (answer.length() == 0) {
                    answer.append(paramSeparator).append("--JvmOptions=").append(finalKeyValue);
                } else {
                    answer.append(paramSeparator).append("++JvmOptions=").append(finalKeyValue);
                }
            }
        }
        return answer.toString();
    } 
    
    /**
     * installService calls this before building the command, so subclass setup runs first.
     */
    protected abstract void prepareInstall();

    /**
     * Returns the command for install or remove
     */
    public String buildCommandLine(boolean install) {
        StringBuffer commandLine = new StringBuffer();
        // Spaces make a single printable command. On a ClientException only the message is logged
        // and whatever was appended so far is returned, which is empty when the executable is
        // missing.
        String paramSeparator = " ";
        try {
            if ( install ) {
                appendInstallArgs(commandLine, paramSeparator);
            } else {
                appendRemoveArgs(commandLine, paramSeparator);
            }
        } catch (ClientException e) {
            LoggingFW.log(40000, this, "Unable to build command line: " + e.getMessage());
        }
        return commandLine.toString();
    }

    /**
     * Executes a command
     */
    protected void executeCommand(String[] cmdLine) {
        LoggingFW.log(20000, "ProcrunInstaller", "Executing: " + CommonUtils.join(cmdLine, " "));
        ProcessRunner starter = new ProcessRunner();
        // Output of the script is saved to those output streams. 
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Stdout and stderr share one buffer, so the logged text interleaves both streams.
        // runCommand waits for the process, so the output is complete when it is logged.
        starter.runCommand(cmdLine, output, output, null);
        LoggingFW.log(20000, "ProcrunInstaller", "Service installer output:\r\n" + output.toString() );
    }

    /**
     * Resolves getExecutable against the working directory. A missing file throws ClientException
     * with code 1, which installService and removeService then return.
     */
    protected String getExePath() throws ClientException {
        File exeFile = new File( getExecutable() );
        if ( !exeFile.exists() ) {
            throw new ClientException("Unable to locate " + getExecutable(), 1);
        } else {
            return exeFile.getAbsolutePath();   
        }
    }

    protected abstract String getClasspath() throws ClientException;

    protected String displayNameArg(String serviceName) {
        return "--DisplayName=" + serviceName;
    }

    /**
     * Looks for jre/bin under the working directory; when it exists the result is --JavaHome= plus
     * its absolute path, otherwise an empty string.
     */
    protected String javaHomeArg() {
        File candidate = new File("jre/bin");
        if (candidate.exists()) {
            return "--JavaHome=" + candidate.getAbsolutePath();
        } else {
            LoggingFW.log(20000, "ProcrunInstaller", "jre/bin/java.exe not found. Skipping JavaHome parameter.");
            return "";
        }
    }

    /**
     * Returns the path to jvm.dll (e.g. jre\bin\client\jvm.dll) if it exists or
     * the word 'auto' otherwise.
     */
    protected String jvmPath() {
        // Tries the client jvm.dll first, then the server one, both relative to the working
        // directory; the first that exists is returned as an absolute path.
        File jvmDLL = new File( "jre\\bin\\client\\jvm.dll" );
        if ( jvmDLL.exists() ) {
            return jvmDLL.getAbsolutePath();
        } 
        jvmDLL = new File( "jre\\bin\\server\\jvm.dll" );
        if ( jvmDLL.exists() ) {
            return jvmDLL.getAbsolutePath();
        } 
        
        // Assume that jvm.dll exists in the PATH variable...
        LoggingFW.log(30000, this, "JVM.DLL not found. Assuming it will be found on machine PATH");
        return "auto";
    }

    protected abstract String getLogPath();

    /**
     * Default pid file name with no folder part; subclasses may override it like the std log names
     * below.
     */
    protected String pidFileName() {
        return "Service.pid";
    }

    protected abstract String getDisplayName();

    protected abstract String getExecutable();

    protected abstract String getServiceName();

    protected abstract String getStartClass();

    /**
     * Starts with a backslash because it is appended directly to getLogPath with no separator in
     * between.
     */
    protected String stdErrFileName() {
        return "\\SrvStdErr.log";
    }

    protected String stdOutFileName() {
        return "\\SrvStdOut.log";
    }

    protected abstract String getStopClass();

    /**
     * Returns 0 on success, the ClientException code when positive (1 for a missing executable), 2
     * for a ClientException without a positive code, and 4 for any other throwable. With
     * startAfterInstallation, net start runs only after the install process has exited, since
     * executeCommand waits for it.
     */
    public int installService(boolean startAfterInstallation) {
        try {
            prepareInstall();
            StringBuffer commandLine = new StringBuffer();
            // The "|" separator lets DelimitedTokens cut the string back at each separator into
            // one element per argument, so a path containing spaces stays in one element.
            String paramSeparator = "|";
            appendInstallArgs(commandLine, paramSeparator);
            DelimitedTokens tokens = new DelimitedTokens(commandLine.toString(), paramSeparator);
            executeCommand( tokens.toArray() );
            if (startAfterInstallation) {
                startOrStopService(true);
            }
        } catch (ClientException e) {
            LoggingFW.log(40000, this, e.getMessage() );
            if (e.getCode() > 0) {
                return e.getCode();
            } else { 
                return 2;
            }
        } catch (Throwable e) {
            LoggingFW.log(40000, this, e.getMessage() );
            return 4;   // Undefined problem
        }
        return 0;
    }

    /**
     * @param start - pass true to start and false to stop
     */
    public void startOrStopService(boolean start) {
        ProcessRunner starter = new ProcessRunner();
        // Builds the three-element command net start|stop <service name> and waits for it; the
        // exit code is ignored, and both streams are logged together.
        String[] cmdLine = new String[3];
        cmdLine[0] = "net";
        cmdLine[1] = start ? "start" : "stop";
        cmdLine[2] = getServiceName();
        // 4096 is only the initial capacity; the buffer grows as needed.
        OutputStream stdout = new ByteArrayOutputStream(4096);
        starter.runCommand(cmdLine, stdout, stdout, null);
        LoggingFW.log(20000, "ProcrunInstaller", "Service " + cmdLine[1] + "\r\n" + stdout.toString() );
    }

    /**
     * Uses the same separator handling and return codes as installService, but has no preparation
     * or start step.
     */
    public int removeService() {
        StringBuffer commandLine = new StringBuffer();
        String paramSeparator = "|";
        try {
            appendRemoveArgs(commandLine, paramSeparator);
            DelimitedTokens tokens = new DelimitedTokens(commandLine.toString(), paramSeparator);
            executeCommand( tokens.toArray() );
        } catch (ClientException e) {
            LoggingFW.log(40000, this, e.getMessage() );
            if (e.getCode() > 0) {
                return e.getCode();
            } else { 
                return 2;
            }
        } catch (Throwable e) {
            LoggingFW.log(40000, this, e.getMessage() );
            return 4;   // Undefined problem
        }
        return 0;
    }}
