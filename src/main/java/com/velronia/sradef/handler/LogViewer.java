package com.velronia.sradef.handler;

import config.AppConfig;

import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import app.util.CommonUtils;

/**
 * The hidden log viewer operation (BootLoader.addHiddenHandlers, "vLogs" by default):
 * lists the files of the logs folder in the data folder and shows the one named by
 * the parameter f as text.
 */
public class LogViewer extends WorkerHandler {

	@Override
	public boolean handle() {
		File logFolder = new File(AppConfig.getInstance().getDataDir() + "logs");
		String fileName = request.getParameter("f");
		if (fileName != null && fileName.length() > 0) {
			// Only a file directly inside the logs folder
			return serveFile(new File(logFolder, new File(fileName).getName()), false);
		}

		File[] files = logFolder.listFiles();
		StringBuilder html = new StringBuilder("<html><head><title>Log files</title></head><body><h2>Log files</h2>\r\n");
		if (files == null || files.length == 0) {
			html.append("No log files found in ").append(CommonUtils.htmlEncode(logFolder.getAbsolutePath(), false));
		} else {
			Arrays.sort(files);
			html.append("<table>\r\n");
			for (File oneFile : files) {
				if (!oneFile.isFile()) continue;
				html.append("<tr><td><a href='app?operation=").append(encode(worker.getCurrentOperation()))
						.append("&f=").append(encode(oneFile.getName())).append("'>")
						.append(CommonUtils.htmlEncode(oneFile.getName(), false)).append("</a></td><td>")
						.append(CommonUtils.formatFileSize(oneFile.length())).append("</td><td>")
						.append(CommonUtils.formatDateAndTime(oneFile.lastModified())).append("</td></tr>\r\n");
			}
			html.append("</table>\r\n");
		}
		displayRawHtml(html.append("</body></html>").toString());
		return true;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
