package mellevex.actions;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/** Base class of the actions run on the studies of a user's (or group's) saved list, e.g. DcNotify. */

public abstract class DcAction
{
    /** user owning the list; "#group" for a whole group */
    protected String m_user;
    /** name of the list */
    protected String m_list;
    /** parameters of the action */
    protected Properties m_prop;
    /** true when the action runs for a group list */
    protected boolean m_isGroupAction;

    public DcAction()
    {
    }

    public void setGroupList(String user, String list, String group)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void checkAction(IMSession session)
    {
        throw new UnsupportedOperationException("gap");
    }

    public abstract void printParamInput(IMSession session) throws IOException;

    public abstract void processParamInput(Map<String, String[]> req, IMSession session);

    public abstract String getExtension();

    public abstract String getName();

    public abstract void runActions(IMSession session, String uidlist) throws IOException;

    public abstract String getFID();
}
