<% request.setAttribute("fullPageBodyEnabled", "true"); response.setHeader("Refresh", "2;url=app?operation=j"); %>
<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Job in progress</h2>
<jsp:include page="ClientJobDetails.jsp"/>
<p><a href="app?operation=j&amp;st=abort">Abort</a></p>
<%@ include file="/WEB-INF/Footer.jspf" %>
