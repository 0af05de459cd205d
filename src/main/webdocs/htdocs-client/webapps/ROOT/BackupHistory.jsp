<%@ include file="/WEB-INF/Header.jspf" %>
<%@ page import="com.velronia.syncrify.client.web.CalendarCell" %>
<h2>Backup history: ${currentMonthYear}</h2>
<p>Last ran: ${lastRan}<br>Next run: ${nextRun}</p>
<table class="grid">
	<tr><th>Sun</th><th>Mon</th><th>Tue</th><th>Wed</th><th>Thu</th><th>Fri</th><th>Sat</th></tr>
<%	@SuppressWarnings("unchecked") List<CalendarCell> cells = (List<CalendarCell>) request.getAttribute("calData");
	for (int i = 0; cells != null && i < cells.size(); i++) {
		CalendarCell cell = cells.get(i); %>
	<%= i % 7 == 0 ? "<tr>" : "" %><td class="day"><%= cell.getMMDD() %><br>
<%		if (cell.successCount + cell.failedCount + cell.successWithErrorsCount > 0) { %>
		<a href="app?p=cald&amp;f=<%= cell.fileName %>">
<%			if (cell.successCount > 0) { %><span class="greenT"><%= cell.successCount %> ok</span> <% } %>
<%			if (cell.successWithErrorsCount > 0) { %><span class="blueT"><%= cell.successWithErrorsCount %> with errors</span> <% } %>
<%			if (cell.failedCount > 0) { %><span class="redT"><%= cell.failedCount %> failed</span><% } %>
		</a>
<%		} %>
	</td><%= i % 7 == 6 ? "</tr>" : "" %>
<%	} %>
</table>
<%@ include file="/WEB-INF/Footer.jspf" %>
