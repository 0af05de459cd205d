package com.velronia.syncrify.client;

/**
 * The context a log line is written in: the prefix names the thread that writes it.
 */
public class ClientContext {
	private static final ClientContext instance = new ClientContext();

	public static ClientContext getInstance() {
		return instance;
	}

	public String getLogPrefix() {
		return "[" + Thread.currentThread().getName() + "] ";
	}
}
