<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Page elements</h2>
<div class="error">An error message</div>
<div class="info">An information message</div>
<p><span class="greenT">green</span> <span class="blueT">blue</span> <span class="redT">red</span> <span class="greyT">grey</span></p>
<table class="grid"><tr><th>Heading</th></tr><tr><td>Cell</td></tr></table>
<%@ include file="/WEB-INF/Footer.jspf" %>
