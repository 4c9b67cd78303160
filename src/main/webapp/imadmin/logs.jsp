<%-- Logs page: the lines of the log files collected in COLLECTED_LOGS_DIR through CollectedLogsResult, with a filter per field, sortable columns and pages; long messages are shortened by their type (IMTypeeh). Sorting and paging reuse the cached text result (cResultID); a new filter reads the logs again. Needs the administrator right. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.util.Map,java.util.Properties,java.util.TreeMap,mellevex.exception.IMContextException,mellevex.imsession.IMEnvBase,mellevex.imtables.CollectedLogsResult,mellevex.imtables.IMBaseFieldManager,mellevex.tables.TableDescriptor,mellevex.tables.TableParams,mellevex.types.IMType,mellevex.types.flag.IMTypeur,mellevex.util.Helper" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%@ include file="/WEB-INF/jspf/link.jspf" %><%!
%><%
    if( !imSession.hasRight( IMTypeur.ADMIN_RIGHT ) )
        throw new IMContextException( imSession, "The logs page needs the administrator right.", "cases/index.jsp", "/cases/index.jsp" );
    TableParams params = new TableParams( imSession.imRequest, CollectedLogsResult.FIELDS, null, 1, 100 );
    TableDescriptor descriptor = new TableDescriptor( "/imadmin/logs.jsp" );
    descriptor.setTableParams( params );
    CollectedLogsResult result = new CollectedLogsResult( descriptor );
    boolean ok = result.generateResult();
    // the state of the list: every c* parameter, with the id of the cached result
    Map<String, String> state = new TreeMap<String, String>();
    for( Map.Entry<String, String[]> e : request.getParameterMap().entrySet() ) {
        if( e.getKey().startsWith( "c" ) && e.getValue().length > 0 && e.getValue()[0].length() > 0 )
            state.put( e.getKey(), e.getValue()[0] );
    }
    if( result.getResultID() != null )
        state.put( TableParams.RESULTID, result.getResultID() );
    int count = ok ? result.countAll() : 0;
    int pageNo = Math.max( params.getPage(), 1 );
    int pageSize = params.getPageSize();
    int pages = pageSize > 0 ? Math.max( 1, ( count + pageSize - 1 ) / pageSize ) : 1;
    String firstSort = params.getSort().length > 0 ? params.getSort()[0] : "";
    String[] fields = params.getFields();
%><html>
<head><title>Logs</title>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<style>
 table.Logs { border-collapse: collapse; }
 table.Logs th, table.Logs td { border: 1px solid #bbb; padding: 2px 6px; }
</style>
</head>
<body>
<h2>Collected logs</h2>
<p>Log files of <%= Helper.htmlEncode( IMEnvBase.getEnv( "COLLECTED_LOGS_DIR" ) ) %>. <a href="logs.jsp">Read again</a></p>

<form method="get" action="logs.jsp">
<% if( state.containsKey( TableParams.SORT ) ) { %><input type="hidden" name="cSort" value="<%= Helper.htmlEncode( state.get( TableParams.SORT ) ) %>"><% } %>
<% if( state.containsKey( TableParams.PAGESIZE ) ) { %><input type="hidden" name="cPageSize" value="<%= Helper.htmlEncode( state.get( TableParams.PAGESIZE ) ) %>"><% } %>
<table border="0"><tr>
<% for( String colid : fields ) { %>
<td><%= Helper.htmlEncode( IMBaseFieldManager.staticGetUiName( colid ) ) %><br><input type="text" size="12" name="<%= TableParams.FILTERPREFIX + colid %>" value="<%= Helper.htmlEncode( params.getFilters().getProperty( colid, "" ) ) %>"></td>
<% } %>
</tr></table>
<input type="submit" value="Filter">
</form>

<% if( !ok ) { %>
<p><b>The logs cannot be read.</b></p>
<% } else if( count == 0 ) { %>
<p>No log lines.</p>
<% } else { %>
<p><%= count %> line<%= count == 1 ? "" : "s" %>.
<% if( pages > 1 ) { %>
Page <%= pageNo %> of <%= pages %>:
<%   if( pageNo > 1 ) { %><a href="<%= Helper.htmlEncode( link( state, TableParams.PAGE, String.valueOf( pageNo - 1 ) ) ) %>">previous</a><% } %>
<%   if( pageNo < pages ) { %><a href="<%= Helper.htmlEncode( link( state, TableParams.PAGE, String.valueOf( pageNo + 1 ) ) ) %>">next</a><% } %>
<% } %></p>
<table class="Logs">
<tr>
<% for( String colid : fields ) {
       String next = ( "a_" + colid ).equals( firstSort ) ? "d_" + colid : "a_" + colid;
       String mark = firstSort.equals( "a_" + colid ) ? " &#9650;" : firstSort.equals( "d_" + colid ) ? " &#9660;" : ""; %>
<th><a href="<%= Helper.htmlEncode( link( state, TableParams.SORT, next, TableParams.PAGE, null ) ) %>"><%= Helper.htmlEncode( IMBaseFieldManager.staticGetUiName( colid ) ) %></a><%= mark %></th>
<% } %>
</tr>
<% while( result.next() ) { %>
<tr>
<%   for( String colid : fields ) { %><td><%= IMType.getTypeForColid( colid ).displayField( result.getValue( colid, "" ), colid, result, new Properties(), imSession ) %></td><% } %>
</tr>
<% } %>
</table>
<% }
   result.close(); %>
</body>
</html>
