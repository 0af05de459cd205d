<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Backup options</h2>
<form action="app" method="post">
	<input type="hidden" name="p" value="sopt">
	<p><label>Direction <a href="${help_direction}" target="_blank">?</a></label>
		<select name="direction">
			<option value="0" ${dirClientToServer}>Back up (this computer to the server)</option>
			<option value="2" ${dirServerToClient}>Restore (server to this computer)</option>
			<option value="1" ${dirTwoWaySync}>Two-way synchronization</option>
		</select></p>
	<p><label>Backup type <a href="${help_backupType}" target="_blank">?</a></label>
		<select name="bType">
			<option value="1" ${btDelta}>Delta (changed blocks)</option>
			<option value="2" ${btSimple}>Simple (whole files)</option>
			<option value="3" ${btSmart}>Smart</option>
		</select></p>
	<p><label><input type="checkbox" name="deleteFiles" ${deleteFiles}> Delete files on the server that were deleted here</label></p>
	<p><label><input type="checkbox" name="compressData" ${compressData}> Compress data</label></p>
	<p><label><input type="checkbox" name="enableVersioning" ${enableVersioning}> Keep older versions</label> <a href="${help_enableVersioning}" target="_blank">?</a></p>
	<p><label><input type="checkbox" name="useVss" ${useVss}> Use volume shadow copy</label> <a href="${help_useVss}" target="_blank">?</a></p>
	<p><label><input type="checkbox" name="useFolderCache" ${useFolderCache}> Use folder cache</label> <a href="${help_useFolderCache}" target="_blank">?</a></p>
	<p><label><input type="checkbox" name="remoteCopy" ${remoteCopy}> Detect renamed and copied files</label> <a href="${help_remoteCopy}" target="_blank">?</a></p>
	<p><label><input type="checkbox" name="skipNewer" ${skipNewer}> Skip files newer on the server</label> <a href="${help_skipNewer}" target="_blank">?</a></p>
	<p><label><input type="checkbox" name="deleteAfterBackup" ${deleteAfterBackup} ${deleteAfterBkupEnabled}> Delete files here after backup</label> <a href="${help_deleteAfterBackup}" target="_blank">?</a></p>
	<p><label><input type="checkbox" name="sendEmailReport" ${sendEmailReport}> E-mail a report</label>
		<label><input type="checkbox" name="sendEmailOnlyOnError" ${sendEmailOnlyOnError}> only on errors</label> <a href="${help_sendEmailOnlyOnError}" target="_blank">?</a></p>
	<p><label>Report recipients</label><input name="reportRecipient" size="50" value="${reportRecipient}"></p>
	<p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
