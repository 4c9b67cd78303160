package mellevex.dcprocessing;

import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;

/** Decides, by the prior-retrieve configuration, which prior studies of a base study are retrieved automatically. */

public class PriorRetrieveManager
{
    private PriorRetrieveConfig m_config;
    private String m_baseStudy;

    public PriorRetrieveManager(PriorRetrieveConfig config, String baseStudy)
    {
        m_config = config;
        m_baseStudy = baseStudy;
    }

    public void process(RelevantResult result, IMSession session)
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isAutoRetrieveStudy(String study)
    {
        throw new UnsupportedOperationException("gap");
    }
}
