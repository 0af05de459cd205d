/*
 * Holds the metadata of one page template folder and decides whether that folder is usable.
 * loadMeta reads Template.meta, checks variable syntax in Header.jsp and Footer.jsp, checks that
 * Header, Footer and CenterBody exist, checks Header.jsp for four required lines, and finally
 * copies in a missing extendedStyles.css. A failed step returns false, usually after setting
 * errorMessage and, when deleteInvalidFolder is true, deleting the folder. Instances sort by the
 * version number in their folder name, so TemplateRegistry's list puts the newest first.
 */
package template;

import app.regex.RegexMatch;

import config.AppConfig;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import app.regex.RegexUtils;
import app.util.CommonUtils;

public class TemplateInfo implements Comparable {

	/**
	 * Set by loadMeta once Template.meta has been read; compareByVersion and applyExtendedStyles
	 * both depend on it.
	 */
	private File templateDir;
	private String description, mainCategory, subCategory, templateName;

	// The following are not part of meta data
	private boolean loaded = false;
	private String errorMessage;
	private boolean patched = false;
	private boolean visible = true;
	private boolean modified = false;	// Whether this template was modified

	public TemplateInfo() { }

	/**
	 * Compares by the number after the first underscore in the folder names;
	 * the higher number sorts first. A name without an underscore sorts after
	 * one with it. If the numbers cannot be parsed, the one that has been
	 * last modified sorts first.
	 */
	public int compareByVersion(final TemplateInfo other) {
		// Both instances need templateDir set, because the folder names come from it.
		final String curName = this.templateDir.getName();
		final String otherName = other.templateDir.getName();

		final int pos1 = curName.indexOf('_');
		final int pos2 = otherName.indexOf('_');

		if ((pos1 == -1) && (pos2 == -1)) { return 0; }
		if (pos1 == -1) { return 1; }
		if (pos2 == -1) { return -1; }

		try {
			// Everything after the first underscore must parse as an integer. Comparing 'Blue_12'
			// with 'Blue_3' gives 12 > 3, so the result is -1 and Blue_12 sorts first. 'Blue_v2'
			// or 'Blue_1_2' throws, which falls through to the modification times.
			final int seq1 = Integer.parseInt(curName.substring(pos1 + 1));
			final int seq2 = Integer.parseInt(otherName.substring(pos2 + 1));

			return seq1 > seq2 ? -1 : (seq1 < seq2 ? 1 : 0);

		} catch (final Exception e) { }

		/*
		 * We have no numbers. So let's see if one of them was modified last
		 * and put the most recently updated one first
		 */
		if (this.templateDir != null && other.templateDir != null) {
			final long mod1 = this.templateDir.lastModified();
			final long mod2 = other.templateDir.lastModified();
			return mod1 > mod2 ? -1 : (mod1 < mod2 ? 1 : 0);
		} else {
			return 0;
		}
	}

	private boolean validateHeaderFile(final File headerJSPFile, final StringBuffer errorBuffer) {
		// Every required line is checked rather than stopping at the first one missing, so
		// errorBuffer gets one message per missing line. The checks are exact substring searches,
		// so spacing and quotes must match character for character.
		boolean everyThingIsOkay = true;
		final String line1 = "<%@page import=\"com.velronia.sradef.util.HostProfileManager, com.velronia.sradef.config.*\"%>";
		final String line2 = "<%@ include file=\"HeaderVariables.jsp\" %>";
		final String line3 = "<%@ include file=\"CommonHead.jsp\" %>";
		final String line4 = "<%@ include file=\"EditorBar.jsp\" %>";

		String fileText;
		try {
			fileText = CommonUtils.readFileToString(headerJSPFile);

			if (fileText.indexOf(line1) < 0) {
				errorBuffer.append("Header.jsp file MUST contain a line that reads<br><code>" + line1 + "</code>");
				everyThingIsOkay = false;
			}
			if (fileText.indexOf(line2) < 0) {
				errorBuffer.append("Header.jsp file MUST contain a line that reads<br><code>" + line2 + "</code>");
				everyThingIsOkay = false;
			}
			if (fileText.indexOf(line3) < 0) {
				errorBuffer.append("Header.jsp file MUST contain a line that reads<br><code>" + line3 + "</code>");
				everyThingIsOkay = false;
			}
			if (fileText.indexOf(line4) < 0) {
				errorBuffer.append("Header.jsp file MUST contain a line that reads<br><code>" + line4 + "</code>");
				everyThingIsOkay = false;
			}

		} catch (final IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			errorBuffer.append(e.getMessage());
			return false;
		}
		return everyThingIsOkay;
	}

