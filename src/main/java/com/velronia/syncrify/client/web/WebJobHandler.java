/*
 * Routes each request for the background-job pages by its "st" parameter to a handler that reads
 * the WebJobRunner and ThroughputTracker singletons and forwards to a JSP page, to the "door"
 * handler, or replies with plain text. Status display hands over to the job-finished page once the
 * runner reports the job complete, counting each such display in an instance field that only
 * increases here. Two branches create test activity: a thread that drives progress from 0 to 100,
 * and random throughput records.
 */
package com.velronia.syncrify.client.web;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ThroughputTracker;
import com.velronia.syncrify.client.ClientEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.util.CommonUtils;

public class WebJobHandler extends SyncrifyClientWebHandler {
	private static final String LOG_STR = "WebJobHandler";

	/**
	 * This counts the number of times Job-finished page is displayed. Once it exceeds
	 * 1000, the request is passed on to "door" instead. 
	 */
	private int jobFinishedIterationCount = 0;

	/**
	 * Sets the background job to be aborted
	 */
	private void abortJob() {
		WebJobRunner.getInstance().abortJob();
		
		// Only the abort request is made before the status is shown, so the reply may still be the
		// running-status page or, once the job is done, the finished page.
		setSuccess();

		displayJobStatus();
	}
	
	/**
	 * Handles the request based on the "st" parameter
	 */	
	@Override
	protected void dealWithIt() {
		
		// A missing or unmatched "st" value falls through to the status display.
		String st   = request.getParameter("st");
		if ( st != null && st.equals("d")) {
			displayJobDetails();
		} else if ( st != null && st.equals("dummy")) {
			startDummyData();
		} else if ( st != null && st.equals("jf")) {
			displayJobFinishedPage();
		} else if ( st != null && st.equals("djl")) {
			displayJobLog();
		} else if ( st != null && st.equals("abort")) {
			abortJob();
		} else if ( st != null && st.equals("iog")) {
			updateIOGraph();
		} else if ( st != null && st.equals("afd")) {
			addFakeData();
		} else if ( st != null && st.equals("dg")) {
			showGraphData();
		} else {
			displayJobStatus();
		}		
	}
	

	private void showGraphData() {
		setFullPage();
		request.setAttribute("debuggingRequest", "true");
		dispatchToJsp("GraphTester.jsp");
	}

	
	private void addFakeData() {
		// The session value is stored as a string and written back unchanged at the end, so
		// lastMinute keeps its first value.
		int lastMinute = request.getSession().getAttribute("deleteThis") == null ? 0 
				: Integer.parseInt((String)request.getSession().getAttribute("deleteThis"));
		
		
		ThroughputTracker.getInstance();
		// The fake block is delayed by a random number of seconds taken from randomInt(1, 15) and
		// multiplied by 1000.
		int sleepTime = (int)(CommonUtils.randomInt(1, 15) * 1000L );
		CommonUtils.sleepMillis(sleepTime);
		
		
		long blockStartTime = System.currentTimeMillis();
		long bytes = CommonUtils.randomInt(1000000, 10000000);
		int beforeCount = ThroughputTracker.getInstance().getBlockCount();

		// All three records share one start time. The network figures are offsets of the disk
		// figure, so bytes 2000000 records 2500000 received and 6000000 sent.
		ThroughputTracker.getInstance().record( blockStartTime, bytes, ThroughputTracker.IoType.iotLocalDisk );
		ThroughputTracker.getInstance().record( blockStartTime, bytes + 500000L, ThroughputTracker.IoType.iotNetworkReceived );
		ThroughputTracker.getInstance().record( blockStartTime, bytes + 4000000L, ThroughputTracker.IoType.iotNetworkSend );


		
		int after = ThroughputTracker.getInstance().getBlockCount();
		
		LoggingFW.log(10000, LOG_STR, "Added fake data. lastMinute: " + lastMinute + ", before count: " + beforeCount + ", after count: " + after);
		
		request.getSession().setAttribute("deleteThis", "" + lastMinute);
		displayText("Okay");
	}


