package mellevex.dotcom;

import mellevex.http.IMProxy;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/** Communication with the other devices of the device network (Dotcom) over HTTP. */

public class Dotcom
{
    /**
     * Requests path on the given device, posting postContent (form encoded); returns the page.
     * The host is the device's HOST in the targets table, the port HTTP_PORT (HTTPS_PORT when
     * its PROTOCOL is "S"); properties are sent as request headers, proxy is the proxy
     * ("host:port", null for none).
     */
    public static String getHttpPage(String device, String path, String postContent, Properties properties,
            Object proxy) throws SQLException, IOException
    {
        String host;
        boolean https;
        // The table name comes from TARGETTBL; the device id is bound as a parameter.
        try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "SELECT HOST, PROTOCOL FROM " + IMEnvBase.getEnv( "TARGETTBL" ) + " WHERE ID=?" ) )
        {
            ps.setString( 1, device );
            try ( ResultSet rs = ps.executeQuery() )
            {
                // An unknown device fails here, before any connection is opened.
                if ( !rs.next() )
                    throw new SQLException( "Device " + device + " is not in the targets table" );
                host = rs.getString( "HOST" );
                // Any PROTOCOL other than "S", null included, gives http.
                https = "S".equals( rs.getString( "PROTOCOL" ) );
            }
        }
        // An unset or non-numeric port throws NumberFormatException.
        int port = Integer.parseInt( IMEnvBase.getEnv( https ? "HTTPS_PORT" : "HTTP_PORT" ) );
        HttpURLConnection con = (HttpURLConnection)IMProxy.openConnection(
            IMProxy.createURL( https ? "https" : "http", host, port, path ), (String)proxy, null );
        try
        {
            // a device that does not answer must not hold a page or a task for ever
            con.setConnectTimeout( 10000 );
            // Values are in milliseconds: 10 seconds to connect, 60 seconds per read.
            con.setReadTimeout( 60000 );
            con.setRequestMethod( "POST" );
            con.setDoOutput( true );
            con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
            if ( properties != null )
                for ( Enumeration<?> e = properties.propertyNames(); e.hasMoreElements(); )
                {
                    String key = (String)e.nextElement();
                    // Headers are set after Content-Type, so a Content-Type among the properties
                    // replaces it.
                    con.setRequestProperty( key, properties.getProperty( key ) );
                }
            try ( OutputStream out = con.getOutputStream() )
            {
                // A null postContent still sends a POST, with an empty body.
                out.write( ( postContent == null ? "" : postContent ).getBytes( StandardCharsets.UTF_8 ) );
            }
            // Any status but 200 throws, other 2xx codes included, and the body is not read.
            if ( con.getResponseCode() != HttpURLConnection.HTTP_OK )
                throw new IOException( "Device " + device + " answered " + con.getResponseCode() + " for " + path );
            try ( InputStream in = con.getInputStream() )
            {
                return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            }
        }
        finally
        {
            con.disconnect();
        }
    }
}