	/**
	 * Checks that every $SYN_VAR( reference in the file is followed by a
	 * closing parenthesis and a dollar sign.
	 */
	private boolean validateVariables(final File dataFile, final StringBuffer errorLog) {
		String data, regex;

		try {
			data = CommonUtils.readFileToString(dataFile);

			// Matches '$SYN_VAR(' followed by all characters up to, but not including, the next
			// ')'.
			regex = "\\$SYN_VAR\\([^\\)]*";
			final List<RegexMatch> results = new ArrayList<RegexMatch>();
			RegexUtils.findAll(data, regex, results);

			for (int i = 0; i < results.size(); i++) {
				final RegexMatch oneResult = results.get(i);

				final int expectedDollarPosition = oneResult.getEnd() + 1;
				// When the computed position lies past the end of the data, nothing is reported
				// for that match. The first bad reference ends the scan, so each file adds at most
				// one message.
				if (data.length() > expectedDollarPosition) {
					if (data.charAt(expectedDollarPosition) != '$') {
						errorLog.append(oneResult.getMatchedText() + ") does not appear to end in a Dollar sign.");
						return false;
					}
				}
			}
		} catch (final IOException e) {
			errorLog.append(e.getMessage());
			return false;
		}
		return true;
	}

	private boolean validateTemplateFiles(final String path, final StringBuffer errorLog) {
		final File headerJSPFile = new File(path + CommonUtils.fileSeparator + "Header.jsp");
		final File footerJSPFile = new File(path + CommonUtils.fileSeparator + "Footer.jsp");

		// The boolean results are ignored, and success depends only on errorLog staying empty.
		// errorLog must therefore be empty on entry, as the new buffer from loadMeta is. Both
		// files are always checked, so messages from each can appear together.
		validateVariables(headerJSPFile, errorLog);
		validateVariables(footerJSPFile, errorLog);

		if (errorLog.length() == 0) { return true; }
		return false;

	}

	public String getMainCategory() { return this.mainCategory; }

