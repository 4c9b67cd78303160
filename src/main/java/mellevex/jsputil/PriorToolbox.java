package mellevex.jsputil;

import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.RelevantTableParams;
import mellevex.tables.TableParams;
import mellevex.util.IMPropsConfigReader;

/** Helpers for the prior (and relevant) studies of a study. */

public class PriorToolbox
{
    /** reader of the prior-retrieve configuration; its configuration is a PriorRetrieveConfig */
    public static IMPropsConfigReader m_retrieveConfigReader;

    public static TableParams createTableParams(IMSession session)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static RelevantTableParams createRelevantTableParams(IMSession session)
    {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The prior studies of the study. mode: 0/1 (local only), 4/5 (priors), 8/9 (relevant);
     * fields may be null.
     */
    public static RelevantResult getPriorResult(IMSession session, String study, TableParams params, int mode,
            String[] fields, boolean prefetch)
    {
        throw new UnsupportedOperationException("gap");
    }
}
