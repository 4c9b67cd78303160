package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Base class of the actions run on the studies of a user's (or group's) saved list, e.g. DcNotify.
 * An action's parameters are kept in its file beside the list, USERS_DATA/&lt;user&gt;/filters/
 * &lt;list&gt;.&lt;extension&gt; (IMProperties format), with DONE: the list's studies at the last
 * check, which are not acted on again.
 */

public abstract class DcAction
{
    /** key of the action file holding the studies already acted on (blank-separated) */
    public static final String DONE = "DONE";

    /** user owning the list; "#group" for a whole group */
    protected String m_user;
    /** name of the list */
    protected String m_list;
    /** parameters of the action */
    protected Properties m_prop = new Properties();
    /** true when the action runs for a group list */
    protected boolean m_isGroupAction;
    /** the group whose list a group action checks */
    private String m_group;

    public DcAction()
    {
    }

    /** The action on the list of the user ("#group" for a group), with the parameters of its file. */
    public void setList(String user, String list)
    {
        m_user = user;
        m_list = list;
        m_isGroupAction = false;
        load();
    }

    /** The action on the group's list for one member: the member's own restriction and address apply. */
    public void setGroupList(String user, String list, String group)
    {
        m_user = user;
        m_list = list;
        m_group = group;
        m_isGroupAction = true;
        load();
    }

    /** USERS_DATA/&lt;user&gt;/filters/&lt;list&gt;.&lt;extension&gt; */
    public String getActionFile()
    {
        // For a group action m_user is the member, not "#group". Each member therefore keeps its
        // own parameters and DONE even though the list is the group's.
        return IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/filters/" + m_list + "." + getExtension();
    }

    private void load()
    {
        IMProperties props = new IMProperties();
        props.recRead(getActionFile());
        // m_prop is replaced, not merged: parameters set before setList or setGroupList are
        // dropped.
        m_prop = props;
    }

    /** Writes the parameters to the action's file. */
    public void save()
    {
        IMProperties props = new IMProperties();
        // DONE is written with the other parameters, so a save from the parameter page also keeps
        // the done studies.
        props.putAll(m_prop);
        props.recWrite(getActionFile());
    }

    /**
     * Runs the action on the list's studies not acted on yet (runActions gets their ids, blank-separated,
     * possibly none), then keeps the list's studies as done.
     * @throws IOException when the list does not exist or its studies cannot be read
     */
    public void checkAction(IMSession session) throws IOException
    {
        List<String> studies = getListStudies(session);
        // Without a DONE key, split gives one empty string. No study id equals it, so every study
        // of the list is new on the first check.
        Set<String> done = new HashSet<String>(Arrays.asList(m_prop.getProperty(DONE, "").split(" ")));
        List<String> news = new ArrayList<String>();
        for (String study : studies)
        {
            if (!done.contains(study))
                news.add(study);
        }
        // runActions is called even when nothing is new; it then gets an empty string.
        runActions(session, String.join(" ", news));
        // DONE becomes the list's present studies, not the union with the old ones. A study that
        // leaves the list and comes back later is acted on again. If runActions throws, DONE is
        // not updated and the same studies come again at the next check.
        m_prop.setProperty(DONE, String.join(" ", studies));
        save();
    }

    // The studies passing the list's filters (a group action: the group's list) under the global
    // restriction of m_user.
    private List<String> getListStudies(IMSession session) throws IOException
    {
        // A group action reads the group's list ("#" + group), while the action file stays under
        // the member.
        String owner = m_isGroupAction ? "#" + m_group : m_user;
        String file = IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters/" + m_list + ".rec";
        if (!new File(file).isFile())
            throw new IOException("No list " + m_list + " of " + owner);
        IMProperties filters = new IMProperties();
        filters.recRead(file);
        TableParams params = new TableParams();
        params.setFields(new String[] { "SYUI" });
        params.setFilters(filters);
        TableDescriptor descriptor = new TableDescriptor("/cases/index.jsp");
        descriptor.setTableParams(params);
        List<String> studies = new ArrayList<String>();
        String regID = session.getRegID();
        // The query runs under m_user's registration id so that m_user's global restriction
        // applies. The finally puts the session's own id back even when the query throws.
        session.setRegID(m_user);
        try
        {
            DBLDSWrapperNatSqlResult rs = new DBLDSWrapperNatSqlResult(descriptor,
                DBLayoutFactory.getDefaultDBLDS(session, "pacsStudy"), 1, false, true);
            boolean ok = rs.generateResult();
            while (ok && rs.next())
                studies.add(rs.getValue("SYUI"));
            // The result is closed before the error check, so a result that failed to generate is
            // closed too.
            rs.close();
            if (!ok)
                throw new IOException("The list " + m_list + " cannot be read: " + rs.getErrorMessages());
        }
        finally
        {
            session.setRegID(regID);
        }
        return studies;
    }

    public abstract void printParamInput(IMSession session) throws IOException;

    public abstract void processParamInput(Map<String, String[]> req, IMSession session);

    public abstract String getExtension();

    public abstract String getName();

    public abstract void runActions(IMSession session, String uidlist) throws IOException;

    public abstract String getFID();
}
