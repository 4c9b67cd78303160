<%-- Patient folder page: the patientFolder layout (the user's copy, else the default) over all studies of the patient of the base study cStudy through PatientFolderDataSource (cLocalOnly=true: no relevant priors marked), then the base study and the relevant priors. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.util.ArrayList,java.util.List,mellevex.exception.IMContextException,mellevex.layout.LayoutPart,mellevex.layout.cache.LayoutCache,mellevex.layout.datasource.PatientFolderDataSource,mellevex.util.Helper" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%
    String studyUID = request.getParameter( "cStudy" );
    if( studyUID == null || studyUID.length() == 0 )
        throw new IMContextException( imSession, "No study selected", "cases/index.jsp", "/cases/index.jsp" );
    PatientFolderDataSource data = new PatientFolderDataSource( studyUID, imSession, "true".equals( request.getParameter( "cLocalOnly" ) ) );
    try {
        data.setToBase();
    } catch( RuntimeException e ) {
        throw new IMContextException( imSession, "Unknown study " + studyUID, "cases/index.jsp", "/cases/index.jsp" );
    }
    String html = LayoutCache.getSystemLayout( imSession, LayoutPart.PATIENTFOLDERLAYOUT ).getHtml( "", LayoutPart.VIEWING, data );
    List<String> relevant = new ArrayList<String>();
    for( int i = 0; i < data.getRepeatCount( null ); i++ ) {
        data.setRepeatPointer( null, i );
        if( data.isRelevant( data.getValue( "SYUI" ) ) )
            relevant.add( data.getValue( "DATE" ) + " " + data.getValue( "MODY" ) + " " + data.getValue( "SYUI" ) );
    }
%><html>
<head><title>Patient folder</title>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"></head>
<body>
<%= html %>
<p>Base study: <%= Helper.htmlEncode( data.getBaseValue( "DATE" ) + " " + data.getBaseValue( "MODY" ) + " " + studyUID ) %></p>
<p>Relevant priors<%= data.isLocalOnly() ? " (not marked: this device only)" : "" %>:</p>
<ul id="relevant">
<% for( String r : relevant ) { %><li><%= Helper.htmlEncode( r ) %></li>
<% } %></ul>
</body>
</html>
