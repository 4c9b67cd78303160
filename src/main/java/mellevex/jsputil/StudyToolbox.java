package mellevex.jsputil;

import mellevex.dicom.DicomTag;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.taskd.IMScriptContext;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

/** Helpers on studies: source studies, registration and forward tasks, forward rules, DICOM tags. */

public class StudyToolbox
{
    public enum ReindexMode
    {
        OPT_NONE
    }

    /** The database holding the source study; null when there is none. */
    public static Object getSourceStudyDB(String study, boolean flag)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static String getSourceStudy(String study)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static Result getSingleStudyResult(IMSession session, String study)
    {
        throw new UnsupportedOperationException("gap");
    }

    /** Queues the registration (storescp_reg) task of a stored object; false when it cannot be created. */
    public static boolean startStorescpRegTask(IMScriptContext context, String study, String file,
            String source, String resource, ReindexMode mode)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean isOrder(String study)
    {
        throw new UnsupportedOperationException("gap");
    }

    /** Value of the tag in the DICOM file. */
    public static String getDICOMTag(String file, DicomTag tag)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static Collection<String> readRulesFromFile(String file) throws IOException
    {
        throw new UnsupportedOperationException("gap");
    }

    /** Adds to out the names of the study's objects selected by the rules. */
    public static void collectObjectsByRules(String study, Collection<String> rules, Set<String> out, Object extra)
    {
        throw new UnsupportedOperationException("gap");
    }

    /** Study data for the operations log (PNAME, MODALITY). */
    public static Properties getStudyDataForLogs(String study)
    {
        throw new UnsupportedOperationException("gap");
    }
}
