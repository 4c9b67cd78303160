package mellevex.jsputil;

import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.RelevantTableParams;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.IMPropsConfigReader;

/** Helpers for the prior (and relevant) studies of a study. */

public class PriorToolbox
{
    /** reader of the prior-retrieve configuration, $CONF/priorretrieve.cfg; its configuration is a PriorRetrieveConfig */
    public static IMPropsConfigReader m_retrieveConfigReader =
        new PriorRetrieveConfig.Reader(IMEnvBase.getEnv("CONF") + "/priorretrieve.cfg");

    /** Parameters for all studies of a patient: no fields yet, all rows on one page, newest first. */
    public static TableParams createTableParams(IMSession session)
    {
        TableParams params = new TableParams();
        params.setSort(new String[] { "d_DATE" });
        return params;
    }

    /** Parameters for the prior or relevant studies of a study (see RelevantTableParams). */
    public static RelevantTableParams createRelevantTableParams(IMSession session)
    {
        return new RelevantTableParams();
    }

    /**
     * The prior studies of the study, as a generated result (the study itself included). mode: 0/1
     * (all studies of the patient; +1 local only), 4/5 (priors: up to the study's date), 8/9
     * (relevant: priors of the study's modality), see RelevantResult; fields (null = those of
     * params) become the fields of params; prefetch keeps the studies with images.
     */
    public static RelevantResult getPriorResult(IMSession session, String study, TableParams params, int mode,
            String[] fields, boolean prefetch)
    {
        // Fields are set on the caller's params itself, so they stay there after the call; null
        // keeps the fields params already has.
        if (fields != null)
            params.setFields(fields);
        // The table is described as the one of /cases/index.jsp and carries params: sort, filters,
        // page size and fields.
        TableDescriptor descriptor = new TableDescriptor("/cases/index.jsp");
        descriptor.setTableParams(params);
        RelevantResult result = new RelevantResult(descriptor, DBLayoutFactory.getDefaultDBLDS(session, "pacsStudy"),
                study, mode, prefetch);
        // The result is generated before it is returned, so callers read it without generating it
        // again.
        result.generateResult();
        return result;
    }
}
