<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Client options</h2>
<form action="app" method="post">
	<input type="hidden" name="operation" value="m">
	<input type="hidden" name="st" value="opt">
	<input type="hidden" name="st2" value="s">
	<p><label>Temporary folder</label><input name="tempFilePath" size="50" value="${tempFilePath}"></p>
	<p><label>Maximum threads</label><input name="maxThreads" type="number" min="1" value="${maxThreads}"></p>
	<p><label><input type="checkbox" name="summarizedReps" ${summarizedReps}> Summarized reports</label></p>
	<p><label><input type="checkbox" name="disableS2C" ${disableS2C}> Disable server-to-client jobs</label></p>
	<p><label><input type="checkbox" name="sendOnManBck" ${sendOnManBck}> E-mail reports of manual backups</label></p>
	<p><label><input type="checkbox" name="remCont" ${remCont}> Disable remote control</label></p>
	<p><label><input type="checkbox" name="monitoring" ${monitoring}> Allow job monitoring</label></p>
	<p><label><input type="checkbox" name="strictSSL" ${strictSSL}> Strict SSL certificate checks</label></p>
	<p><label>Proxy host</label><input name="proxyHost" value="${proxyHost}"> <label>port</label><input name="proxyPort" size="6" value="${proxyPort}"></p>
	<p><label>Proxy user</label><input name="proxyUser" value="${proxyUser}"> <label>password</label><input name="proxyPwd" type="password" value="${proxyPwd}"></p>
	<p><label><input type="checkbox" name="webCEnabled" ${webCEnabled}> Use the web client</label></p>
	<p><label>Web client port (-1: any)</label><input name="webPort" size="6" value="${webPort}"></p>
	<p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
