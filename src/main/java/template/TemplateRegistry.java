/*
 * Keeps the shared list of available templates plus an index from category name to templates. The
 * first getInstance call builds the registry and loads templates, but only for host-based setups:
 * from the local templates folder on a standalone site, through SyncherClient otherwise.
 */
package template;

import config.AppConfig;

import web.SiteResolver;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.webservice.SyncherClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import app.util.DelimitedTokens;

public class TemplateRegistry {

	private static TemplateRegistry instance = null;
	private List<TemplateInfo> templates;
	private Hashtable<String, List<TemplateInfo>> templatesByCategory;

	private TemplateRegistry() {
		this.templates = new ArrayList<TemplateInfo>(100);
		this.templatesByCategory = new Hashtable<String, List<TemplateInfo>>(53);
		initialize();
	}

	public static TemplateRegistry getInstance() {
		if (instance == null) { instance = new TemplateRegistry(); }
		return instance;
	}

	public void addTemplate(final TemplateInfo oneTemplate) {
		this.templates.add(oneTemplate);
		indexTemplate(oneTemplate);
	}

	public void indexTemplate(final TemplateInfo oneTemplate) {
		String categories;

		categories = oneTemplate.getMainCategory();
		final DelimitedTokens tokens = new DelimitedTokens(categories, "|");

		// A main category of 'Business | Personal' yields two trimmed tokens, so the template is
		// listed under both 'Business' and 'Personal'.
		for (int i = 0; i < tokens.countTokens(); i++) {
			addToCategory(tokens.getToken(i).trim(), oneTemplate);
		}
	}

	public void addToCategory(final String categoryName, final TemplateInfo oneTemplate) {
		List<TemplateInfo> templatesForOneCategory = this.templatesByCategory.get(categoryName);
		if (templatesForOneCategory == null) {
			templatesForOneCategory = new ArrayList<TemplateInfo>(10);
			this.templatesByCategory.put(categoryName, templatesForOneCategory);
		}
		templatesForOneCategory.add(oneTemplate);
	}

	private void loadLocalTemplates() {

		final File templatesFolder = new File("templates");
		if (!templatesFolder.exists()) { return; }

		final File[] existingTemplates = templatesFolder.listFiles();
		if (existingTemplates == null) { return; }

		TemplateInfo oneTemplate;
		for (int i = 0; i < existingTemplates.length; i++) {
			if (existingTemplates[i].isDirectory()) {
				oneTemplate = new TemplateInfo();
				// Folders that fail validation are deleted here because deleteInvalidFolder is
				// true; only loaded templates are listed and indexed.
				if (oneTemplate.loadMeta(existingTemplates[i], true)) {
					addTemplate(oneTemplate);
				}
			}
		}

		// The sort reorders only the main list, newest version first; each category list keeps the
		// order in which templates were added.
		Collections.sort(this.templates);
	}

	private void loadRemoteTemplates() {
		LoggingFW.log(20000, this, "Will load templates from remote site.");
		final SyncherClient syncher = new SyncherClient();
		// Remote templates go straight into the main list; this method does not index them by
		// category.
		syncher.loadRemoteTemplates((List) this.templates);
	}

	private void initialize() {
		if (!AppConfig.getInstance().isHostBased()) { return; }
		if (SiteResolver.getInstance().isStandalone()) {
			loadLocalTemplates();
		} else {
			loadRemoteTemplates();
		}
	}
}
