package web;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import config.AppConfig;
import com.velronia.syncrify.client.ClientException;
import app.regex.RegexMatch;
import app.regex.RegexUtils;
import app.util.CommonUtils;

/**
 * This class provides method to fetch external pages from a remote site. When a page is requested, page content is read from the remote site, relative links are rewritten to absolute links on that site and the result is cached on disk.
 */
public class ExternalPageCache {

	private static ExternalPageCache instance = null;
	/**
	 * getDataDir() is joined without a separator, so it must end with one for the cache folder to
	 * sit inside it.
	 */
	private static final String cacheFolder = new StringBuilder(String.valueOf(AppConfig.getInstance().getDataDir())).append("ExternalWebCache/").toString();
	/**
	 * Maps each URL to its cache file name; it lives only in memory, which is why files from an
	 * earlier run are purged.
	 */
	private Hashtable<String, String> fileNames = new Hashtable<String, String>(11);

	private ExternalPageCache() {
		/*---- Make sure the folder exists ----*/
		File folder = new File(cacheFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		/*---- Clean out ----*/
		purgeFiles();

	}

	private String resolveUrl(URL parentUrl, String childPath) {

		/*---- Now, fix the path components ----*/
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(parentUrl.getProtocol()).append("://");
		buffer.append(parentUrl.getHost());

		/*---- Ok, Port is a tricky thing. If the parent URL did not mention a port, URL.getPort() will return (-1). But if it was mentioned in case parent URL was http://www.example.com:80/video/ URL.getPort() will
		 * return 80 -------*/
		if (parentUrl.getPort() > 0) {
			buffer.append(":").append(parentUrl.getPort());
		}

		if (childPath.startsWith("/")) {
			/*---- The link is absolute to host. Like <a href="/index.html"> ----*/
			buffer.append(childPath);

		} else {

			/*---- Append the path from parent URL ----*/
			String existingPath = parentUrl.getPath();

			if ((existingPath != null) && (existingPath.length() > 0)) {

				/*---- Find the last slash char. For http://example.com/image/myImages/flowers/hibiscus.html, we want to cut off "hibiscus.html" ----*/
				int lastSlash = existingPath.lastIndexOf('/');
				// A slash only at index 0 (path "/page.html") takes the else branch and still
				// gives "/" plus childPath.
				if (lastSlash > 0) {

					/*---- The external src is relative to the parent. Append the last portion to the existing path. ---*/
					if (childPath.length() > 0) {
						buffer.append(existingPath.substring(0, (lastSlash + 1))).append(childPath);
					} else {
						// An empty childPath gives the parent's directory without its trailing
						// slash, e.g. /video.
						buffer.append(existingPath.substring(0, (lastSlash)));
					}
				} else {

					/*---- There wasn't a slash character. So, just append a slash character. ---*/
					buffer.append("/");
					buffer.append(childPath);
				}
			} else {
				buffer.append("/").append(childPath);
			}
		}

		return buffer.toString();

	}

	/**
	 * Given a URL, returns content for that file. If a cached copy is available, then it may be returned instead of fresh content from the external site.
	 * 
	 * @param urlString is the full URL of a page to be fetched
	 * @param hours is the number of hours before the cache copy is considered expired.
	 */
	public String fetchPage(String urlString, int hours) {

		/*-------------------------------------------------------------------*/
		/*---- If a cached copy of the file is available, then return it ----*/
		/*-------------------------------------------------------------------*/
		String localFileName = fileNames.get(urlString);
		String data = null;
		if (localFileName != null) {

			/*---- A cached copy exists. Check the expiry of the cached copy. If a cached copy is still valid, use it else request an update. ----*/
			try {
				// A cached entry is served while the expiry parsed from its name is not in the
				// past; any parse or read failure falls through to a fresh fetch.
				if (CommonUtils.parseLongStrict(localFileName) >= System.currentTimeMillis()) {
					data = CommonUtils.readFileToString(new StringBuilder(String.valueOf(cacheFolder)).append(localFileName).toString());
					return data;
				} else {
					localFileName = null;
				}

			} catch (ClientException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				localFileName = null;
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				localFileName = null;
			}
		}

		/*------------------------------------------------------------------------------------------*/
		/* No valid cached copy; fetch a fresh one */
		/*------------------------------------------------------------------------------------------*/
		if (localFileName == null) {
			/*---- The file name holds the expiry time of the cached copy ----*/
			try {
				data = CommonUtils.fetchUrl(urlString);
				// 3600000L keeps the product in long; hours = 2 adds 7,200,000 ms, and 0 or less
				// makes the copy stale at once.
				long fileTime = System.currentTimeMillis() + (3600000L * hours);

				// The name is the expiry time in milliseconds, e.g. 8200000.html.
				String fileName = new StringBuilder(String.valueOf(fileTime)).append(".").append("html").toString();

				/*---- Convert all relative references in the file ----*/
				data = rewriteLinks(urlString, data);

				// Links are rewritten before writing, so the cached copy already holds absolute
				// links; a superseded file for this URL stays on disk until the next purge.
				CommonUtils.writeString(new File(new StringBuilder(String.valueOf(cacheFolder)).append(fileName).toString()), data);

				/*---- Save the filename ----*/
				fileNames.put(urlString, fileName);

				return data;

			} catch (ClientException e) {
				// Fetch failures come back as text starting with "Error: ", and nothing is cached.
				return new StringBuilder("Error: ").append(e.getMessage()).toString();
			}
		}

		return "Error: Could not fetch data from the target server. ";
	}

	private String rewriteLinks(String urlString, String data) {

		URL parentUrl;
		try {
			parentUrl = new URL(urlString);
		} catch (MalformedURLException e1) {
			LoggingFW.log(40000, this, e1.getMessage(), e1);
			// An unparsable URL leaves the page unchanged.
			return data;
		}

		/*-------------------------------------------------------------------------------------*/
		/*---- If debug is enabled, then output details concerning the parent URL ----*/
		/*-------------------------------------------------------------------------------------*/
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, new StringBuilder("File: ").append(parentUrl.getFile()).toString());
			LoggingFW.log(10000, this, new StringBuilder("Host: ").append(parentUrl.getHost()).toString());
			LoggingFW.log(10000, this, new StringBuilder("Path: ").append(parentUrl.getPath()).toString());
			LoggingFW.log(10000, this, new StringBuilder("Query: ").append(parentUrl.getQuery()).toString());
			LoggingFW.log(10000, this, new StringBuilder("Protocol: ").append(parentUrl.getProtocol()).toString());
			LoggingFW.log(10000, this, new StringBuilder("Port: ").append(parentUrl.getPort()).toString());
		}

