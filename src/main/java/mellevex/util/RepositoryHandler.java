package mellevex.util;

/** Locations of studies in the repositories. */

public class RepositoryHandler
{
    /** name of the DICOM data repository */
    public static String DATA;

    /** Directory of the study in the repository; null when unknown. */
    public static String getLocation(String repository, String study)
    {
        throw new UnsupportedOperationException("gap");
    }
}
