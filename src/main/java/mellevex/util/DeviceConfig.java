package mellevex.util;

/** Per-device DICOM send settings. */

public class DeviceConfig
{
    public enum DcBool
    {
        TRUE
    }

    private String m_device;

    public DeviceConfig(String device)
    {
        m_device = device;
    }

    public String getHardEdit()
    {
        throw new UnsupportedOperationException("gap");
    }

    public DcBool getRemovePrivateTags()
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getConnectionTimeout()
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getSendTimeout()
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getReceiveTimeout()
    {
        throw new UnsupportedOperationException("gap");
    }

    public String getStorescuFlags()
    {
        throw new UnsupportedOperationException("gap");
    }
}
