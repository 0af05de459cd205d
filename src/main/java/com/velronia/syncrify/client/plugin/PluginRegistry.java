package com.velronia.syncrify.client.plugin;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Creates the plugin of a profile from its plugin ID (the plugin type it saved):
 * 1 SQL Server, 2 pre/post scripts, 3 MySQL, 4 Exchange, 5 bare metal.
 */
public class PluginRegistry {
	private static final String[] PLUGIN_CLASSES = {null,
			"com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin",
			"com.velronia.syncrify.client.plugin.prepost.PrePostPlugin",
			"com.velronia.syncrify.client.plugin.mysql.MySQLPlugin",
			"com.velronia.syncrify.client.plugin.exchange.ExchangePlugin",
			"com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin"};
	private static final PluginRegistry instance = new PluginRegistry();

	public static PluginRegistry getInstance() {
		return instance;
	}

	/** A new plugin of the given type, or null when there is none. */
	public RestorePlugin getPlugin(int pid) {
		if (pid < 1 || pid >= PLUGIN_CLASSES.length) {
			return null;
		}
		try {
			return (RestorePlugin) Class.forName(PLUGIN_CLASSES[pid]).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			LoggingFW.log(40000, this, "Unable to load plugin " + PLUGIN_CLASSES[pid] + ". " + e);
			return null;
		}
	}
}
