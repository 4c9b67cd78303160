<%-- Actions page: the notification action (DcNotify) of one of the signed-in user's lists (cList): its parameter form; Save stores the accepted parameters in the action's file, Run notifies of the list's studies not notified yet. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.util.Arrays,mellevex.actions.DcNotify,mellevex.imtables.WorklistTableParams,mellevex.util.Helper" %><%
    request.setCharacterEncoding( "UTF-8" );
%><%@ include file="/WEB-INF/jspf/session.jspf" %><%
    String[] lists = WorklistTableParams.getListNames( imSession.regID );
    String list = request.getParameter( "cList" );
    if( list != null && !Arrays.asList( lists ).contains( list ) )
        list = null;
%><html>
<head><title>Actions</title>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"></head>
<body>
<h2>Actions</h2>
<% if( lists.length == 0 ) { %><p>You have no lists.</p><% } else { %>
<form method="get" action="actions.jsp">
List: <select name="cList">
<% for( String l : lists ) { %><option value="<%= Helper.htmlEncode( l ) %>"<%= l.equals( list ) ? " selected" : "" %>><%= Helper.htmlEncode( l ) %></option>
<% } %></select> <input type="submit" value="Choose">
</form>
<% }
   if( list != null ) {
       DcNotify action = new DcNotify();
       action.setList( imSession.regID, list ); %>
<h3><%= Helper.htmlEncode( action.getName() + ": " + list ) %></h3>
<%     if( "save".equals( request.getParameter( "cAction" ) ) ) {
           action.processParamInput( request.getParameterMap(), imSession );
           action.save(); %><p>Saved what was accepted (the form shows it).</p>
<%     } else if( "run".equals( request.getParameter( "cAction" ) ) ) { %><p id="run">
<%         action.checkAction( imSession ); %></p>
<%     } %>
<form method="post" action="actions.jsp">
<input type="hidden" name="cList" value="<%= Helper.htmlEncode( list ) %>">
<table>
<% action.printParamInput( imSession ); %>
</table>
<button type="submit" name="cAction" value="save">Save</button>
<button type="submit" name="cAction" value="run">Run now</button>
</form>
<% } %>
</body>
</html>
