/*
 * Dispatches command and reply events from one source to the registered ReplyListeners. Each fire
 * method builds one event shared by every listener in that round. An exception thrown by a
 * listener propagates and stops delivery to the listeners after it.
 */
package dnsresolver;

import java.io.Serializable;
import java.util.Enumeration;

import app.snapshot.SnapshotVector;

public class ReplyEventSender implements Serializable {
	private Object source;
	private SnapshotVector listeners = new SnapshotVector();

	public ReplyEventSender(Object source) {
		this.source = source;
	}

	public void fireCommand( String command, String message ) {
		// Iteration runs over listeners.snapshot() instead of the vector itself.
		Enumeration e = listeners.snapshot();
		ReplyEvent event = new ReplyEvent( source, command, message );
		while (e.hasMoreElements()) {
			ReplyListener listener = (ReplyListener) e.nextElement();
			listener.onCommand( event );
		}
	}
	
	public void fireReply(int replyCode, String message) {
		Enumeration e = listeners.snapshot();
		ReplyEvent event = new ReplyEvent( source, replyCode, message );
		while (e.hasMoreElements()) {
			ReplyListener l = (ReplyListener) e.nextElement();
			l.onReply( event );
		}
	}
	
	public int getListenerCount() {
		return listeners.size();
	}
}
