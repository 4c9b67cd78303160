<%-- Worklist page: the studies of the signed-in user's list through WorklistResult, with a filter form (each field's filter box; Apply turns the boxes into cFilter_<COLID> filter strings), sortable columns, pages, row limit, values shown through their field types and each row's priors or relevant studies below it. State travels in the c* parameters of WorklistTableParams. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.util.ArrayList,java.util.List,java.util.Map,java.util.Properties,java.util.TreeMap,mellevex.filters.IMFilter,mellevex.imtables.IMBaseFieldManager,mellevex.imtables.WorklistResult,mellevex.imtables.WorklistTableParams,mellevex.tables.Result,mellevex.tables.SingleRowResult,mellevex.tables.TableParams,mellevex.types.IMType,mellevex.types.enumeration.IMTypeCHGD,mellevex.util.Helper,mellevex.util.JSHelper" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%@ include file="/WEB-INF/jspf/link.jspf" %><%!
    /** The filter box settings of a field: its label and the options of the field data file. */
    static Properties filterConf( String colid ) {
        Properties remConf = new Properties();
        remConf.setProperty( "UIName", IMBaseFieldManager.staticGetUiName( colid ) );
        String counter = IMType.getFieldConfProperty( colid, "OptionsCounter" );
        if( counter != null ) {
            try {
                int n = Integer.parseInt( counter.trim() );
                remConf.setProperty( "OptionsCounter", String.valueOf( n ) );
                for( int i = 0; i < n; i++ )
                    remConf.setProperty( "Option_" + i, IMType.getFieldConfProperty( colid, "Option_" + i, "" ) );
            } catch( NumberFormatException e ) {
                // no options
            }
        }
        return remConf;
    }


    /** The HTML of one cell: the field's value through its type; CHGD shows the changed sign. */
    static String cell( Result rs, String colid, mellevex.imsession.IMSession session ) {
        try {
            if( "CHGD".equals( colid ) )
                return IMTypeCHGD.isIndicatedAsChanged( rs.getValue( "SYUI", "" ) ) ? "<span title=\"changed\">&#9679;</span>" : "";
            return IMType.getTypeForColid( colid ).displayField( rs.getValue( colid, "" ), colid, rs, new Properties(), session );
        } catch( Exception e ) {
            return Helper.htmlEncode( rs.getValue( colid, "" ) );
        }
    }
%><%
    // the state of the list: every c* parameter but the form's buttons
    Map<String, String> state = new TreeMap<String, String>();
    for( Map.Entry<String, String[]> e : request.getParameterMap().entrySet() ) {
        String name = e.getKey();
        if( name.startsWith( "c" ) && !name.equals( "cApplyFilter" ) && e.getValue().length > 0 && e.getValue()[0].length() > 0 )
            state.put( name, e.getValue()[0] );
    }
    WorklistTableParams params = new WorklistTableParams( imSession );
    String[] fields = params.getFields();

    // Apply: the filter boxes become cFilter_<COLID> filter strings, the list starts at page 1
    if( request.getParameter( "cApplyFilter" ) != null ) {
        for( String colid : fields ) {
            state.remove( TableParams.FILTERPREFIX + colid );
            if( !IMBaseFieldManager.isKnown( colid ) )
                continue;
            String fs = IMType.getTypeForColid( colid ).getFilter( 0 ).process( colid, request.getParameterMap(), filterConf( colid ) );
            if( fs != null && fs.trim().length() > 0 )
                state.put( TableParams.FILTERPREFIX + colid, fs.trim() );
        }
        state.remove( TableParams.PAGE );
        response.sendRedirect( link( state ) );
        return;
    }

    WorklistResult result = new WorklistResult( imSession, params );
    // without a folder the list covers all folders
    result.setGlobal( !params.isFolder() );
    boolean ok = result.generateResult();
    int count = ok ? result.countAll() : 0;
    int pageNo = Math.max( params.getPage(), 1 );
    int pageSize = params.getPageSize();
    int pages = pageSize > 0 ? Math.max( 1, ( count + pageSize - 1 ) / pageSize ) : 1;
    String[] sort = params.getSort();
    String firstSort = sort.length > 0 ? sort[0] : "";
    Properties filters = params.getFilters();
