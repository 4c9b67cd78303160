package mellevex.dotcom;

import mellevex.taskd.IMScriptContext;
import mellevex.util.StoreState;

/** Attributes of a study set on a target device of the device network when objects are staged there. */

public class StudyAttributes
{
    public enum CheckResult
    {
        OK
    }

    private String m_study;
    private String m_hostId;
    private IMScriptContext m_context;
    private StoreState m_storeState;

    public StudyAttributes(String study, String hostId, IMScriptContext context, StoreState storeState)
    {
        m_study = study;
        m_hostId = hostId;
        m_context = context;
        m_storeState = storeState;
    }

    public CheckResult setAttributes(boolean b1, boolean b2)
    {
        throw new UnsupportedOperationException("gap");
    }
}
