package mellevex.dotcom;

/** A device of the device network (Dotcom). */

public class DotcomDevice
{
    private DotcomConfig m_config;
    private String m_id;
    private String m_parent;
    private boolean m_scheduler;

    /**
     * Only DotcomConfig creates devices; parent is null for a top device and never blank.
     */
    DotcomDevice( DotcomConfig config, String id, String parent, boolean scheduler )
    {
        m_config = config;
        m_id = id;
        m_parent = parent;
        m_scheduler = scheduler;
    }

    public String getId()
    {
        return m_id;
    }

    /** Id of the parent device, null for the top. */
    public String getParentId()
    {
        return m_parent;
    }

    public boolean hasScheduler()
    {
        return m_scheduler;
    }

    /** True when the given device is directly below this one. */
    public boolean isChild(String deviceId)
    {
        // The other device is looked up in the same configuration, so an id it lacks is never a
        // child.
        DotcomDevice d = m_config.getDevice( deviceId );
        return d != null && m_id.equals( d.getParentId() );
    }

    /** True when the given device is directly above this one. */
    public boolean isParent(String deviceId)
    {
        // False for a null id and, on a top device, for every id.
        return deviceId != null && deviceId.equals( m_parent );
    }
}
