package app.status;

import app.net.HandlerFactory;
import app.net.ConnectionHandler;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This is minimal interface to get status of a server.
 */
public class StatusServer {
    
    public final int port = 32786;
    

    /**
     * The TCP/IP service to accept incoming connections
     */
    protected ServerSocket serverSocket = null;
    
    /**
     * If set to true, then no new connection will be accepted.
     */
    protected boolean stopped = false;
    /**
     * Used by this socket server to get instance of the worker.
     */
    protected HandlerFactory clientFactory;
    /**
     * Set by startThread. Each listen or listenAt call starts a new thread.
     */
    protected Thread serverThread;

    
    /**
     * 
     * @param workerFactory Used to get worker
     */
    public StatusServer( HandlerFactory workerFactory ) {
    	clientFactory = workerFactory;
    }
    
    
    
    /**
     * Waits for incoming connections. This is a long running method and should be invoked in a 
     * separate thread.
     */
    private void acceptLoop() {
        
        // listen and listenAt create serverSocket before the thread starts, so null is reached
        // only if startThread runs on its own.
        if( this.serverSocket == null ) {
			LoggingFW.log(40000, this, "Cannot accept client. TCP/IP server is null." );
            return;
        }
        
		LoggingFW.log(20000, this, getServerName() + " is now ready to accept connections..." );
        
        while( !stopped  ) {

           Socket clientSocket = null;
            // This is an extra check if this thread is interrupted by an external
            // operation.
            if( Thread.interrupted() ) {
            	LoggingFW.log(20000, this, "Thread inturrupted. Will terminate the status server" );
            	break;
            }
            ConnectionHandler client = null;
            try {
                  clientSocket = this.serverSocket.accept();
                  // 5*60*1000 = 300000 ms. A handler read blocked longer than that fails with a
                  // timeout.
                  clientSocket.setSoTimeout(5*60*1000);

            } catch( IOException ex ) {
                // An accept failure is logged only while not stopped, and the loop keeps
                // accepting.
                if( !stopped ) {
                	LoggingFW.log(20000, this, "Either accept failed or server was stopped: " + ex.getMessage() );
                }
                continue;
            } catch( Exception ex ) {
            	LoggingFW.log(20000, this, "Generic error occurred in " + getServerName() + " server: " + ex.getMessage() );
            	continue;
            }
            
			 // Create an instance which will handle this newly accepted connection.
			 client = clientFactory.createHandler( clientSocket );

			 // The next accept waits until handle returns.
			 client.handle();
        }

    	LoggingFW.log(20000, this, getServerName() + " server terminated" );
    }

    /**
     * Override this method to return name of the server tha tmay be used in logging and display messages.
     * @return the server name
     */
    protected String getServerName() {
        return "Status Server";
    }
    
    private void startThread() {
        Runnable r = new Runnable() {
            public void run() {
                acceptLoop();
            }
        };
        serverThread = new Thread( r );
		serverThread.start();        
    }
    
    
    /**
     * Listen for connections at the specified port. It is responsibility of the caller to ensure that
     * the port is not already in use before invoking this method.
     * 
     * @param port The port number on which you want to listen.
     * @exception IOException If an I/O error occurs when creating server socket
     */
    public void listen( int port  ) throws IOException {
    	try {
            this.serverSocket = new ServerSocket( port );
        }
        catch( IOException ex ) {
            // Rethrown unchanged, and no thread is started when socket creation fails.
            throw ex;
        }
        startThread();
    }

    /**
     * Listen for connections at the specified port and bind to an IP address on the machine. 
     * It is responsibility of the caller to ensure that
     * the port is not already in use before invoking this method.
     * @param port The port number on which you want to listen.
     * @param bindTo IP address on which to bind this server.
     * @throws IOException
     */
    public void listenAt( int port, java.net.InetAddress bindTo ) throws IOException {
    	try {
            // Backlog of 50 pending connections.
            this.serverSocket = new ServerSocket( port, 50, bindTo );
        }
        catch( IOException ex ) {
            throw ex;
        }
        startThread();
    }
    
}