	/**
	 * Updates a graph with data points and their labels. 
	 */
	private void updateIOGraph() {
		LoggingFW.log(10000, LOG_STR, "Updating graph...");

		int lastIndexInMgr = ThroughputTracker.getInstance().getBlockCount() - 1;
		
		// With no blocks recorded, no graph attributes are set, but the JSP is still dispatched.
		if (  lastIndexInMgr >= 0 ) {
			
			List<String> dataArray = new ArrayList<String>();
			List<String> labelArray = new ArrayList<String>();
			
			
			int total = ThroughputTracker.getInstance().getBlockCount();
			int starting = 0;
			
			int maxDataPoints = 
					ClientEnvironment.getInstance().getIntProperty("max.data.points.graph", 60); 
			
			// Only the newest blocks are kept. For example, with total 75 and the default maximum
			// of 60, starting is 15 and indices 15 to 74 give 60 points.
			if ( total > maxDataPoints ) {
				starting = total - maxDataPoints;
			}
			for( int i=starting; i < total; i++ )  {
				dataArray.add( ThroughputTracker.getInstance().getBlockSummary(i));
				LoggingFW.log(10000, LOG_STR, 
						"Data point: " + i + " - " + ThroughputTracker.getInstance().getBlockSummary(i));
				labelArray.add( ThroughputTracker.getInstance().getBlockTime(i));
			}
			
			request.setAttribute("graphData", dataArray);
			request.setAttribute("graphTime", labelArray);
		}
		
		dispatchToJsp("IOGraphData.jsp");
	}


	private void displayJobDetails() {	
		dispatchToJsp("ClientJobDetails.jsp");
	}


	private void displayJobFinishedPage() {
		String question = null;
		
		// Polls five times and sleeps 100 ms after each null answer, about half a second at most.
		// The answer from the last call is the one used.
		for ( int i=0; i<5; i++ ) {
			question = WebJobRunner.getInstance().getJobCompletionQuestion();
			
			if ( question == null ) {
				CommonUtils.sleepMillis(100);
			}
		}
		
		if ( question == null ) {
			
			LoggingFW.log(20000, this, 
					"Unable to fetch Job completion question after 1/2 second. Will display home page.");
			
			setFullPage();
			dispatchToJsp("ClientJobStatus.jsp");
			
			return;
		}
		
		request.setAttribute("question", question);
		request.setAttribute("panelTitle", WebJobRunner.getInstance().getJobCompletionTitle());
		dispatchToJsp("DisplayJobFinished.jsp");
		
	}

	private void displayJobLog() {
		request.setAttribute("backupLogStr",   WebJobRunner.getInstance().getBackupLog());
		dispatchToJsp("BackupLog.jsp");
	}

	private void displayJobStatus() {

		// This check comes before the completion test, so it sends the request to "door" even
		// while the job counts as completed.
		if ( WebJobRunner.getInstance().isNoNeedToDisplayLogAtTheEndOfAJob() ) {
			LoggingFW.log(20000, this, "No need to display Job Log");
			worker.processRequest("door", request, response);
			return;
		}
		
		if ( WebJobRunner.getInstance().isJobCompleted() ) {
			
			// The count is checked before it is incremented. Values 0 to 1000 allow 1001
			// finished-page displays, and once it reaches 1001 later requests go to "door".
			if ( jobFinishedIterationCount > 1000 ) {
				worker.processRequest("door", request, response);
				return;				
			}
			jobFinishedIterationCount++;
			
			LoggingFW.log(20000, LOG_STR, 
					"Displaying finished job");
			
			displayJobFinishedPage();
			return;
		}
		
		setFullPage();
		dispatchToJsp("ClientJobStatus.jsp");		
	}

	private void startDummyData() {
		
		// The runner is reset before the thread starts, so the status shown below reflects the new
		// run.
		WebJobRunner.getInstance().resetRunner();

		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Runs 101 steps 500 ms apart, about 50 seconds, and on abort sets progress to 100
				// before stopping.
				for ( int i=0; i<=100; i++ ) {
					
					WebJobRunner.getInstance().updatePercentComplete(i);
					
					if ( WebJobRunner.getInstance().isBackupAborted() ) {
						WebJobRunner.getInstance().updatePercentComplete(100);
						break;
					}
					
					WebJobRunner.getInstance().displayStatus("Processing " + i + " at " + CommonUtils.currentDateTimeString());
					
					CommonUtils.sleepMillis( 500 );
				}
			}
		};
		
		new Thread( task ).start();	
		
		displayJobStatus();
	}
	
}
