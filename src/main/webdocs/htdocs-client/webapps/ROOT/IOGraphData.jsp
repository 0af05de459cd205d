<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true" import="java.util.List" %>
<%	// one [time, disk MB, sent MB, received MB] for each block of ThroughputTracker
	@SuppressWarnings("unchecked") List<String> data = (List<String>) request.getAttribute("graphData");
	@SuppressWarnings("unchecked") List<String> times = (List<String>) request.getAttribute("graphTime");
	StringBuilder json = new StringBuilder("[");
	for (int i = 0; data != null && i < data.size(); i++) {
		json.append(i == 0 ? "" : ",").append("[\"").append(times.get(i)).append("\"");
		for (String value : data.get(i).split(",\\s*")) json.append(",\"").append(value.trim()).append("\"");
		json.append("]");
	}
	out.print(json.append("]")); %>
