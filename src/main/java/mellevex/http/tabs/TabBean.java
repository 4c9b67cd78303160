package mellevex.http.tabs;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * Licence checks of the product's features. They read the licence file the product is given,
 * $CONF/license.cfg (key="value": features = the sum of the licensed feature numbers,
 * scheduler = yes); none ships, so every check answers no.
 */

public class TabBean
{
    static String getLicenseFile()
    {
        return IMEnvBase.getEnv( "CONF" ) + "/license.cfg";
    }

    /** True when the licence file grants the feature numbered licence (a power of two). */
    public static boolean hasLicense(int licence)
    {
        try
        {
            long features = Long.parseLong( IMEnv.getConfigProperty( getLicenseFile(), "features", "0" ).trim() );
            return licence > 0 && ( features & licence ) == licence;
        }
        catch ( NumberFormatException e )
        {
            return false;
        }
    }

    public static boolean hasSchedulerLicense()
    {
        return "yes".equals( IMEnv.getConfigProperty( getLicenseFile(), "scheduler", "no" ).trim() );
    }
}
