<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Scheduler</h2>
<p>Last ran: ${lastRan}<br>Next run: ${nextRun}</p>
<form action="app" method="post">
	<input type="hidden" name="p" value="ssched">
	<p><label><input type="radio" name="schedType" value="3" ${schedulerDisabled == 'true' ? 'checked' : ''}> Manual (no schedule)</label></p>
	<p><label><input type="radio" name="schedType" value="1" ${schedulerDaily == 'true' ? 'checked' : ''}> Daily at</label>
		<select name="hourValue">${hourOptions}</select> : <select name="minutesValue">${minuteOptions}</select></p>
	<p style="margin-left: 2em">
		<input type="checkbox" name="sunday" ${sunday}> Sun
		<input type="checkbox" name="monday" ${monday}> Mon
		<input type="checkbox" name="tuesday" ${tuesday}> Tue
		<input type="checkbox" name="wednesday" ${wednesday}> Wed
		<input type="checkbox" name="thursday" ${thursday}> Thu
		<input type="checkbox" name="friday" ${friday}> Fri
		<input type="checkbox" name="saturday" ${saturday}> Sat</p>
	<p><label><input type="radio" name="schedType" value="2" ${schedulerInterval == 'true' ? 'checked' : ''}> Every</label>
		<input name="intervalMinutes" size="6" value="${intervalMinutes}"> minutes</p>
	<p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
