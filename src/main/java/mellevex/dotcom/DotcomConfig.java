package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Configuration of the device network (Dotcom): this device and each device's parent.
 * Read from $CONF/dotcom.cfg (key="value" lines): self = this device's id; for each device X,
 * X.parent = its parent's id (empty for the top) and X.scheduler = true/false. Without the file
 * the network is this device alone, with the id DEFAULT_SELF.
 */

public class DotcomConfig
{
    public static final String DEFAULT_SELF = "local";

    private String m_self;
    private Map<String, DotcomDevice> m_devices = new TreeMap<String, DotcomDevice>();

    /**
     * Reads the file only when it exists; otherwise the network is this device alone. A device
     * comes from self, from the prefix X of any X.parent or X.scheduler key, and from any
     * non-blank parent value. A parent named only as a value becomes a top device without a
     * scheduler.
     */
    DotcomConfig( String fileName )
    {
        IMProperties props = new IMProperties();
        if ( new File( fileName ).exists() )
            props.recRead( fileName );
        m_self = props.getProperty( "self", DEFAULT_SELF ).trim();
        // A blank self is treated like a missing one.
        if ( m_self.length() == 0 )
            m_self = DEFAULT_SELF;

        List<String> ids = new ArrayList<String>();
        ids.add( m_self );
        for ( Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); )
        {
            String key = (String)e.nextElement();
            int dot = key.lastIndexOf( '.' );
            // dot > 0 skips keys such as ".parent" that have no device id before the dot.
            if ( dot > 0 && ( key.endsWith( ".parent" ) || key.endsWith( ".scheduler" ) ) )
            {
                ids.add( key.substring( 0, dot ) );
                if ( key.endsWith( ".parent" ) && props.getProperty( key ).trim().length() > 0 )
                    ids.add( props.getProperty( key ).trim() );
            }
        }
        // An id may be listed more than once; each put stores the same values again. The TreeMap
        // keeps getDeviceIds in id order.
        for ( String id : ids )
        {
            String parent = props.getProperty( id + ".parent", "" ).trim();
            boolean scheduler = "true".equals( props.getProperty( id + ".scheduler", "false" ).trim() );
            m_devices.put( id, new DotcomDevice( this, id, parent.length() == 0 ? null : parent, scheduler ) );
        }
    }

    /** The configuration as the config file holds it now. */
    public static DotcomConfig getConfig() throws IMException
    {
        // Each call reads the file again, so a changed file counts from the next call on.
        return new DotcomConfig( IMEnvBase.getEnv( "CONF" ) + "/dotcom.cfg" );
    }

    public static DotcomDevice selfDevice() throws IMException
    {
        DotcomConfig config = getConfig();
        DotcomDevice self = config.getDevice( config.m_self );
        if ( self == null )
            throw new IMException( "The device network configuration has no device " + config.m_self );
        return self;
    }

    /** Id of this device. */
    public static String selfId()
    {
        // Reads the file again like getConfig, but needs no exception because DEFAULT_SELF covers
        // a missing self.
        return new DotcomConfig( IMEnvBase.getEnv( "CONF" ) + "/dotcom.cfg" ).m_self;
    }

    /** The device of the given id, null when the network has none. */
    public DotcomDevice getDevice( String id )
    {
        return id == null ? null : m_devices.get( id );
    }

    /** Ids of every device of the network, this one included. */
    public String[] getDeviceIds()
    {
        return m_devices.keySet().toArray( new String[0] );
    }

    /** The ids from the given device up to the top: the device itself, its parent, ... */
    private List<String> pathToTop( String id )
    {
        List<String> path = new ArrayList<String>();
        // The contains check ends the walk on a parent cycle: a.parent=b and b.parent=a give [a,
        // b]. An id the network lacks gives a path of that id alone.
        while ( id != null && !path.contains( id ) )
        {
            path.add( id );
            DotcomDevice d = getDevice( id );
            id = d == null ? null : d.getParentId();
        }
        return path;
    }

    /** True when a device above this one (its parent, that one's parent, ...) has a scheduler. */
    public boolean hasSchedulerAbove()
    {
        List<String> path = pathToTop( m_self );
        // Index 0 is this device itself, so its own scheduler does not count.
        for ( int i = 1; i < path.size(); i++ )
        {
            DotcomDevice d = getDevice( path.get( i ) );
            if ( d != null && d.hasScheduler() )
                return true;
        }
        return false;
    }

    /**
     * Id of the next device on the way from this device towards the given one: this device's
     * child on the way down when the device lies below, else this device's parent; this
     * device itself for its own id; null when the network has no way there.
     */
    public String getServerNameTowards(String device)
    {
        if ( device == null || getDevice( device ) == null )
            return null;
        if ( device.equals( m_self ) )
            return m_self;
        List<String> path = pathToTop( device );
        // at is never 0 here, because the device is not this one. When at > 0, this device lies
        // above the device, and the entry before it is this device's child on the way down.
        int at = path.indexOf( m_self );
        if ( at > 0 )
            return path.get( at - 1 );
        // up towards a device of the same tree; a device of another tree has no way there
        List<String> selfPath = pathToTop( m_self );
        // Paths that end at different tops lie in different trees. Example: self b and device c
        // with parents b->a and c->a share top a, so the answer is b's parent a.
        if ( !path.get( path.size() - 1 ).equals( selfPath.get( selfPath.size() - 1 ) ) )
            return null;
        // m_self is always in m_devices, because the constructor adds it first.
        return getDevice( m_self ).getParentId();
    }
}
