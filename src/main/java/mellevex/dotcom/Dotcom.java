package mellevex.dotcom;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

/** Communication with the other devices of the device network (Dotcom) over HTTP. */

public class Dotcom
{
    /** Requests path on the given device (host from the targets table), posting postContent; returns the page. */
    public static String getHttpPage(String device, String path, String postContent, Properties properties,
            Object extra) throws SQLException, IOException
    {
        throw new UnsupportedOperationException("gap");
    }
}
