<%-- Layout editor: opens the layout of a type (the user's saved copy, else the shipped default) in XML editing mode, applies the operations of its labels' popups (properties, insert, delete, move) to the working copy kept in the HTTP session, and saves it as the user's copy. Needs the administrator right. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.io.File,java.util.ArrayList,java.util.List,mellevex.exception.IMContextException,mellevex.exception.IMException,mellevex.layout.LayoutPart,mellevex.layout.LayoutRoot,mellevex.layout.cache.LayoutCache,mellevex.layout.datasource.LayoutDataSource,mellevex.layout.validator.Validator,mellevex.types.flag.IMTypeur,mellevex.util.Helper,mellevex.util.JSHelper,mellevex.util.LocalizedMessage" %><%
    request.setCharacterEncoding( "UTF-8" );
%><%@ include file="/WEB-INF/jspf/session.jspf" %><%!
    /** the part types the editor offers (tags of a layout file) */
    static final String[] PARTTYPES = { "element", "areagroup", "layouttable", "conditionalareagroup", "radarelement",
        "tabarea", "tabbar", "iframe", "timeline", "datasourcenester", "studyElementIterator" };

    static String enc( String text )
    {
        return Helper.htmlEncode( text );
    }
%><%
    if( !imSession.hasRight( IMTypeur.ADMIN_RIGHT ) )
        throw new IMContextException( imSession, "Editing layouts needs the administrator right.", "cases/index.jsp", "/cases/index.jsp" );

    String layoutType = request.getParameter( "cLayoutType" );
    if( layoutType == null || !LayoutPart.LAYOUTTYPES.contains( layoutType ) )
        layoutType = LayoutPart.STUDYEDITLAYOUT;
    String op = request.getParameter( "cOp" ) == null ? "" : request.getParameter( "cOp" );
    String partID = request.getParameter( "cID" );
    String attribute = "layoutEditor." + layoutType;
    LayoutRoot root = (LayoutRoot)session.getAttribute( attribute );
    List<String> messages = new ArrayList<String>();   // HTML
    String propertiesForm = null;

    if( "discard".equals( op ) ) {
        File userFile = LayoutCache.getUserLayoutFile( imSession, layoutType );
        if( userFile != null && userFile.delete() )
            messages.add( "Your copy of the layout was removed; this is the default layout." );
        root = null;
    }
    if( root == null || "reload".equals( op ) ) {
        root = null;
        File userFile = LayoutCache.getUserLayoutFile( imSession, layoutType );
        try {
            root = LayoutCache.getSystemLayout( imSession, layoutType );
        } catch( IMException ime ) {
            // a type without a shipped default (nor a copy) starts empty; a broken copy must be removed first
            if( ( userFile == null || !userFile.isFile() )
                && LayoutCache.class.getResource( LayoutCache.DEFAULTS + layoutType + ".xml" ) == null ) {
                root = new LayoutRoot( layoutType );
                root.setProperty( "id", layoutType );
                messages.add( "There is no layout of this type yet: this is a new one." );
            } else {
                messages.add( ime.getMessage() );
            }
        }
        if( root != null ) {
            try {
                root.checkErrorMessages();
            } catch( IMException ime ) {
                messages.add( ime.getMessage() );
            }
        }
    }

    LayoutPart part = root == null || partID == null || partID.length() == 0 ? null : root.getDescendant( partID );
    try {
        if( root != null && ( "edit".equals( op ) || "delete".equals( op ) || "fwd".equals( op ) || "bck".equals( op )
                              || "add".equals( op ) || "save".equals( op ) ) && part == null )
            throw new IMException( "There is no part " + enc( partID ) + " in the layout." );
        if( "edit".equals( op ) ) {
            propertiesForm = part.getPropertiesForm( "", imSession );
        } else if( "save".equals( op ) ) {
            String saveType = request.getParameter( "saveType" );
            if( !"cancel".equals( saveType ) ) {
                String[] errors = part.processPropertiesForm( request );
                for( String error : errors )
                    messages.add( enc( error ) );
                try {
                    part.check();
                } catch( IMException ime ) {
                    messages.add( ime.getMessage() );
                }
                if( messages.size() > 0 )
                    propertiesForm = part.getPropertiesForm( "", imSession );
                else if( "save".equals( saveType ) )
                    op = "saveFile";
            }
        } else if( "delete".equals( op ) ) {
            part.getParent().removeChild( partID );
        } else if( "fwd".equals( op ) ) {
            part.getParent().fwdChild( partID );
        } else if( "bck".equals( op ) ) {
            part.getParent().bckChild( partID );
        } else if( "add".equals( op ) ) {
            part.addChild( request.getParameter( "cLocation" ), layoutType, imSession.imRequest );
        }
        if( "saveFile".equals( op ) && root != null ) {
            root.check();
            File file = LayoutCache.saveUserLayout( imSession, root );
            messages.add( "Saved as " + enc( file.getName() ) + "." );
            Validator validator = Validator.forLayoutType( layoutType );
            root.checkMandatory( validator );
            for( String colid : validator.getMissingFields() )
                messages.add( "The layout lacks the mandatory field " + enc( mellevex.imtables.IMBaseFieldManager.staticGetUiName( colid ) ) + "." );
        }
    } catch( IMException ime ) {
        messages.add( ime.getMessage() );
    }
    if( root != null )
        session.setAttribute( attribute, root );
    else
        session.removeAttribute( attribute );
    int scrollX = 0, scrollY = 0;
    try {
        scrollX = Integer.parseInt( request.getParameter( "scrollx" ) );
        scrollY = Integer.parseInt( request.getParameter( "scrolly" ) );
    } catch( NumberFormatException nfe ) {
        // stays at the top
    }
    String fileName = root == null || root.getShortXmlFileName() == null ? "" : root.getShortXmlFileName();
%><html>
<head>
<title>Layout editor</title>
<style type="text/css">
  div.popup { display: none; position: absolute; background-color: #FFFFFF; border: 1px solid #000000; padding: 3px; z-index: 10; }
  body { font-family: Arial, Helvetica, sans-serif; font-size: 10pt; }
</style>
<% JSHelper.printJsInclude( out, "/cases/js/buttons.js" ); JSHelper.printJsInclude( out, JSHelper.LAYOUTSCRIPTS_JS ); %>
</head>
<body onload="window.scrollTo(<%= scrollX %>, <%= scrollY %>)">
<h2>Layout editor</h2>
<form method="get" action="reportxml.jsp">
Layout: <select name="cLayoutType">
<% for( int i = 0; i < LayoutPart.LAYOUTTYPES.size(); i++ ) {
       String type = LayoutPart.LAYOUTTYPES.get( i ); %>
  <option value="<%= enc( type ) %>"<%= type.equals( layoutType ) ? " selected" : "" %>><%= enc( LocalizedMessage.getSimpleMessage( LayoutPart.LAYOUTTYPENAMES.get( i ) ) ) %></option>
<% } %>
</select>
<input type="submit" value="Open">
</form>
<% for( String message : messages ) { %><p><b><%= message %></b></p>
<% } %>
<form name="layoutEditorForm" method="post" action="reportxml.jsp">
<input type="hidden" name="cLayoutType" value="<%= enc( layoutType ) %>">
<input type="hidden" name="cOp" value="">
<input type="hidden" name="cID" value="">
<input type="hidden" name="cLocation" value="">
<input type="hidden" name="cPartType" value="">
<input type="hidden" name="cFileName" value="<%= enc( fileName ) %>">
<input type="hidden" name="scrollx" value="0">
<input type="hidden" name="scrolly" value="0">
<button type="button" onclick="doOper('saveFile', '')">Save layout</button>
<button type="button" onclick="doOper('reload', '')">Reload (drop unsaved changes)</button>
<button type="button" onclick="if (confirm('Remove your copy and use the default layout?')) doOper('discard', '')">Use the default layout</button>
<%= fileName.length() > 0 ? "&nbsp; file: " + enc( fileName ) : "&nbsp; (not saved yet)" %>
</form>
<div class="popup" id="layoutPartChooser">
  New part: <select id="layoutPartType">
<% for( String type : PARTTYPES ) { %>    <option value="<%= type %>"><%= type %></option>
<% } %>  </select>
  <button type="button" onclick="addChildChosen()">Insert</button>
  <button type="button" onclick="my_getelementbyid('layoutPartChooser').style.display='none'">Cancel</button>
</div>
<% if( propertiesForm != null ) { %>
<h3>Properties of <%= enc( part.getID() ) %></h3>
<%= propertiesForm %>
<% } %>
<% if( root != null ) {
       LayoutDataSource data = new LayoutDataSource( imSession ) { }; %>
<%= root.getHtml( "", LayoutPart.XMLEDITING, data ) %>
<% } %>
</body>
</html>
