package app.dr;

import config.AppConfig;

import com.velronia.syncrify.util.RepositoryExceptionConfig;

import usermanagement.UserMappingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util.CommonUtils;
import app.util.DelimitedTokens;

/**
 * This class maps path of a file on primary server to a path on backup or slave servers.
 * Configuration files are mapped to their fixed locations on this server.
 * Exception file resides under configuration folder of Syncrify and is named DRPathExceptions.txt.
 * Each line of this file has a primary path, followed by a pipe character, followed by path on slave.
 * <code>
 * c:\srvdata\|/dr/
 * /srvdata/users/|/dr/
 * </code>
 * The first line whose primary path is a prefix of the file path (ignoring case)
 * determines the backup path.
 *
 */
public class DRPathMapper {

	private static DRPathMapper instance = null;

	public static DRPathMapper getInstance() {
		if (instance == null) {
			instance = new DRPathMapper();
		}

		return instance;
	}

	private long lastModified = 0;
	List<DelimitedTokens> exceptions = null;

	/**
	 * Constructor, used internally
	 */
	private DRPathMapper() {

	}

	/**
	 * The option bits are tested in the order 4, 8, 32, 64, and the first set bit wins. For
	 * example, 12 maps to AppConfig.xml. Values with none of these bits, such as 128 or 256, go
	 * through the exception-file mapping.
	 */
	public String mapPath(String path, int options) {

		if ((options & 4) == 4) {
			// AppConfig file goes to the config folder
			return new StringBuilder().append(
					AppConfig.getInstance().getConfigPath())
					.append(CommonUtils.fileSeparator).append("AppConfig.xml").toString();
		}

		if ((options & 8) == 8) {
			// figure out where user-mapping file is loaded from
			return UserMappingManager.getInstance().getMappingFilePath();
		}

		if ((options & 32) == 32) {
			// umap.dat goes to the config folder
			return new StringBuilder().append(
					AppConfig.getInstance().getConfigPath())
					.append(CommonUtils.fileSeparator).append("umap.dat").toString();
		}

		if ((options & 64) == 64) {
			// it's a repository exception file, it should be saved in a proper
			// location on the backup server
			return RepositoryExceptionConfig.getInstance().getExceptionFile()
					.getPath();
		}

		// Called on every mapping, but the file is parsed again only when its modification time is
		// newer than the last load.
		this.loadExceptions();
		// Stays null while DRPathExceptions.txt has never existed, in which case every path maps
		// to itself.
		if (exceptions == null)
			return path;

		// Matching ignores case, but the rest of the path keeps its case. For example,
		// "C:\SrvData\a.txt" with the line "c:\srvdata\|/dr/" becomes "/dr/a.txt".
		String lcPath = path.toLowerCase();
		for (int i = 0; i < exceptions.size(); i++) {
			String pathOnPrimary = exceptions.get(i).getToken(0).trim()
					.toLowerCase();
			if (lcPath.startsWith(pathOnPrimary)) {
				return exceptions.get(i).getToken(1).trim()
						+ path.substring(pathOnPrimary.length());
			}
		}

		return path;
	}

	private void loadExceptions() {
		// load exceptions from its file
		File exceptionFile = new File(AppConfig.getInstance().getConfigPath(),
				"DRPathExceptions.txt");

		// A missing file reports 0, which is never newer. If the file is deleted, the previously
		// loaded list stays in use.
		if (exceptionFile.lastModified() > lastModified) {
			List<String> exceptionLine = new ArrayList<String>();

			lastModified = exceptionFile.lastModified();
			CommonUtils.loadSet(exceptionLine, exceptionFile);
			// The list is replaced as a whole. Lines with fewer than two "|" tokens are dropped,
			// and any tokens after the second are ignored.
			exceptions = new ArrayList<DelimitedTokens>();

			for (int i = 0; i < exceptionLine.size(); i++) {
				DelimitedTokens tokens = new DelimitedTokens(
						exceptionLine.get(i), "|");
				if (tokens.countTokens() > 1) {
					exceptions.add(tokens);
				}
			}
		}
	}
}
