/*
 * Receives a ReplyEvent for each command sent and each reply received.
 */
package dnsresolver;

import java.util.EventListener;

public interface ReplyListener extends EventListener {

	void onCommand( ReplyEvent event );
	void onReply( ReplyEvent event );
}
