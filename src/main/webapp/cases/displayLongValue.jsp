<%-- Popup of IMTypeeh's shortened values: the whole value of field cField in the row cRowID of the layout type cLayoutType (default pacsStudy), read through a DBLDSWrapperNatSqlResult under the user's global restriction. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.util.Properties,mellevex.exception.IMContextException,mellevex.imtables.DBLDSWrapperNatSqlResult,mellevex.imtables.IMBaseFieldManager,mellevex.layout.datasource.DBLayoutDataSource,mellevex.layout.datasource.DBLayoutFactory,mellevex.tables.TableDescriptor,mellevex.tables.TableParams,mellevex.util.Helper" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%
    String rowID = request.getParameter( "cRowID" );
    String field = request.getParameter( "cField" );
    String layoutType = request.getParameter( "cLayoutType" );
    if( rowID == null || field == null || !IMBaseFieldManager.isKnown( field ) )
        throw new IMContextException( imSession, "No value selected", "cases/index.jsp", "/cases/index.jsp" );
    DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS( imSession, layoutType == null || layoutType.length() == 0 ? "pacsStudy" : layoutType );
    TableParams tp = new TableParams();
    tp.setFields( new String[] { field } );
    Properties filters = new Properties();
    // the row id as a quoted literal
    filters.setProperty( ds.getIDColid(), "\"" + rowID.replace( "\"", "\"\"" ) + "\"" );
    tp.setFilters( filters );
    TableDescriptor descriptor = new TableDescriptor( "/cases/displayLongValue.jsp" );
    descriptor.setTableParams( tp );
    DBLDSWrapperNatSqlResult rs = new DBLDSWrapperNatSqlResult( descriptor, ds, 1, false, true );
    String value = rs.generateResult() && rs.next() ? rs.getValue( field, "" ) : null;
    rs.close();
    if( value == null )
        throw new IMContextException( imSession, "The value is not available", "cases/index.jsp", "/cases/index.jsp" );
%><html>
<head><title><%= Helper.htmlEncode( IMBaseFieldManager.staticGetUiName( field ) ) %></title>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"></head>
<body>
<h3><%= Helper.htmlEncode( IMBaseFieldManager.staticGetUiName( field ) ) %></h3>
<p id="value"><%= Helper.replace( Helper.htmlEncode( value ), "\n", "<br>\n" ) %></p>
</body>
</html>
