<%@ include file="/WEB-INF/Header.jspf" %>
<%@ page import="com.velronia.syncrify.client.web.TlfHolderBean" %>
<h2>Where to restore</h2>
<form action="app" method="post">
	<input type="hidden" name="operation" value="m">
	<input type="hidden" name="st" value="cpr">
	<table class="grid">
		<tr><th>Folder on the server</th><th>Folder on this computer</th></tr>
<%	@SuppressWarnings("unchecked") List<TlfHolderBean> folders = (List<TlfHolderBean>) session.getAttribute("TlfFoldersToRestore");
	for (int i = 0; folders != null && i < folders.size(); i++) {
		TlfHolderBean folder = folders.get(i); %>
		<tr><td><%= folder.getServerPath() %></td>
			<td><input name="<%= folder.getParamName() %>" id="<%= folder.getParamId() %>" size="60" value="<%= folder.getLocalPath() %>">
				<%= folder.getValidFlag() == TlfHolderBean.VF_CANNOT_BE_CREATED ? "<span class='redT'>cannot be created</span>"
					: folder.getValidFlag() == TlfHolderBean.VF_DOES_NOT_EXIST_BUT_CAN_BE_CREATED ? "(will be created)" : "" %></td></tr>
<%	} %>
	</table>
	<p><input type="submit" value="Continue"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
