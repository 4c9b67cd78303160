package mellevex.util;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;

import java.util.List;

/** The store state of a study (storestate.rec): source, owner, staged devices. */

public class StoreState
{
    private String m_study;

    public StoreState(String study)
    {
        m_study = study;
    }

    public void load() throws IMException
    {
        throw new UnsupportedOperationException("gap");
    }

    /** Applies the modification arguments (e.g. "--setstaged", device). */
    public void modify(List<String> args)
    {
        throw new UnsupportedOperationException("gap");
    }

    public String getNextToStudyTop(DotcomDevice device)
    {
        throw new UnsupportedOperationException("gap");
    }

    /** The staged devices. */
    public String[] getDotcomDevices()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void setMode(int mode)
    {
        throw new UnsupportedOperationException("gap");
    }
}
