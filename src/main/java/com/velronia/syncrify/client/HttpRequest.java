package com.velronia.syncrify.client;

import app.file.AccessChecker;

import java.io.File;

/**
 * -findPermissionIssues &lt;folder&gt;...: walks the given folders (the user's home folder when none is given) and
 * prints every folder whose content cannot be read.
 */
public class HttpRequest {
	private int issues = 0;

	public void runPermissionCheck(String[] args) {
		boolean found = false;
		for (String arg : args) {
			if (!arg.startsWith("-")) {
				found = true;
				checkFolder(new File(arg));
			}
		}
		if (!found) {
			checkFolder(new File(System.getProperty("user.home")));
		}
		System.out.println("Folders with permission issues: " + issues);
	}

	private void checkFolder(File folder) {
		String problem = AccessChecker.checkAccess(folder);
		if (problem != null) {
			issues++;
			System.out.println(problem);
			return;
		}
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory() && !java.nio.file.Files.isSymbolicLink(child.toPath())) {
				checkFolder(child);
			}
		}
	}
}
