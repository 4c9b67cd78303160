package mellevex.jsputil;

import mellevex.util.LocalizedMessage;

import java.util.HashMap;
import java.util.Map;

/** Helpers of the tab bar: the start pages a user can choose. */

public class TabToolbox
{
    /** start pages by key (the English tab name, as preferences store it): the page URL */
    public static Map<String, Object> STARTPAGESMAP = new HashMap<String, Object>();
    /** message key of each start page */
    public static Map<String, String> STARTPAGESRESOURCEMAP = new HashMap<String, String>();

    static
    {
        // A HashMap keeps no order, so the order of these calls does not fix the order of the
        // start pages.
        addStartPage( "tabWorkList", "/cases/index.jsp" );
        addStartPage( "tabPreferences", "/pref/preferences.jsp" );
    }

    private static void addStartPage( String resourceKey, String url )
    {
        // Keyed by the English text, as preferences store it, so the key does not depend on the
        // user's language. STARTPAGESRESOURCEMAP gives back the message key.
        String key = LocalizedMessage.getEnglishMessage( resourceKey );
        STARTPAGESMAP.put( key, url );
        STARTPAGESRESOURCEMAP.put( key, resourceKey );
    }
}
