<%@ page contentType="text/html; charset=UTF-8" import="com.velronia.syncrify.client.web.WebJobRunner" %>
<%	WebJobRunner job = WebJobRunner.getInstance(); %>
<table class="grid">
	<tr><td>Profile</td><td><%= job.getProfileName() %></td></tr>
	<tr><td>Started</td><td><%= job.getJobStartTime() %></td></tr>
	<tr><td>Done</td><td><%= job.getPercentComplete() %> %<%= job.isJobCompleted() ? " (finished)" : "" %></td></tr>
	<tr><td>Status</td><td><%= job.getLastDisplayMessage() %></td></tr>
	<tr><td>Folder <%= job.getTotalTLFCountStr() %></td><td><%= job.getCurrentTLFName() %></td></tr>
	<tr><td>Processing</td><td><%= job.getCurrentFolder() %></td></tr>
	<tr><td>Last file</td><td><%= job.getLastFileProcessed() == null ? "" : job.getLastFileProcessed() %></td></tr>
	<tr><td>Files transferred</td><td><%= job.getTotalFilesTransfered() %></td></tr>
	<tr><td>Bytes transferred</td><td><%= job.getTotalBytesTransferred() %></td></tr>
	<tr><td>Requests</td><td><%= job.getHttpRequests() %></td></tr>
	<tr><td>Threads</td><td><%= job.getThreadCount() %> / <%= job.getTotalThreads() %></td></tr>
	<tr><td>Errors</td><td><%= job.getTotalErrors() %></td></tr>
<%	if (job.getLastError() != null) { %><tr><td>Last error</td><td class="redT"><%= job.getLastError() %></td></tr><% } %>
<%	if (job.getLastInfo() != null) { %><tr><td>Last message</td><td><%= job.getLastInfo() %></td></tr><% } %>
</table>
