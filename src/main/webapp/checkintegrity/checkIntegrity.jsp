<%-- Check-integrity page: lists the tasks (here and on the next device towards a target device) that hold a reference of ReferenceCounter (type, <study>[/<file>], name). --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.io.StringWriter,java.util.List,java.util.Properties,mellevex.checkintegrity.Task,mellevex.checkintegrity.TaskDescriptor,mellevex.checkintegrity.TaskFinder,mellevex.util.Helper" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%
    String referenceType = request.getParameter( "cReferenceType" );
    String target = request.getParameter( "cTarget" );
    String reference = request.getParameter( "cReference" );
    String targetDevice = request.getParameter( "cTargetDevice" );
    boolean debug = request.getParameter( "cDebug" ) != null;
%><html>
<head><title>Check integrity</title></head>
<body>
<h2>Check integrity: tasks holding a reference</h2>
<form method="post" action="checkIntegrity.jsp">
<table>
<tr><td>Reference type</td><td><input type="text" name="cReferenceType" value="<%= Helper.htmlEncode( referenceType == null ? "OBJECTFILE" : referenceType ) %>"> (OBJECTFILE, STUDYDIR)</td></tr>
<tr><td>Referenced study or object</td><td><input type="text" size="60" name="cTarget" value="<%= Helper.htmlEncode( target == null ? "" : target ) %>"> (&lt;study&gt;/&lt;file&gt; or &lt;study&gt;)</td></tr>
<tr><td>Reference name</td><td><input type="text" size="40" name="cReference" value="<%= Helper.htmlEncode( reference == null ? "" : reference ) %>"> (e.g. forward_&lt;device&gt;)</td></tr>
<tr><td>Target device</td><td><input type="text" name="cTargetDevice" value="<%= Helper.htmlEncode( targetDevice == null ? "" : targetDevice ) %>"> (empty: this device only)</td></tr>
<tr><td>Debug output</td><td><input type="checkbox" name="cDebug" value="yes"<%= debug ? " checked" : "" %>></td></tr>
</table>
<input type="submit" value="Find tasks">
</form>
<%
    if( referenceType != null && reference != null && reference.trim().length() > 0 ) {
        referenceType = referenceType.trim();
        reference = reference.trim();
        // The macros of the search: STUDY and OBJECT from the referenced path, the rest from the reference name.
        Properties macros = new Properties();
        String path = target == null ? "" : target.trim();
        int slash = "OBJECTFILE".equals( referenceType ) ? path.indexOf( '/' ) : -1;
        String study = slash >= 0 ? path.substring( 0, slash ) : path;
        if( study.length() > 0 )
            macros.setProperty( "STUDY", study );
        if( slash >= 0 && slash + 1 < path.length() )
            macros.setProperty( "OBJECT", path.substring( slash + 1 ) );
        Properties referenceMacros = TaskDescriptor.readReferenceMacros( referenceType, reference );
        if( referenceMacros != null )
            macros.putAll( referenceMacros );

        StringWriter debugOut = new StringWriter();
        TaskFinder finder = new TaskFinder( debugOut, targetDevice == null ? null : targetDevice.trim() );
        List<Task> tasks = finder.findTaskForReference( referenceType, reference, macros );
        if( tasks == null ) {
%><p><b>No descriptor</b> for reference type <%= Helper.htmlEncode( referenceType ) %> and reference <%= Helper.htmlEncode( reference ) %>: its tasks are not known.</p>
<%
        } else if( tasks.isEmpty() ) {
%><p>No task holds the reference <%= Helper.htmlEncode( reference ) %>.</p>
<%
        } else {
%><p><%= tasks.size() %> task(s) hold the reference <%= Helper.htmlEncode( reference ) %>:</p>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Task</th><th>Name</th><th>State</th><th>Queue</th><th>Retry</th><th>Job</th><th>Command</th></tr>
<%
            for( Task t : tasks ) {
%><tr><td><%= Helper.htmlEncode( t.getId() ) %></td><td><%= Helper.htmlEncode( t.getProperty( "name" ) ) %></td><td><%= Helper.htmlEncode( t.getProperty( "state" ) ) %></td><td><%= Helper.htmlEncode( t.getProperty( "queue" ) ) %></td><td><%= Helper.htmlEncode( t.getProperty( "retry" ) ) %></td><td><%= Helper.htmlEncode( t.getProperty( "jobid" ) ) %></td><td><%= Helper.htmlEncode( t.getProperty( "command" ) ) %></td></tr>
<%
            }
%></table>
<%
        }
        if( debug ) {
%><h3>Debug output</h3>
<pre><%= Helper.htmlEncode( debugOut.toString() ) %></pre>
<%
        }
    }
%></body>
</html>
