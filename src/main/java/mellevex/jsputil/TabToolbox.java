package mellevex.jsputil;

import java.util.Map;

/** Helpers of the tab bar: the start pages a user can choose. */

public class TabToolbox
{
    /** start pages by key */
    public static Map<String, Object> STARTPAGESMAP;
    /** message key of each start page */
    public static Map<String, String> STARTPAGESRESOURCEMAP;
}
