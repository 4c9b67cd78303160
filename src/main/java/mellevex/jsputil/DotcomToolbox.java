package mellevex.jsputil;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

/** Helpers of the device network (Dotcom) pages. */

public class DotcomToolbox
{
    /** The page of a device that stores a file sent by proliferateFile. */
    public static final String PROLIFERATE_PATH = "/dotcom/proliferateFile.jsp";

    /**
     * Spreads the given file to the other devices of the device network: its name relative to
     * USERS_DATA and its content (or, when it no longer exists, its removal) are posted to
     * PROLIFERATE_PATH of each. Only files under USERS_DATA are spread; failures are logged.
     */
    public static void proliferateFile(String fileName)
    {
        try
        {
            // Everything up to the first send, including config, path and file read failures, is
            // caught by the outer handler and logged.
            DotcomConfig config = DotcomConfig.getConfig();
            String self = DotcomConfig.selfId();
            // Canonical paths resolve "..", and symbolic links where the platform supports them,
            // before the check, so a name pointing outside USERS_DATA is refused.
            String relName = getUsersDataName( fileName );
            if ( relName == null )
            {
                Helper.ERRORLOG( "DotcomToolbox", "not spread, not under USERS_DATA: " + fileName );
                return;
            }
            String content = null;
            for ( String device : config.getDeviceIds() )
            {
                if ( device.equals( self ) )
                    continue;
                // The file is read once, and only when there is another device, so every device
                // gets the same content.
                if ( content == null )
                {
                    File f = new File( fileName );
                    content = "cFile=" + Helper.URLEncodeUTF8( relName )
                        + ( f.exists() ? "&cData=" + Helper.URLEncodeUTF8( Base64.getEncoder().encodeToString( Files.readAllBytes( f.toPath() ) ) )
                                       : "&cDelete=yes" );
                }
                // Each device is tried on its own, so one failing device does not stop the others.
                try
                {
                    String res = Dotcom.getHttpPage( device, PROLIFERATE_PATH, content, null, null );
                    // Success is the marker "#RESULT: OK" anywhere in the page; any other answer
                    // is logged as not stored.
                    if ( res.indexOf( "#RESULT: OK" ) == -1 )
                        Helper.ERRORLOG( "DotcomToolbox", "device " + device + " did not store " + relName );
                }
                catch ( Exception e )
                {
                    Helper.ERRORLOG( "DotcomToolbox", "cannot send " + relName + " to " + device + ": " + e );
                }
            }
        }
        catch ( Exception e )
        {
            Helper.ERRORLOG( "DotcomToolbox", "cannot spread " + fileName + ": " + Helper.throwable2String( e ) );
        }
    }

    /**
     * Stores a file another device spread (PROLIFERATE_PATH): relName under USERS_DATA gets the
     * base64 content data, or is removed when data is null. Only a device of the network (its
     * HOST in the targets table) may send: sender is the address the request came from.
     */
    public static void storeProliferatedFile(String relName, String data, String sender) throws IOException, SQLException
    {
        // The sender is checked before the name, so a refused sender learns nothing about the
        // name.
        if ( !isDeviceAddress( sender ) )
            throw new IOException( "Refused sender: " + sender );
        // Absolute names, any "..", and backslashes are refused so the file stays below
        // USERS_DATA.
        if ( relName == null || relName.startsWith( "/" ) || relName.contains( ".." ) || relName.contains( "\\" ) )
            throw new IOException( "Refused file name: " + relName );
        File f = new File( IMEnvBase.getEnv( "USERS_DATA" ), relName );
        if ( data == null )
        {
            // Removing a file that is already gone is not an error.
            Files.deleteIfExists( f.toPath() );
            return;
        }
        // Creates the directories of the path, e.g. USERS_DATA/u1/filters for "u1/filters/a.rec".
        f.getParentFile().mkdirs();
        Files.write( f.toPath(), Base64.getDecoder().decode( data ) );
    }

    // true when address is one of the addresses of the HOST of another device of the network
    private static boolean isDeviceAddress(String address) throws IOException, SQLException
    {
        String self = DotcomConfig.selfId();
        // One statement is prepared and reused with each device id.
        try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "SELECT HOST FROM " + IMEnvBase.getEnv( "TARGETTBL" ) + " WHERE ID=?" ) )
        {
            for ( String device : DotcomConfig.getConfig().getDeviceIds() )
            {
                // This device is skipped, so it cannot send to itself.
                if ( device.equals( self ) )
                    continue;
                ps.setString( 1, device );
                try ( ResultSet rs = ps.executeQuery() )
                {
                    if ( rs.next() && rs.getString( 1 ) != null )
                        for ( InetAddress a : InetAddress.getAllByName( rs.getString( 1 ) ) )
                            if ( a.getHostAddress().equals( address ) )
                                return true;
                }
            }
        }
        catch ( IMException e )
        {
            // IMException is rethrown as IOException so that callers handle one exception type.
            throw new IOException( e.getMessage() );
        }
        return false;
    }

    /** The name of the file relative to USERS_DATA, null when it lies elsewhere. */
    private static String getUsersDataName(String fileName) throws IOException
    {
        // The trailing separator stops a sibling such as USERS_DATA2 from matching; USERS_DATA
        // itself also gives null.
        String root = new File( IMEnvBase.getEnv( "USERS_DATA" ) ).getCanonicalPath() + File.separator;
        String path = new File( fileName ).getCanonicalPath();
        return path.startsWith( root ) ? path.substring( root.length() ) : null;
    }
}
