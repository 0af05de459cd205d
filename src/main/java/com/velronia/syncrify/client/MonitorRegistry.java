package com.velronia.syncrify.client;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the block difference progress monitors shown by the status server.
 */
public class MonitorRegistry {
	private static final MonitorRegistry instance = new MonitorRegistry();
	private final List<BlockDiffProgress> monitors = new CopyOnWriteArrayList<>();
	private boolean enabled = false;

	public static MonitorRegistry getInstance() {
		return instance;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Iterator<BlockDiffProgress> getMonitors() {
		return monitors.iterator();
	}
}
