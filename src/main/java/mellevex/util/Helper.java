package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Static helpers: HTML and URL encoding, text files, external commands, dates and logging. */

public class Helper {

    private static final String LOG_IDENT = "mellevex";

    /**
     * Atomic so getCounter values are unique across threads; the first is 1, and it wraps to
     * negative after Integer.MAX_VALUE.
     */
    private static final AtomicInteger s_counter = new AtomicInteger( 0 );

    /**
     * Created on first use in getSyslog, which is synchronized so only one instance is made.
     */
    private static Syslog s_syslog = null;

    // ------------------------------------------------------------------ HTML

    /** Escapes &amp;, &lt;, &gt;, &quot; and '; null gives "". */
    public static String htmlEncode( String s ) {
        return htmlEncode( s, false );
    }

    /** As htmlEncode(s); with nbsp true, spaces become &amp;nbsp; so the text does not wrap. */
    public static String htmlEncode( String s, boolean nbsp ) {
        if( s == null )
            return "";
        // The extra 16 leaves room for a few entities before the builder grows.
        StringBuilder sb = new StringBuilder( s.length() + 16 );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch( c ) {
            case '&': sb.append( "&amp;" ); break;
            case '<': sb.append( "&lt;" ); break;
            case '>': sb.append( "&gt;" ); break;
            case '"': sb.append( "&quot;" ); break;
            // The quote becomes a numeric reference, so encoded text can stand in attributes
            // quoted either way.
            case '\'': sb.append( "&#39;" ); break;
            case ' ':
                if( nbsp )
                    sb.append( "&nbsp;" );
                else
                    sb.append( c );
                break;
            default: sb.append( c );
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ strings

    /** Replaces every occurrence of from by to; a null s gives null, an empty from changes nothing. */
    public static String replace( String s, String from, String to ) {
        if( s == null || from == null || from.length() == 0 )
            return s;
        // Literal replacement, not a regular expression; a null to removes every occurrence.
        return s.replace( from, to == null ? "" : to );
    }

    /**
     * True when every character of s is allowed. allowedChars lists single characters and ranges
     * written "a..z" (so "0..9" means the digits). A null s counts as having no characters.
     */
    public static boolean containsOnly( String s, String allowedChars ) {
        if( s == null )
            return true;
        // With no allowed characters only the empty string passes.
        if( allowedChars == null )
            return s.length() == 0;
        for( int i = 0; i < s.length(); i++ ) {
            if( !isAllowed( s.charAt( i ), allowedChars ) )
                return false;
        }
        return true;
    }

    private static boolean isAllowed( char c, String allowed ) {
        int i = 0;
        while( i < allowed.length() ) {
            char a = allowed.charAt( i );
            // A range needs all four characters "a..z"; "0..9A" allows the digits and 'A', and a
            // short tail such as "a." is read as single characters.
            if( i + 3 < allowed.length() && allowed.charAt( i + 1 ) == '.' && allowed.charAt( i + 2 ) == '.' ) {
                if( c >= a && c <= allowed.charAt( i + 3 ) )
                    return true;
                i += 4;
            } else {
                if( c == a )
                    return true;
                i++;
            }
        }
        return false;
    }

    /** Readable text of maps, collections, arrays and throwables (with stack trace); null gives "null". */
    public static String toString( Object o ) {
        if( o == null )
            return "null";
        // Throwables are checked first so they get their stack trace rather than toString.
        if( o instanceof Throwable )
            return throwable2String( (Throwable)o );
        if( o instanceof Map ) {
            StringBuilder sb = new StringBuilder( "{" );
            Iterator<?> it = ( (Map<?,?>)o ).entrySet().iterator();
            while( it.hasNext() ) {
                Map.Entry<?,?> e = (Map.Entry<?,?>)it.next();
                sb.append( toString( e.getKey() ) ).append( '=' ).append( toString( e.getValue() ) );
                if( it.hasNext() )
                    sb.append( ", " );
            }
            return sb.append( '}' ).toString();
        }
        if( o instanceof Collection ) {
            StringBuilder sb = new StringBuilder( "[" );
            Iterator<?> it = ( (Collection<?>)o ).iterator();
            while( it.hasNext() ) {
                sb.append( toString( it.next() ) );
                if( it.hasNext() )
                    sb.append( ", " );
            }
            return sb.append( ']' ).toString();
        }
        // Reflection handles primitive arrays too, which the Collection branch cannot.
        if( o.getClass().isArray() ) {
            StringBuilder sb = new StringBuilder( "[" );
            int n = Array.getLength( o );
            for( int i = 0; i < n; i++ ) {
                if( i > 0 )
                    sb.append( ", " );
                sb.append( toString( Array.get( o, i ) ) );
            }
            return sb.append( ']' ).toString();
        }
        return o.toString();
    }

    public static String throwable2String( Throwable t ) {
        if( t == null )
            return "null";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter( sw );
        t.printStackTrace( pw );
        pw.flush();
        return sw.toString();
    }

    // ------------------------------------------------------------------ files

    /** The file's text in the platform charset, null when it cannot be read. */
    public static String readTextFile( String fileName ) {
        return readText( fileName, Charset.defaultCharset() );
    }

    /** The file's text as UTF-8, null when it cannot be read. */
    public static String readTextFileUTF8( String fileName ) {
        return readText( fileName, StandardCharsets.UTF_8 );
    }

    private static String readText( String fileName, Charset cs ) {
        if( fileName == null )
            return null;
        // The whole file is read into memory; a null name, a missing file or any read error gives
        // null, so callers cannot tell them apart.
        try {
            return new String( Files.readAllBytes( new File( fileName ).toPath() ), cs );
        } catch( IOException | RuntimeException e ) {
            return null;
        }
    }

    /** Writes content (platform charset), creating missing parent folders; failures are logged. */
    public static void writeTextFile( String fileName, String content ) {
        try {
            File f = new File( fileName );
            File parent = f.getAbsoluteFile().getParentFile();
            // If the folders cannot be created the write itself fails and is logged rather than
            // thrown.
            if( parent != null && !parent.exists() )
                parent.mkdirs();
            // A null content writes an empty file; an existing file is replaced.
            Files.write( f.toPath(), ( content == null ? "" : content ).getBytes( Charset.defaultCharset() ) );
        } catch( IOException | RuntimeException e ) {
            ERRORLOG( "Helper.writeTextFile", "cannot write " + fileName + ": " + e );
        }
    }

    /** Copies the content of from to to, replacing to. */
    public static void copy( File from, File to ) throws IOException {
        Files.copy( from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING );
    }

    // ------------------------------------------------------------------ counters, dates

    /** A process-wide increasing number. */
    public static int getCounter() {
        return s_counter.incrementAndGet();
    }

    /** The current local date and time as yyyy-MM-dd HH:mm:ss. */
    public static String getTimeDate() {
        // A new SimpleDateFormat per call because that class is not thread-safe and these helpers
        // are static.
        return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() );
    }

    /** DICOM date (yyyyMMdd) of the local time millis. */
    public static String longToDate( long millis ) {
        return new SimpleDateFormat( "yyyyMMdd" ).format( new Date( millis ) );
    }

    /** DICOM time (HHmmss) of the local time millis. */
    public static String longToTime( long millis ) {
        return new SimpleDateFormat( "HHmmss" ).format( new Date( millis ) );
    }

    // ------------------------------------------------------------------ commands

    /**
     * Runs cmd and waits for it; returns its standard output. env holds "NAME=value" entries and,
     * as with Runtime.exec, is then the whole environment of the child; null inherits this
     * process's environment.
     */
    public static String runCommand( String[] cmd, String[] env ) throws IOException {
        RunCommandResult result = execute( cmd, env );
        // A non-zero exit is only logged at debug level; the output is returned anyway.
        if( result.getExitCode() != 0 )
            DEBUG( "Helper.runCommand", toString( cmd ) + " exited with " + result.getExitCode() + ": " + result.getError() );
        return result.getOutput();
    }

    /** As runCommand, but returns exit code, output and error output; a failure to start gives exit code -1. */
    public static RunCommandResult runCommandEx( String[] cmd, String[] env ) {
        try {
            return execute( cmd, env );
        } catch( IOException e ) {
            // An interruption while waiting also ends up here, so -1 covers it too.
            return new RunCommandResult( -1, "", e.toString() );
        }
    }

    private static RunCommandResult execute( String[] cmd, String[] env ) throws IOException {
        Process p = Runtime.getRuntime().exec( cmd, env );
        // Standard input is closed at once so a child that reads it sees end of file instead of
        // waiting.
        p.getOutputStream().close();
        StreamReader err = new StreamReader( p.getErrorStream() );
        // Error output is drained on its own thread while this thread reads standard output, so
        // neither pipe fills up and stalls the child.
        err.start();
        String out = new String( readAll( p.getInputStream() ), Charset.defaultCharset() );
        int code;
        try {
            code = p.waitFor();
            // Joined after waitFor so the error text is complete; the join also makes m_text
            // visible to this thread.
            err.join();
        } catch( InterruptedException e ) {
            // The child is killed and the interrupt flag restored before the failure is reported.
            p.destroy();
            Thread.currentThread().interrupt();
            throw new IOException( "interrupted while running " + cmd[0] );
        }
        return new RunCommandResult( code, out, err.getText() );
    }

    private static byte[] readAll( InputStream in ) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while( ( n = in.read( buf ) ) != -1 )
                bos.write( buf, 0, n );
        } finally {
            in.close();
        }
        return bos.toByteArray();
    }

    // drains a stream on its own thread so the child never blocks on a full pipe
    private static class StreamReader extends Thread {
        private final InputStream m_in;
        private String m_text = "";

        StreamReader( InputStream in ) {
            m_in = in;
            // Daemon, so a reader still blocked on a stream does not keep the JVM running.
            setDaemon( true );
        }

        @Override
        public void run() {
            try {
                m_text = new String( readAll( m_in ), Charset.defaultCharset() );
            } catch( IOException e ) {
                m_text = e.toString();
            }
        }

        String getText() {
            return m_text;
        }
    }

    // ------------------------------------------------------------------ URLs

    public static String URLEncode( String s ) {
        return urlEncode( s, "ISO-8859-1" );
    }

    public static String URLDecode( String s ) {
        return urlDecode( s, "ISO-8859-1" );
    }

    public static String URLEncodeUTF8( String s ) {
        return urlEncode( s, "UTF-8" );
    }

    public static String URLDecodeUTF8( String s ) {
        return urlDecode( s, "UTF-8" );
    }

    private static String urlEncode( String s, String enc ) {
        if( s == null )
            return null;
        try {
            // URLEncoder writes a space as '+'.
            return URLEncoder.encode( s, enc );
        } catch( UnsupportedEncodingException e ) {
            // Both charsets used here must exist on every Java platform, so this is not expected
            // to happen.
            throw new IllegalStateException( e );
        }
    }

    private static String urlDecode( String s, String enc ) {
        if( s == null )
            return null;
        try {
            return URLDecoder.decode( s, enc );
        } catch( UnsupportedEncodingException e ) {
            throw new IllegalStateException( e );
        }
    }

    // ------------------------------------------------------------------ tasks, JSPs

    /**
     * The Java package of a class folder for a class task: a leading "$CLASSES_HOME/" is removed
     * and '/' becomes '.', so target/classes/archive gives "archive".
     */
    public static String convertPathForJavaTask( String path ) {
        if( path == null )
            return null;
        String classesHome = IMEnvBase.getEnv( "CLASSES_HOME" );
        // An unset or empty CLASSES_HOME leaves the path as it is apart from the slashes.
        if( classesHome != null && classesHome.length() > 0 ) {
            // The trailing slash keeps "/opt/c" from matching "/opt/cx/": with
            // CLASSES_HOME=/opt/c, "/opt/c/archive/sub/" gives "archive.sub".
            String prefix = classesHome.endsWith( "/" ) ? classesHome : classesHome + "/";
            if( path.startsWith( prefix ) )
                path = path.substring( prefix.length() );
        }
        while( path.endsWith( "/" ) )
            path = path.substring( 0, path.length() - 1 );
        return path.replace( '/', '.' );
    }

    /** The class name of the JSP (a class named *_jsp) that is on the current call stack, or "". */
    public static String getCallerJsp() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Searched from the innermost frame, so the nearest JSP caller is returned.
        for( int i = 0; i < stack.length; i++ ) {
            String cls = stack[i].getClassName();
            if( cls.endsWith( "_jsp" ) )
                return cls;
        }
        return "";
    }

    // ------------------------------------------------------------------ logging

    private static synchronized Syslog getSyslog() {
        if( s_syslog == null )
            s_syslog = new Syslog( LOG_IDENT, 0, IMEnvBase.getEnv( "LOG_FACILITY" ) );
        return s_syslog;
    }

    /** Logs an error to syslog (LOG_ERR) and to System.err. */
    public static void ERRORLOG( String msg ) {
        // Errors also go to System.err, so they are seen where syslog is not read.
        System.err.println( LOG_IDENT + ": " + msg );
        getSyslog().syslog( Syslog.LOG_ERR, msg );
    }

    public static void ERRORLOG( String where, String msg ) {
        ERRORLOG( where + ": " + msg );
    }

    public static void DEBUG( String msg ) {
        // Debug messages go to syslog only.
        getSyslog().syslog( Syslog.LOG_DEBUG, msg );
    }

    public static void DEBUG( String where, String msg ) {
        DEBUG( where + ": " + msg );
    }

    public static void INFOLOG( String msg ) {
        getSyslog().syslog( Syslog.LOG_INFO, msg );
    }
}
