package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/** System-wide DICOM settings of this device, read from $DICOM_VAR/system.cfg (key="value" lines). */

public class SystemConfig
{
    private static final String DEFAULT_AE_TITLE = "MELLEVEX";

    /** The AE title this device calls others with: AE_TITLE of system.cfg, else "MELLEVEX". */
    public String getAETitle()
    {
        // The path is built from DICOM_VAR on every call.
        return IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR")+"/system.cfg", "AE_TITLE", DEFAULT_AE_TITLE);
    }
}
