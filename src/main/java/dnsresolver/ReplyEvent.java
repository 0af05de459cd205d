/*
 * Describes either a command that was sent (command set, code 0) or a reply that was received
 * (code set, command null), distinguished by commandEvent.
 */
package dnsresolver;

import java.util.EventObject;

public class ReplyEvent extends EventObject {
	private boolean commandEvent;
	private String command;
	private String message;
	/**
	 * Stays 0 for command events.
	 */
	private int replyCode = 0;

	public ReplyEvent( Object source, String command, String message ) {
		super(source);
		this.message = message;
		commandEvent = true;
		this.command = command;
	}

	public ReplyEvent( Object source, int code, String message ) {
		super(source);
		this.replyCode = code;
		this.message = message;
		commandEvent = false;
		this.command = null;
	}
}
