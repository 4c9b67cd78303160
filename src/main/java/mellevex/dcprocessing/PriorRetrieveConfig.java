package mellevex.dcprocessing;

import mellevex.util.IMPropsConfigReader;
import mellevex.util.IMPropsConfiguration;

import java.util.Properties;

/**
 * The prior-retrieve configuration (rules for retrieving prior studies), as loaded by
 * PriorToolbox.m_retrieveConfigReader; the keys are read by PriorRetrieveManager.
 */

public class PriorRetrieveConfig extends IMPropsConfiguration
{
    public PriorRetrieveConfig(Properties properties)
    {
        super(properties);
    }

    /** Reader of the prior-retrieve configuration file: reloads it when it changed, gives a PriorRetrieveConfig. */
    public static class Reader extends IMPropsConfigReader
    {
        public Reader(String file)
        {
            super(file);
        }

        public synchronized IMPropsConfiguration getConfiguration()
        {
            // Reloads a changed file before wrapping its properties. The method is synchronized,
            // so a check and the read that follows it are not interleaved between threads.
            checkAndLoad();
            return new PriorRetrieveConfig(super.getConfiguration().getProperties());
        }
    }
}
