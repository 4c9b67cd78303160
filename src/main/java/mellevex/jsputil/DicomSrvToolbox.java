package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

/** Helpers of the DICOM server pages. */

public class DicomSrvToolbox
{
    /**
     * Prefix of the product type, passed to the media creation component: the PRODUCT_TYPE_PREFIX
     * setting of the product's environment file, empty when there is none.
     */
    public static String getProductTypePrefix()
    {
        String prefix = IMEnvBase.getEnv("PRODUCT_TYPE_PREFIX");
        // A missing setting and a blank one both give "".
        return prefix == null ? "" : prefix.trim();
    }
}
