package mellevex.dotcom;

import mellevex.exception.IMException;

/** Configuration of the device network (Dotcom): this device and each device's parent. */

public class DotcomConfig
{
    public static DotcomConfig getConfig() throws IMException
    {
        throw new UnsupportedOperationException("gap");
    }

    public static DotcomDevice selfDevice() throws IMException
    {
        throw new UnsupportedOperationException("gap");
    }

    /** Id of this device. */
    public static String selfId()
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean hasSchedulerAbove()
    {
        throw new UnsupportedOperationException("gap");
    }

    /** Id of the next device on the way from this device towards the given one. */
    public String getServerNameTowards(String device)
    {
        throw new UnsupportedOperationException("gap");
    }
}
