package com.velronia.syncrify.client.web.fe.shared;

import java.io.Serializable;

/**
 * A top level folder (or a plugin, by name only) of the current profile, as shown by the web front end.
 */
public class TLFPath implements Serializable {
	private static final long serialVersionUID = 1L;

	private String path;
	private String selectionFilter;
	private boolean plugin;
	private boolean checked;

	public TLFPath(String path, String selectionFilter, boolean plugin) {
		this.path = path;
		this.selectionFilter = selectionFilter;
		this.plugin = plugin;
	}

	public TLFPath(String name) {
		this(name, "", true);
	}

	public String getPath() {
		return path;
	}

	public String getSelectionFilter() {
		return selectionFilter;
	}

	public boolean isPlugin() {
		return plugin;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