%><html>
<head><title>Worklist</title>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<script language="javascript" src="/cases/js/FilterScripts.js"></script>
<%= JSHelper.getJsInclude( JSHelper.IMPOPUP_JS ) %>
<style>
 table.Worklist { border-collapse: collapse; }
 table.Worklist th, table.Worklist td { border: 1px solid #bbb; padding: 2px 6px; }
 tr.Prior td { background: #eef; font-size: smaller; }
 tr.NotOpenable td { color: #888; }
</style>
</head>
<body>
<h2>Worklist<%= params.getListName( false ).length() > 0 ? ": " + Helper.htmlEncode( params.getListName( false ) ) : "" %><%= params.isFolder() ? " (folder " + Helper.htmlEncode( params.getFolderName( false ) ) + ")" : "" %></h2>

<form method="get" action="index.jsp">
<% for( Map.Entry<String, String> e : state.entrySet() ) {
       String n = e.getKey();
       if( n.startsWith( TableParams.FILTERPREFIX ) || n.equals( WorklistTableParams.LIST ) || n.equals( WorklistTableParams.ROWLIMIT )
           || n.equals( TableParams.PAGESIZE ) || n.equals( TableParams.EXPMODE ) || n.equals( WorklistTableParams.CHANGEDFIRST )
           || n.equals( WorklistTableParams.LOCALONLY ) || n.equals( TableParams.PAGE ) )
           continue; %>
<input type="hidden" name="<%= Helper.htmlEncode( n ) %>" value="<%= Helper.htmlEncode( e.getValue() ) %>">
<% } %>
<table border="0">
<% for( String colid : fields ) {
       if( !IMBaseFieldManager.isKnown( colid ) || "CHGD".equals( colid ) )
           continue;
       IMFilter filter = IMType.getTypeForColid( colid ).getFilter( 0 ); %>
<%= filter.input( colid, "", filters.getProperty( colid ), filterConf( colid ) ) %>
<% } %>
</table>
<p>
<% String[] lists = WorklistTableParams.getListNames( imSession.regID );
   if( lists.length > 0 ) { %>
List: <select name="cList"><option value="">(none)</option>
<%   for( String l : lists ) { %><option value="<%= Helper.htmlEncode( l ) %>"<%= l.equals( params.getListName( false ) ) ? " selected" : "" %>><%= Helper.htmlEncode( l ) %></option>
<%   } %></select>
<% } %>
Rows per page: <input type="text" name="cPageSize" size="4" value="<%= pageSize > 0 ? String.valueOf( pageSize ) : "" %>">
Row limit: <input type="text" name="cRowLimit" size="5" value="<%= params.getRowLimit() > 0 ? String.valueOf( params.getRowLimit() ) : "" %>">
Show: <select name="cExpMode">
<% for( String[] m : new String[][] { { TableParams.EXP_NONE, "studies only" }, { TableParams.EXP_PRIOR, "with priors" }, { TableParams.EXP_RELEV, "with relevant priors" } } ) { %>
<option value="<%= m[0] %>"<%= m[0].equals( params.getExpMode() ) ? " selected" : "" %>><%= m[1] %></option>
<% } %></select>
<label><input type="checkbox" name="cChangedFirst" value="true"<%= params.isChangedFirst() ? " checked" : "" %>> changed first</label>
<label><input type="checkbox" name="cLocalOnly" value="true"<%= params.isLocalOnly() ? " checked" : "" %>> loaded here only</label>
<input type="submit" name="cApplyFilter" value="Apply">
<a href="<%= Helper.htmlEncode( link( new TreeMap<String, String>(), WorklistTableParams.FOLDER, state.get( WorklistTableParams.FOLDER ) ) ) %>">Reset</a>
</p>
</form>

<% if( !ok ) { %>
<p class="Error"><b>The list cannot be shown:</b></p>
<ul>
<%   for( String m : result.getErrorMessages() ) { %><li><%= Helper.htmlEncode( m ) %></li>
<%   } %></ul>
<% } else if( count == 0 ) { %>
<p>No studies in this list.</p>
<% } else { %>
<p><%= count %> stud<%= count == 1 ? "y" : "ies" %><%= result.isComplete() ? "" : " (limited to " + result.getLimit() + " rows; more studies match)" %>.
<% if( pages > 1 ) { %>
Page <%= pageNo %> of <%= pages %>:
<%   if( pageNo > 1 ) { %><a href="<%= Helper.htmlEncode( link( state, TableParams.PAGE, String.valueOf( pageNo - 1 ) ) ) %>">previous</a><% } %>
<%   if( pageNo < pages ) { %><a href="<%= Helper.htmlEncode( link( state, TableParams.PAGE, String.valueOf( pageNo + 1 ) ) ) %>">next</a><% } %>
<% } %></p>
<table class="Worklist">
<tr>
<% for( String colid : fields ) {
       // a click sorts by the column, a second click turns the direction
       String next = ( "a_" + colid ).equals( firstSort ) ? "d_" + colid : "a_" + colid;
       String mark = firstSort.equals( "a_" + colid ) ? " &#9650;" : firstSort.equals( "d_" + colid ) ? " &#9660;" : ""; %>
<th><a href="<%= Helper.htmlEncode( link( state, TableParams.SORT, next, TableParams.PAGE, null ) ) %>"><%= Helper.htmlEncode( IMBaseFieldManager.staticGetUiName( colid ) ) %></a><%= mark %></th>
<% } %>
</tr>
<% while( result.next() ) { %>
<tr<%= result.isOpenable() ? "" : " class=\"NotOpenable\"" %>>
<%   for( String colid : fields ) { %><td><%= cell( result, colid, imSession ) %></td><% } %>
</tr>
<%   if( result.isExpanded() ) {
         for( SingleRowResult prior : result.expandRow( imSession, false ) ) { %>
<tr class="Prior">
<%         for( int i = 0; i < fields.length; i++ ) { %><td><%= i == 0 ? "&nbsp;&#8627; " : "" %><%= cell( prior, fields[i], imSession ) %></td><% } %>
</tr>
<%       }
     }
   } %>
</table>
<% }
   result.close(); %>
</body>
</html>
