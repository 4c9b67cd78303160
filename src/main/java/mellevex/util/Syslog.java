package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A syslog client: each message is one RFC 3164 datagram sent over UDP to 127.0.0.1 on the port
 * of the SYSLOG_PORT setting. Without a port nothing is sent; sending never throws.
 */

public class Syslog {

    public static final int LOG_ERR = 3;
    public static final int LOG_INFO = 6;
    public static final int LOG_DEBUG = 7;

    private static final int LOG_PID = 0x01;
    private static final int FACILITY_USER = 1;
    /**
     * The index is the RFC 3164 facility code; codes 12 to 15 have no name here and never match.
     */
    private static final String[] FACILITY_NAMES = {
        "kern", "user", "mail", "daemon", "auth", "syslog", "lpr", "news",
        "uucp", "cron", "authpriv", "ftp", null, null, null, null,
        "local0", "local1", "local2", "local3", "local4", "local5", "local6", "local7"
    };

    private static DatagramSocket s_socket = null;
    private static String s_hostName = null;

    private final String m_ident;
    private final int m_option;
    private final int m_facility;

    /**
     * option: 1 (LOG_PID) adds the process id to the ident; facility: a name such as "local0" or
     * "daemon", unknown or null meaning "user".
     */
    public Syslog( String ident, int option, String facility ) {
        m_ident = ident;
        m_option = option;
        m_facility = facilityCode( facility );
    }

    static int facilityCode( String facility ) {
        if( facility != null ) {
            String name = facility.trim().toLowerCase( Locale.ROOT );
            // Both "LOG_LOCAL0" and "local0" are accepted, case-insensitively.
            if( name.startsWith( "log_" ) )
                name = name.substring( 4 );
            for( int i = 0; i < FACILITY_NAMES.length; i++ ) {
                if( name.equals( FACILITY_NAMES[i] ) )
                    return i;
            }
        }
        return FACILITY_USER;
    }

    /** Sends msg with the given level (LOG_ERR, LOG_INFO, LOG_DEBUG, ...). */
    public void syslog( int level, String msg ) {
        try {
            // The port is looked up for each message.
            int port = getPort();
            if( port <= 0 )
                return;
            byte[] data = format( level, msg ).getBytes( StandardCharsets.UTF_8 );
            // The destination is always the loopback address; only the port is configurable.
            send( new DatagramPacket( data, data.length, InetAddress.getLoopbackAddress(), port ) );
        } catch( Throwable t ) {
            // logging must never break the caller
        }
    }

    public static void debugLog( String ident, String msg ) {
        new Syslog( ident, 0, IMEnvBase.getEnv( "LOG_FACILITY" ) ).syslog( LOG_DEBUG, msg );
    }

    // <PRI>Mmm dd hh:mm:ss host ident: msg ; the day is space-padded as RFC 3164 asks
    String format( int level, String msg ) {
        // PRI is facility times 8 plus severity, e.g. local0 (16) at LOG_INFO (6) gives 134. Only
        // the low three bits of level are used.
        int pri = m_facility * 8 + ( level & 0x07 );
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe.
        String stamp = new SimpleDateFormat( "MMM dd HH:mm:ss", Locale.ENGLISH ).format( new Date() );
        // Index 4 is the first day digit: "Mar 05 10:00:00" becomes "Mar  5 10:00:00".
        if( stamp.charAt( 4 ) == '0' )
            stamp = stamp.substring( 0, 4 ) + " " + stamp.substring( 5 );
        String tag = m_ident == null ? "java" : m_ident;
        if( ( m_option & LOG_PID ) != 0 )
            tag = tag + "[" + ProcessHandle.current().pid() + "]";
        return "<" + pri + ">" + stamp + " " + getHostName() + " " + tag + ": " + ( msg == null ? "null" : msg );
    }

    private static int getPort() {
        String port = IMEnvBase.getEnv( "SYSLOG_PORT" );
        if( port == null || port.trim().length() == 0 )
            return -1;
        try {
            return Integer.parseInt( port.trim() );
        } catch( NumberFormatException e ) {
            return -1;
        }
    }

    private static synchronized void send( DatagramPacket packet ) throws java.io.IOException {
        // One socket serves all instances. It is created on first use, and synchronized keeps it
        // from being created twice.
        if( s_socket == null )
            s_socket = new DatagramSocket();
        s_socket.send( packet );
    }

    private static synchronized String getHostName() {
        if( s_hostName == null ) {
            try {
                s_hostName = InetAddress.getLocalHost().getHostName();
                // Only the first label is sent: "a.b.c" becomes "a".
                int dot = s_hostName.indexOf( '.' );
                if( dot > 0 )
                    s_hostName = s_hostName.substring( 0, dot );
            } catch( Exception e ) {
                // The lookup is not retried; the fallback is cached like a real name.
                s_hostName = "localhost";
            }
        }
        return s_hostName;
    }
}
