package mellevex.util;

import java.util.Properties;

/** The content of one configuration file loaded by IMPropsConfigReader. */

public class IMPropsConfiguration {

    private final Properties m_properties;

    public IMPropsConfiguration( Properties properties ) {
        // A null argument gives empty properties, so getProperties never returns null.
        m_properties = properties == null ? new Properties() : properties;
    }

    /** The loaded values; empty when nothing was loaded. */
    public Properties getProperties() {
        return m_properties;
    }
}
