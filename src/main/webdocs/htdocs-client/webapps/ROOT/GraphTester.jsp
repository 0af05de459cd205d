<%-- the throughput page with the links that make test data (WebJobHandler st=dg sets debuggingRequest) --%>
<%@ include file="BackupGraph.jsp" %>
