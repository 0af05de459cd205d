<%-- the MySQL page with the SQL Server instance name --%>
<% request.setAttribute("sqlServer", "true"); %>
<%@ include file="MySQLPlugin.jsp" %>