		/*-------------------------------------------------------------------------------------------------*/
		/* Now, using a regex, find all the "href= ... " and "src = ..." values inside the data buffer */
		/*-------------------------------------------------------------------------------------------------*/
		List<RegexMatch> result = new ArrayList<RegexMatch>(10);
		// Captures the attribute name, an optional quote and the value up to a quote, space or
		// '>'; only lower-case href and src match.
		String regex = "(\\bhref[\\s]*=[\\s]*['\"]?[^>'\" ]*)|(\\bsrc[\\s]*=[\\s]*['\"]?[^>'\" ]*)";
		int total = RegexUtils.findAll(data, regex, result);

		/*---- Nothing to rewrite ----*/
		if (total == 0) {
			return data;
		}

		// Matches must come in ascending, non-overlapping order, since each step copies from
		// charCopiedSoFar up to the next match start; the extra 1024 chars leave room for longer
		// links.
		StringBuffer finalResult = new StringBuffer(data.length() + 1024);
		int charCopiedSoFar = 0;

		/*---- Now, examine each match. Is it an absolute URL or a relative one? ----*/
		for (int i = 0; i < result.size(); i++) {

			/*---- Copy over what originally preceded this match string ----*/
			finalResult.append(data.substring(charCopiedSoFar, result.get(i).getStart()));

			/*---- Get the candidate link name.---*/
			String linkCandidate = result.get(i).getMatchedText();
			if ((linkCandidate.indexOf("://") > 0) || linkCandidate.matches("(?is)(src|href)\\s*=\\s*['\"]?(#|//|[a-z][a-z0-9+.\\-]*:).*")) {

				/*---- Ok, it has protocol section. Copy over to the stream as is. ---*/
				finalResult.append(data.substring(result.get(i).getStart(), result.get(i).getEnd()));

				/*---- Save the position of the last character ----*/
				charCopiedSoFar = result.get(i).getEnd();

			} else {

				/*---- Remove the "src = '" or "href = '" part ----*/
				String justLink = CommonUtils.stripLeadingMatch("(src[\\s]*=[\\s]*['\"]?)|(href[\\s]*=[\\s]*['\"]?)", linkCandidate);

				/*---- This is a relative link.---*/
				String modifiedLink = resolveUrl(parentUrl, justLink);

				/*---- Now, copy the value into the data stream and replace the link ---*/
				int lengthDiff = linkCandidate.length() - justLink.length();

				/*---- Copy out the leading part of the string ----*/
				finalResult.append(data.substring(result.get(i).getStart(), (result.get(i).getStart() + lengthDiff)));
				// The stripped prefix is kept: for href="img/a.png (15 chars) the link is 9 chars,
				// so the 6-char href=" stays and the resolved link follows; the closing quote lies
				// past the match and goes out with the next chunk.
				finalResult.append(modifiedLink);

				/*---- Update the leading indicator ----*/
				charCopiedSoFar = result.get(i).getEnd();

			}
		}

		/*---- Copy the rest ----*/
		finalResult.append(data.substring(charCopiedSoFar));

		return finalResult.toString();
	}

	/**
	 * Retrieves a singleton object for the external page cache. The first time this method is called, an object is instantiated in memory. On subsequent calls, this object reference is returned from memory.
	 * 
	 * @return ExternalPageCache, a singleton object.
	 */
	public static ExternalPageCache getInstance() {

		/*---- If needed, create a new object ----*/
		if (instance == null) {
			instance = new ExternalPageCache();
		}

		return instance;
	}

	private void purgeFiles() {
		// Runs only at construction, so files from a previous run are gone before any lookup.
		File folder = new File(cacheFolder);
		File[] files = folder.listFiles();

		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}

	}

}
