<%-- the login page for mobile browsers (AdminWorker.isClientFromMobileDevice) --%>
<%@ include file="Login.jsp" %>
