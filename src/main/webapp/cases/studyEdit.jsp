<%-- Study edit page: renders the study edit layout (pacsStudyEdit: the user's copy, else the default) for the study cStudy through its input macros, in EDITING mode for a user with the edit right (VIEWING with cMode=view or without the right), and stores the submitted values through StudyDataSource.save. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.util.List,mellevex.exception.IMContextException,mellevex.layout.Element,mellevex.layout.LayoutPart,mellevex.layout.LayoutRoot,mellevex.layout.OperatingMode,mellevex.layout.cache.LayoutCache,mellevex.layout.datasource.StudyDataSource,mellevex.layout.macro.Macro,mellevex.types.flag.IMTypeur,mellevex.util.Helper,mellevex.util.JSHelper" %><%
    request.setCharacterEncoding( "UTF-8" );
%><%@ include file="/WEB-INF/jspf/session.jspf" %><%!
    /** The form input the page focuses: the first one a macro of the part names. */
    static String getFocusID( LayoutPart part, StudyDataSource data )
    {
        if( part instanceof Element ) {
            for( Macro macro : ( (Element)part ).getMacros() ) {
                String id = macro.getFocusID( data );
                if( id != null )
                    return id;
            }
        }
        for( LayoutPart child : part.getChildren() ) {
            String id = getFocusID( child, data );
            if( id != null )
                return id;
        }
        return null;
    }
%><%
    String studyUID = request.getParameter( "cStudy" );
    StudyDataSource data = new StudyDataSource( imSession, studyUID );
    LayoutRoot layout = LayoutCache.getSystemLayout( imSession, LayoutPart.STUDYEDITLAYOUT );
    boolean mayEdit = imSession.hasRight( IMTypeur.EDIT_RIGHT );
    OperatingMode mode = mayEdit && !"view".equals( request.getParameter( "cMode" ) ) ? LayoutPart.EDITING : LayoutPart.VIEWING;
    List<String> errors = null;
    if( "save".equals( request.getParameter( "cAction" ) ) ) {
        if( !mayEdit )
            throw new IMContextException( imSession, "Editing studies needs the edit right.", "cases/index.jsp", "/cases/index.jsp" );
        errors = data.save( layout, request );
    }
    String focusID = mode == LayoutPart.EDITING ? getFocusID( layout, data ) : null;
    String self = "studyEdit.jsp?cStudy=" + Helper.URLEncodeUTF8( studyUID );
%><html>
<head>
<title>Study <%= Helper.htmlEncode( studyUID ) %></title>
<% JSHelper.printJsInclude( out, "/cases/js/buttons.js" ); JSHelper.printJsInclude( out, JSHelper.LAYOUTSCRIPTS_JS ); %>
</head>
<body<%= focusID != null ? " onload=\"var f = my_getelementbyid('" + Helper.htmlEncode( JSHelper.jsEncode( focusID ) ) + "'); if (f) f.focus();\"" : "" %>>
<% if( errors != null && errors.isEmpty() ) { %><p><b>The study was saved.</b></p><% } %>
<% if( errors != null ) for( String error : errors ) { %><p><b><%= Helper.htmlEncode( error ) %></b></p>
<% } %>
<form name="saveForm" method="post" action="studyEdit.jsp">
<input type="hidden" name="cStudy" value="<%= Helper.htmlEncode( studyUID ) %>">
<input type="hidden" name="cAction" value="save">
<%= layout.getHtml( "", mode, data ) %>
<p>
<% if( mode == LayoutPart.EDITING ) { %><input type="submit" value="Save"> <a href="<%= Helper.htmlEncode( self ) %>&amp;cMode=view">View</a><% }
   else if( mayEdit ) { %><a href="<%= Helper.htmlEncode( self ) %>">Edit</a><% }
   else { %>(Editing studies needs the edit right.)<% } %>
</p>
</form>
</body>
</html>
