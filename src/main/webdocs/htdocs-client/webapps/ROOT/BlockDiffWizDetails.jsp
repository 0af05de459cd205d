<%@ page contentType="text/html; charset=UTF-8" %>
<% if (!"true".equals(request.getAttribute("Done"))) response.setHeader("Refresh", "2"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><link rel="stylesheet" href="client.css"></head>
<body>
<% if (request.getAttribute("errorMsg") != null) { %><div class="error">${errorMsg}</div><% } %>
<p>${status}</p>
<pre>${body}</pre>
</body></html>
