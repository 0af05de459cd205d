/*
 * Defines the single handle call that a connection-processing object exposes.
 */
package app.net;

public interface ConnectionHandler {
    void handle();
}
