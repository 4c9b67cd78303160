package mellevex.util;

/** Named references held on study directories and object files (types STUDYDIR, OBJECTFILE, ARCHIVEMERGE). */

public class ReferenceCounter
{
    public static void createReference(String type, String target, String reference)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static void addReference(String type, String target, String reference)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static void removeReference(String type, String target, String reference)
    {
        throw new UnsupportedOperationException("gap");
    }
}
