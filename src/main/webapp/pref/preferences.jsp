<%-- The user preferences page: shows the signed-in user's preferences; a submit saves them. --%><%@ page contentType="text/html; charset=UTF-8" import="mellevex.util.*, javax.servlet.jsp.JspWriter" %><%
    request.setCharacterEncoding( "UTF-8" );
%><%@ include file="/WEB-INF/jspf/session.jspf" %><%!
    /** A setting row (as UserPreferences.guiPrintSettingRow) holding an input of the given type. */
    static void printInputRow( JspWriter out, String label, String prefName, String type, String value ) throws java.io.IOException
    {
        out.println( "<tr>" );
        out.println( " <td class=\"BgMedDark\" style=\"white-space: nowrap; padding-left: 15;\" width=\"35%\">" + label + " </td>" );
        out.print( " <td align=\"left\" class=\"BgContrast\" style=\"white-space: nowrap; padding-left: 15;\">" );
        String name = UserPreferences.getFormName( prefName );
        if ( "checkbox".equals( type ) )
            out.print( "<input type=\"checkbox\" name=\"" + name + "\" value=\"true\"" + ( "true".equals( value ) ? " checked" : "" ) + ">" );
        else
            out.print( "<input type=\"text\" size=\"6\" name=\"" + name + "\" value=\"" + Helper.htmlEncode( value ) + "\">" );
        out.println( "</td>" );
        out.println( "</tr>" );
    }
%><%
    UserPreferences prefs = new UserPreferences( imSession.regID );
    prefs.load();
    boolean saved = false;
    if ( "save".equals( request.getParameter( "cAction" ) ) )
    {
        prefs.processForm( imSession );
        prefs.save();
        saved = true;
        // a new language shows on this page already
        if ( prefs.isRefreshNeeded() )
            imSession = new mellevex.imsession.IMSession( request, out );
    }
%><html>
<head>
<title><%= Helper.htmlEncode( LocalizedMessage.getSimpleMessage( "PREFERENCES_TITLE" ) ) %></title>
<% JSHelper.printJsInclude( out, "/cases/js/buttons.js" ); UserPreferences.guiPrintJSInclude( imSession ); %>
</head>
<body>
<% if ( saved ) { %><p><b><%= Helper.htmlEncode( LocalizedMessage.getSimpleMessage( "PREFERENCES_SAVED" ) ) %></b></p><% } %>
<form name="prefForm" method="POST" action="preferences.jsp">
<input type="hidden" name="cAction" value="save">
<table border=0 width="100%" cellspacing=0 cellpadding=3>
<%
    UserPreferences.guiPrintPageHeaderRow( imSession, LocalizedMessage.getSimpleMessage( "PREFERENCES_TITLE" ), "prefForm", null );

    UserPreferences.guiPrintSectionHeaderRow( imSession, LocalizedMessage.getSimpleMessage( "PREFERENCES_SECTION_GENERAL" ) );
    UserPreferences.guiPrintSettingRow( imSession, LocalizedMessage.getSimpleMessage( "PREFERENCES_LANGUAGE" ), UserPreferences.SELECT_LANGUAGE, prefs.getPreference( "language" ) );
    UserPreferences.guiPrintSettingRow( imSession, LocalizedMessage.getSimpleMessage( "PREFERENCES_DEFAULT_PAGE" ), UserPreferences.SELECT_DEFAULT_PAGE, prefs.getPreference( "default_page" ) );
    UserPreferences.guiPrintSettingRow( imSession, LocalizedMessage.getSimpleMessage( "PREFERENCES_QV_THUMBNAIL_SIZE" ), UserPreferences.SELECT_QV_THUMBNAIL, prefs.getPreference( "qv_thumbnail_size" ) );

    UserPreferences.guiPrintSectionHeaderRow( imSession, LocalizedMessage.getSimpleMessage( "PREFERENCES_SECTION_BURN" ) );
    UserPreferences.guiPrintSettingRow( imSession, LocalizedMessage.getSimpleMessage( "PREFERENCES_BURN_MEDIA_TYPE" ), UserPreferences.SELECT_MEDIA_TYPE, prefs.getPreference( "burn_media_type" ) );
    UserPreferences.guiPrintSettingRow( imSession, LocalizedMessage.getSimpleMessage( "PREFERENCES_BURN_COMPRESSION" ), UserPreferences.SELECT_MEDIA_COMPRESSION, prefs.getPreference( "burn_compression" ) );
    printInputRow( out, LocalizedMessage.getSimpleMessage( "PREFERENCES_BURN_ADD_VIEWER" ), "burn_add_viewer", "checkbox", prefs.getPreference( "burn_add_viewer" ) );
    printInputRow( out, LocalizedMessage.getSimpleMessage( "PREFERENCES_BURN_OMIT_SR" ), "burn_omit_sr", "checkbox", prefs.getPreference( "burn_omit_sr" ) );

    UserPreferences.guiPrintSectionHeaderRow( imSession, LocalizedMessage.getSimpleMessage( "PREFERENCES_SECTION_WEBVIEWER" ) );
    printInputRow( out, LocalizedMessage.getSimpleMessage( "PREFERENCES_WEBVIEWER_DOUBLECLICK_SPEED" ), "webviewer_doubleclick_speed", "text", prefs.getPreference( "webviewer_doubleclick_speed" ) );
    printInputRow( out, LocalizedMessage.getSimpleMessage( "PREFERENCES_WEBVIEWER_DYNAMIC_HELP" ), "webviewer_dynamic_help", "checkbox", prefs.getPreference( "webviewer_dynamic_help" ) );
    printInputRow( out, LocalizedMessage.getSimpleMessage( "PREFERENCES_WEBVIEWER_REPORTAREA_SIZE" ), "webviewer_reportarea_size", "text", prefs.getPreference( "webviewer_reportarea_size" ) );
    printInputRow( out, LocalizedMessage.getSimpleMessage( "PREFERENCES_WEBVIEWER_SHOW_SCANNED" ), "webviewer_show_scanned", "checkbox", prefs.getPreference( "webviewer_show_scanned" ) );

    UserPreferences.guiPrintPageFooterRow( imSession, "prefForm" );
%>
</table>
</form>
<script language="JavaScript">onMediaTypeSelected( false );</script>
</body>
</html>
