package com.velronia.syncrify.client;

/**
 * One dynamic exclusion rule sent by the server (see {@link DynamicExclusionsReader}): below the
 * trigger folder, sub folders at the given relative depth that do not match the pattern are excluded.
 */
public class ExclusionEntry {

	/** Local folder the rule applies to */
	public String path;

	/** Selection filter for the folders to keep */
	public String filter;

	/** How deep below the trigger folder the filter is applied */
	public int depth;

	public void setTriggerFolder(String triggerFolder) {
		this.path = triggerFolder;
	}

	public void setExcludePattern(String excludePattern) {
		this.filter = excludePattern;
	}

	public void setRelativeDepth(int relativeDepth) {
		this.depth = relativeDepth;
	}
}
