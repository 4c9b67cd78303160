package mellevex.util;

/** Whether a study or a DICOM object has been nuked or obsoleted. */

public class ObsolescenceInfo
{
    public static boolean isStudyObsolete(String study)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean isDicomFileObsolete(String study, String file)
    {
        throw new UnsupportedOperationException("gap");
    }
}
