package com.velronia.sradef.handler.webservice;

import config.AppSettings;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Collections;
import java.util.List;

import template.TemplateInfo;

/**
 * Client side of a site that is synchronized from a primary server (AppSettings
 * syncServer): the primary's templates are kept in the local templates folder, and
 * loadRemoteTemplates reads them from there. Unlike a standalone site's own
 * templates, an invalid one is left in place, as it belongs to the primary server.
 */
public class SyncherClient {

	public void loadRemoteTemplates(List<TemplateInfo> templates) {
		File templatesFolder = new File("templates");
		File[] candidates = templatesFolder.listFiles();
		if (candidates == null) {
			LoggingFW.log(30000, this, "No templates of " + AppSettings.getInstance().getString("syncServer") + " found in "
					+ templatesFolder.getAbsolutePath());
			return;
		}
		for (File oneFolder : candidates) {
			if (!oneFolder.isDirectory()) continue;
			TemplateInfo oneTemplate = new TemplateInfo();
			if (oneTemplate.loadMeta(oneFolder, false)) templates.add(oneTemplate);
		}
		Collections.sort(templates);
		LoggingFW.log(20000, this, templates.size() + " templates loaded.");
	}
}
