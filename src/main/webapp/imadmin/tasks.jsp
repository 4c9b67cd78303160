<%-- Tasks page: the jobs, sub jobs or tasks of one job of the task daemon through TasksResult, which asks Taskd over RMI to write its task list into the tasks table and then lists the rows of the sub type and job asked for (1PSU, 1PJR); with filters, sortable columns and pages. When Taskd does not answer, what the table holds is shown with the partial-list message. Needs the administrator right. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.util.Collections,java.util.Map,java.util.Properties,java.util.TreeMap,mellevex.exception.IMContextException,mellevex.imtables.IMBaseFieldManager,mellevex.imtables.TasksResult,mellevex.layout.datasource.DBLayoutFactory,mellevex.tables.TableDescriptor,mellevex.tables.TableParams,mellevex.types.flag.IMTypeur,mellevex.util.Helper" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%@ include file="/WEB-INF/jspf/link.jspf" %><%!
    static final String[] FIELDS = { "1PID", "1PJO", "1PPA", "1PNA", "1PDN", "1PSA", "1PRT", "1PPR", "1PQU", "1PNX", "1PPE", "1PUS" };


    /** A filter string matching exactly the text. */
    static String literal( String text ) {
        return "\"" + text.replace( "\"", "\"\"" ) + "\"";
    }
%><%
    if( !imSession.hasRight( IMTypeur.ADMIN_RIGHT ) )
        throw new IMContextException( imSession, "The task list needs the administrator right.", "cases/index.jsp", "/cases/index.jsp" );
    String subType = request.getParameter( "cSubType" );
    if( !"subjob".equals( subType ) && !"task".equals( subType ) )
        subType = "job";
    String jobID = request.getParameter( "cJobID" );
    jobID = jobID == null ? "" : jobID.trim();
    Map<String, String> state = new TreeMap<String, String>();
    for( Map.Entry<String, String[]> e : request.getParameterMap().entrySet() ) {
        if( e.getKey().startsWith( "c" ) && e.getValue().length > 0 && e.getValue()[0].length() > 0 )
            state.put( e.getKey(), e.getValue()[0] );
    }

    TableParams params = new TableParams( imSession.imRequest, FIELDS, new String[] { "a_1PID" }, 1, 50 );
    // the rows Taskd wrote for this sub type and job; the user's filters go to Taskd and the query alike
    Properties rows = new Properties();
    rows.setProperty( "1PSU", literal( subType ) );
    rows.setProperty( "1PJR", literal( jobID ) );
    params.setFilterAlternatives( Collections.singletonList( rows ) );
    TableDescriptor descriptor = new TableDescriptor( "/imadmin/tasks.jsp" );
    descriptor.setTableParams( params );
    TasksResult result = new TasksResult( descriptor, DBLayoutFactory.getDefaultDBLDS( imSession, subType ), subType, jobID );
    boolean ok = result.generateResult();
    int count = ok ? result.countAll() : 0;
    int pageNo = Math.max( params.getPage(), 1 );
    int pageSize = params.getPageSize();
    int pages = pageSize > 0 ? Math.max( 1, ( count + pageSize - 1 ) / pageSize ) : 1;
    String firstSort = params.getSort().length > 0 ? params.getSort()[0] : "";
    String[] fields = params.getFields();
