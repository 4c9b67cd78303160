package mellevex.dcprocessing;

import mellevex.util.IMPropsConfiguration;

import java.util.Properties;

/** The prior-retrieve configuration (rules for retrieving prior studies), as loaded by PriorToolbox.m_retrieveConfigReader. */

public class PriorRetrieveConfig extends IMPropsConfiguration
{
    public PriorRetrieveConfig(Properties properties)
    {
        super(properties);
    }
}
