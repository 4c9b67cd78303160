package mellevex.http.tabs;

/**
 * Licence checks of the product's features. The product verifies the licence file it is given
 * with its own licensing, which is not part of this project; no licence ships and none is made,
 * so no feature is licensed and every check answers no.
 */

public class TabBean
{
    /** Whether the feature numbered licence (a power of two) is licensed: never, here. */
    public static boolean hasLicense(int licence)
    {
        return false;
    }

    /**
     * The scheduler feature is never licensed, like every hasLicense check.
     */
    public static boolean hasSchedulerLicense()
    {
        return false;
    }
}