	/**
	 * Loads the Template.meta file of one template folder and validates the template.
	 *
	 * @param templateDirectory
	 */
	public boolean loadMeta(final File templateDirectory, final boolean deleteInvalidFolder) {
		// A missing meta file logs and returns false without setting errorMessage.
		final File metaFile = new File(templateDirectory.getPath() + CommonUtils.fileSeparator + "Template.meta");
		if (!metaFile.exists()) {
			LoggingFW.log(30000, this, "The meta data file for template " + templateDirectory.getName() + " is missing. Will remove it");
			if (deleteInvalidFolder) {
				CommonUtils.deleteRecursive(templateDirectory);
			}
			return false;
		}

		final Properties metaData = new Properties();
		try {
			final FileReader reader = new FileReader(metaFile);
			metaData.load(reader);
			reader.close();

			this.templateName = metaData.getProperty("TemplateName");
			this.mainCategory = metaData.getProperty("MainCategory");
			this.subCategory = metaData.getProperty("SubCategory");
			this.description = metaData.getProperty("Description");
			// templateDir is assigned before the field checks, so it stays set even when the
			// template is rejected.
			this.templateDir = templateDirectory;

			if ((this.templateName == null) ||
					(this.mainCategory == null) ||
					(this.subCategory == null) ||
					(this.description == null) ||
					(this.templateName.length() == 0) ||
					(this.mainCategory.length() == 0) ||
					(this.subCategory.length() == 0) ||
					(this.description.length() == 0)) {
				LoggingFW.log(30000, this, "The meta data file for template " + templateDirectory.getName() + " is invalid");
				this.errorMessage = "Template.meta data file MUST contain TemplateName, MainCategory, SubCategory," +
						" Description fields and they should not be empty.";
				if (deleteInvalidFolder) {
					CommonUtils.deleteRecursive(templateDirectory);
				}
				return false;
			}

			final StringBuffer errorLog = new StringBuffer();
			// Variable errors are checked before the files are confirmed to exist, and unlike most
			// other failures they never delete the folder, whatever deleteInvalidFolder says.
			if (!validateTemplateFiles(templateDirectory.getPath(), errorLog)) {
				LoggingFW.log(40000, this, "Variable in template " + templateDirectory.getPath() + " are not correct. " + errorLog.toString());
				this.errorMessage = "An error occurred in selecting this template. " + errorLog.toString();
				return false;
			}

			/*
			 * Now that we have meta data, let's make sure that the minimum required files
			 * Header, Footer and Center body exist
			 */
			final File headerJSPFile = new File(templateDirectory.getPath() + CommonUtils.fileSeparator + "Header.jsp");
			final File footerJSPFile	= new File(templateDirectory.getPath() + CommonUtils.fileSeparator + "Footer.jsp");
			final File centerBodyFile	= new File(templateDirectory.getPath() + CommonUtils.fileSeparator + "CenterBody.jsp");
			if (!(headerJSPFile.exists() && footerJSPFile.exists() && centerBodyFile.exists())) {
				// Either one of them is missing
				LoggingFW.log(30000, this, "Either Header, Footer or CenterBody file is missing for " + templateDirectory.getName() + " is invalid");
				this.errorMessage = "Either Header, Footer or CenterBody file is missing for " + templateDirectory.getName() + " is invalid";
				if (deleteInvalidFolder) {
					CommonUtils.deleteRecursive(templateDirectory);
				}
				return false;
			}

			final StringBuffer errorBuffer = new StringBuffer();
			if (!validateHeaderFile(headerJSPFile, errorBuffer)) {
				LoggingFW.log(30000, this, "Error in template: " + templateDirectory.getPath() + ". File: " + headerJSPFile.getName() + ". " + errorBuffer.toString());
				this.errorMessage = "Error in " + headerJSPFile.getName() + ". " + errorBuffer.toString();
				if (deleteInvalidFolder) {
					CommonUtils.deleteRecursive(templateDirectory);
				}
				return false;
			}

			// The stylesheet patch runs only after every check has passed, and a failed copy is
			// logged without failing the load.
			applyExtendedStyles();
			this.loaded = true;
		} catch (final IOException e) {
			// An I/O error while reading Template.meta returns false without deleting the folder
			// or setting errorMessage.
			LoggingFW.log(40000, this, "Could not load Template for " + templateDirectory.getName() + ". " + e.getMessage(), e);
			return false;
		}
		return true;
	}

	private void applyExtendedStyles() {

		final File extendedFile = new File(this.templateDir.getPath() + CommonUtils.fileSeparator + "resources/" + "extendedStyles.css");
		// An existing stylesheet is never overwritten; a copy is made only when the file is
		// missing.
		if (extendedFile.exists()) { return; }

		/*
		 * The template lacks the stylesheet; copy it from the templatePatch folder.
		 */
		final File patchFile = new File(AppConfig.getInstance().getDataDir() + "templatePatch" + CommonUtils.fileSeparator + "extendedStyles.css");
		if (patchFile.exists()) {
			try {
				CommonUtils.copyFile(patchFile, extendedFile);
				LoggingFW.log(20000, this, "Patching template: " + this.templateDir.getPath());
			} catch (final IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		} else {
			// With no patch source either, the template still loads, and only an error is logged.
			LoggingFW.log(40000, this, "extendedStyles.css was not found in the templatePatch folder.");
		}
	}

	/**
	 * The cast means sorting a collection that holds any other element type throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(final Object o) { return compareByVersion((TemplateInfo)o); }
}
