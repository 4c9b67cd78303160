package mellevex.dotcom;

/** A device of the device network (Dotcom). */

public class DotcomDevice
{
    public boolean hasScheduler()
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isChild(String deviceId)
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isParent(String deviceId)
    {
        throw new UnsupportedOperationException("gap");
    }
}
