<%-- Device side of StudyAttributes.setAttributes: adds the posted study (cStudy, cPNAME, cPID, ...) to this device's study table unless it knows it, and answers "#RESULT: OK" when it knows the study, else a message without the marker. --%><%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.util.Properties,mellevex.dotcom.StudyAttributes" %><%
    String study = request.getParameter( "cStudy" );
    Properties attributes = new Properties();
    for( String column : StudyAttributes.COLUMNS ) {
        String value = request.getParameter( "c" + column );
        if( value != null )
            attributes.setProperty( column, value );
    }
    if( study != null && study.length() > 0 && StudyAttributes.knowStudy( study, attributes ) )
        out.write( "#RESULT: OK\n" );
    else
        out.write( "Study " + study + " not known\n" );
%>
