package com.velronia.syncrify.client.web;

/**
 * Operation fd: shows the progress of the file-diff report that ActualSyncClient.runFileDiffReport started
 * (WebClient.getFileDiffData) and, once it is done, links to the report (app?p=downloadFD). st=abort stops it.
 */
public class FileDiffHandler extends SyncrifyClientWebHandler {

	@Override
	protected void dealWithIt() {
		FileDiffDataHolder fdData = WebClient.getInstance().getFileDiffData();
		if (fdData == null) {
			setError("No data available");
			displayHome();
			return;
		}

		String st = request.getParameter("st");
		if (st != null && st.equals("abort")) {
			fdData.abortRunning();
		}

		if (fdData.errorMessage != null) {
			setError(fdData.errorMessage);
		} else if (fdData.isFileDiffRunning() && !fdData.isAborted()) {
			request.setAttribute("fdRunning", "true");
		}
		if (fdData.isFileDiffCompleted() && fdData.reportFile != null) {
			request.setAttribute("fdReportName", fdData.reportFile.getName());
		}
		request.setAttribute("fdStatus", fdData.statusMessage == null ? "" : fdData.statusMessage);
		dispatchToJsp("FileDiffReport.jsp");
	}
}
