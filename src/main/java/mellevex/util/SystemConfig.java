package mellevex.util;

/** System-wide DICOM settings of this device. */

public class SystemConfig
{
    public String getAETitle()
    {
        throw new UnsupportedOperationException("gap");
    }
}
