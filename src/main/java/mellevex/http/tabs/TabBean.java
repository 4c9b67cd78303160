package mellevex.http.tabs;

/** Licence checks of the product's features. */

public class TabBean
{
    public static boolean hasLicense(int licence)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean hasSchedulerLicense()
    {
        throw new UnsupportedOperationException("gap");
    }
}
