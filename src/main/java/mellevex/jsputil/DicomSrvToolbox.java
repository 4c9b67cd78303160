package mellevex.jsputil;

/** Helpers of the DICOM server pages. */

public class DicomSrvToolbox
{
    /** Prefix of the product type, passed to the media creation component. */
    public static String getProductTypePrefix()
    {
        throw new UnsupportedOperationException("gap");
    }
}
