<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.security.XSSEncoder" %>
<html>
<head><title>SCCM discovery</title></head>
<body>
<p id="tabName"><%= XSSEncoder.getInstance().encodeXML((String) request.getAttribute("tabName")) %></p>
<h1>SCCM discovery sources</h1>
<p><a href="SCCMScan.do?action=getAll">All sources (JSON)</a> | <a href="SCCMScan.do?action=showSCCMpopUp">Add a source</a></p>
</body>
</html>
