<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.security.XSSEncoder" %>
<html>
<head><title>SNMP configuration</title></head>
<body>
<p id="tabName"><%= XSSEncoder.getInstance().encodeXML((String) request.getAttribute("tabName")) %></p>
<h1>SNMP configuration</h1>
<p><a href="SNMPConfiguration.do?method=getMibList">MIB files</a> |
<a href="SNMPConfiguration.do?method=getResourceTypeAndCategoryID">Resource types and categories</a></p>
<form method="post" action="SNMPConfiguration.do?method=uploadMIBFile" enctype="multipart/form-data">
<input type="file" name="mibFile" accept=".mib,.txt,.my">
<input type="submit" value="Upload MIB file">
</form>
</body>
</html>
