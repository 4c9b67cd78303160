package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * Per-device DICOM send settings, read from the device file $DICOM_VAR/devices/&lt;id&gt;.cfg
 * (key="value" lines, the file that also holds KEEP_ALIVE_BETWEEN_STUDIES). A missing file or key
 * gives the default: no hard-edit choice, private tags kept, no timeouts, no extra storescu flags.
 */

public class DeviceConfig
{
    public enum DcBool
    {
        TRUE,
        FALSE
    }

    private String m_device;
    private IMProperties m_props;

    public DeviceConfig(String device)
    {
        m_device = device;
        m_props = IMEnv.getConfigProperties(IMEnvBase.getEnv("DICOM_VAR")+"/devices/"+device+".cfg");
        // When no properties are read, empty settings are used, so every getter returns its
        // default.
        if (m_props == null)
            m_props = new IMProperties();
    }

    /** HARD_EDIT: "YES" or "NO" (applying edits to the sent objects, or not); null when unset. */
    public String getHardEdit()
    {
        return m_props.getProperty("HARD_EDIT");
    }

    /** REMOVE_PRIVATE_TAGS: TRUE for "true" or "yes" (any case), else FALSE. */
    public DcBool getRemovePrivateTags()
    {
        String value = m_props.getProperty("REMOVE_PRIVATE_TAGS","false").trim();
        // Any case and surrounding spaces are accepted, e.g. " Yes " gives TRUE; any other value,
        // such as "1", gives FALSE.
        if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value))
            return DcBool.TRUE;
        return DcBool.FALSE;
    }

    /** CONNECTION_TIMEOUT in seconds; 0 (none) when unset or not a number. */
    public int getConnectionTimeout()
    {
        return getInt("CONNECTION_TIMEOUT");
    }

    /** SEND_TIMEOUT in seconds; 0 (none) when unset or not a number. */
    public int getSendTimeout()
    {
        return getInt("SEND_TIMEOUT");
    }

    /** RECEIVE_TIMEOUT in seconds; 0 (none) when unset or not a number. */
    public int getReceiveTimeout()
    {
        return getInt("RECEIVE_TIMEOUT");
    }

    /** STORESCU_FLAGS: extra options passed to the sender as they stand; null when unset. */
    public String getStorescuFlags()
    {
        return m_props.getProperty("STORESCU_FLAGS");
    }

    private int getInt(String key)
    {
        try
        {
            // An unset key parses as "0"; a value such as "30s" is logged and gives 0. Negative
            // numbers are returned as they stand.
            return Integer.parseInt(m_props.getProperty(key,"0").trim());
        }
        catch (NumberFormatException e)
        {
            Helper.ERRORLOG("DeviceConfig","Invalid "+key+" for device "+m_device);
            return 0;
        }
    }
}
