<%-- Erase page (a popup of burncd.jsp): asks for a fast or full erase of the rewritable medium (CDBurnToolbox.confirmErase), then erases it (doErase). --%><%@ page contentType="text/html; charset=UTF-8"
    import="mellevex.jsputil.CDBurnToolbox" %><%@ include file="/WEB-INF/jspf/session.jspf" %><html>
<head><title>Erase medium</title>
<script language="JavaScript" src="/cases/js/buttons.js"></script>
</head>
<body>
<%
    if( "confirmed".equals( request.getParameter( "cConfirm" ) ) )
        CDBurnToolbox.doErase( imSession );
    else
        CDBurnToolbox.confirmErase( imSession );
%>
</body>
</html>
