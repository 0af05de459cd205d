/*
 * Builds a ConnectionHandler for each connected Socket passed to it.
 */
package app.net;

import java.net.Socket;

public interface HandlerFactory {
    ConnectionHandler createHandler(Socket connected);
}