%><html>
<head><title>Tasks</title>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<style>
 table.Tasks { border-collapse: collapse; }
 table.Tasks th, table.Tasks td { border: 1px solid #bbb; padding: 2px 6px; }
 p.Partial { color: #a00; }
</style>
</head>
<body>
<h2><%= "job".equals( subType ) ? "Jobs" : "subjob".equals( subType ) ? "Sub jobs" : "Tasks" %><%= jobID.length() > 0 ? " of job " + Helper.htmlEncode( jobID ) : "" %></h2>
<p>
<a href="tasks.jsp">Jobs</a> |
<a href="<%= Helper.htmlEncode( link( Collections.<String, String>emptyMap(), "cSubType", "subjob", "cJobID", jobID.length() > 0 ? jobID : null ) ) %>">Sub jobs</a> |
<a href="<%= Helper.htmlEncode( link( Collections.<String, String>emptyMap(), "cSubType", "task", "cJobID", jobID.length() > 0 ? jobID : null ) ) %>">Tasks</a> |
<a href="<%= Helper.htmlEncode( link( state ) ) %>">Refresh</a>
</p>

<form method="get" action="tasks.jsp">
<input type="hidden" name="cSubType" value="<%= subType %>">
<% if( jobID.length() > 0 ) { %><input type="hidden" name="cJobID" value="<%= Helper.htmlEncode( jobID ) %>"><% } %>
<% if( state.containsKey( TableParams.SORT ) ) { %><input type="hidden" name="cSort" value="<%= Helper.htmlEncode( state.get( TableParams.SORT ) ) %>"><% } %>
<table border="0"><tr>
<% for( String colid : fields ) { %>
<td><%= Helper.htmlEncode( IMBaseFieldManager.staticGetUiName( colid ) ) %><br><input type="text" size="10" name="<%= TableParams.FILTERPREFIX + colid %>" value="<%= Helper.htmlEncode( params.getFilters().getProperty( colid, "" ) ) %>"></td>
<% } %>
</tr></table>
<input type="submit" value="Filter">
</form>

<% if( !result.isComplete() || result.m_infoResult == mellevex.taskd.TaskInfo.TASKINFO_FAILED ) { %>
<p class="Partial"><%= Helper.htmlEncode( result.partialMessage() ) %></p>
<% }
   if( !ok ) { %>
<p><b>The list cannot be shown:</b></p>
<ul>
<%   for( String m : result.getErrorMessages() ) { %><li><%= Helper.htmlEncode( m ) %></li>
<%   } %></ul>
<% } else if( count == 0 ) { %>
<p>No <%= "job".equals( subType ) ? "jobs" : "subjob".equals( subType ) ? "sub jobs" : "tasks" %>.</p>
<% } else { %>
<p><%= count %> row<%= count == 1 ? "" : "s" %>.
<% if( pages > 1 ) { %>
Page <%= pageNo %> of <%= pages %>:
<%   if( pageNo > 1 ) { %><a href="<%= Helper.htmlEncode( link( state, TableParams.PAGE, String.valueOf( pageNo - 1 ) ) ) %>">previous</a><% } %>
<%   if( pageNo < pages ) { %><a href="<%= Helper.htmlEncode( link( state, TableParams.PAGE, String.valueOf( pageNo + 1 ) ) ) %>">next</a><% } %>
<% } %></p>
<table class="Tasks">
<tr>
<% for( String colid : fields ) {
       String next = ( "a_" + colid ).equals( firstSort ) ? "d_" + colid : "a_" + colid;
       String mark = firstSort.equals( "a_" + colid ) ? " &#9650;" : firstSort.equals( "d_" + colid ) ? " &#9660;" : ""; %>
<th><a href="<%= Helper.htmlEncode( link( state, TableParams.SORT, next, TableParams.PAGE, null ) ) %>"><%= Helper.htmlEncode( IMBaseFieldManager.staticGetUiName( colid ) ) %></a><%= mark %></th>
<% } %>
</tr>
<% while( result.next() ) { %>
<tr>
<%   for( String colid : fields ) {
         String v = result.getValue( colid, "" );
         if( "1PJO".equals( colid ) && v.length() > 0 ) { %><td><a href="<%= Helper.htmlEncode( link( Collections.<String, String>emptyMap(), "cSubType", "task", "cJobID", v ) ) %>"><%= Helper.htmlEncode( v ) %></a></td><%
         } else { %><td><%= Helper.htmlEncode( v ) %></td><% }
     } %>
</tr>
<% } %>
</table>
<% }
   result.close(); %>
</body>
</html>
