<%-- Peer side of the integrity check (TaskFinder.collectRemoteTasks): finds this device's tasks holding the posted reference and answers "#RESULT: OK" and the tasks in Task.print form, or a message without the marker. --%><%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.util.Enumeration,java.util.List,java.util.Properties,mellevex.checkintegrity.Task,mellevex.checkintegrity.TaskFinder" %><%
    String referenceType = request.getParameter( "cReferenceType" );
    String reference = request.getParameter( "cReference" );
    Properties macros = new Properties();
    for( Enumeration<String> e = request.getParameterNames(); e.hasMoreElements(); ) {
        String name = e.nextElement();
        if( name.startsWith( "cMacro_" ) )
            macros.setProperty( name.substring( "cMacro_".length() ), request.getParameter( name ) );
    }
    // Searched for the asking peer: this device's own tasks only, never a further device.
    TaskFinder finder = new TaskFinder( null, request.getParameter( "cTargetDevice" ), request.getRemoteAddr() );
    List<Task> tasks = null;
    if( referenceType != null && reference != null )
        tasks = finder.findTaskForReference( referenceType, reference, macros );
    if( tasks == null ) {
        out.write( "No task descriptor for reference type " + referenceType + " and reference " + reference + "\n" );
    } else {
        out.write( "#RESULT: OK\n" );
        finder.writeTaskList( tasks, out );
    }
%>
