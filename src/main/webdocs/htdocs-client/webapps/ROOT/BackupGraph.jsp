<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Throughput (MB: disk, sent, received)</h2>
<% if (request.getAttribute("debuggingRequest") != null) { %>
<p><a href="app?operation=j&amp;st=afd" target="_blank">Add test data</a> <a href="app?operation=j&amp;st=dummy">Run a test job</a></p>
<% } %>
<pre id="graph"></pre>
<script src="iograph.js"></script>
<%@ include file="/WEB-INF/Footer.jspf" %>
