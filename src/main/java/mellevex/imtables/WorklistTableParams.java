package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Table parameters of the worklist: list/folder, user, workstation, prefetch and row limit.
 *
 * <p>Besides the parameters of TableParams the request may name: cList (one of the user's lists,
 * whose filters, USERS_DATA/&lt;user&gt;/filters/&lt;list&gt;.rec, apply under the request's own),
 * cFolder (the study folder shown; none = all folders), cCompoundLists (several lists,
 * newline-separated: a study is listed when it passes the filters of one of them), cRowLimit,
 * cChangedFirst, cPrefetch, cLocalOnly ("true"/"false") and cWSID (the workstation, by default the
 * client's address).</p>
 */
public class WorklistTableParams extends TableParams {

    public static final String LIST = "cList";
    public static final String FOLDER = "cFolder";
    public static final String COMPOUNDLISTS = "cCompoundLists";
    public static final String ROWLIMIT = "cRowLimit";
    public static final String CHANGEDFIRST = "cChangedFirst";
    public static final String PREFETCH = "cPrefetch";
    public static final String LOCALONLY = "cLocalOnly";
    public static final String WSID = "cWSID";

    /** the fields a worklist shows unless the request names others */
    public static final String[] DEFAULT_FIELDS = { "PANM", "PTID", "DATE", "MODY", "STDE", "STAT", "PRST", "NIMG", "CHGD" };
    public static final String[] DEFAULT_SORT = { "d_DATE" };
    public static final int DEFAULT_PAGESIZE = 20;

    /** the signed-in user whose lists these are */
    public String m_user;

    private String m_listName = "";
    private String m_folderName = "";
    private String[] m_compoundLists = new String[0];
    private int m_rowLimit = -1;
    private boolean m_changedFirst = false;
    private boolean m_prefetch = false;
    private boolean m_localOnly = false;
    private String m_workstationID;

    /** The parameters of the session's request, for its user and client. */
    public WorklistTableParams(IMSession session) {
        // Without a servlet request the workstation defaults to null.
        this(session.imRequest, session.regID, session.request == null ? null : session.request.getRemoteAddr());
    }

    /** The parameters of the request (null = defaults) for the user, workstation by default wsid. */
    public WorklistTableParams(IMRequest request, String user, String wsid) {
        // The TableParams defaults apply when the request is null; the worklist fields below then
        // keep their initial values.
        super(request, DEFAULT_FIELDS, DEFAULT_SORT, 1, DEFAULT_PAGESIZE);
        m_user = user;
        m_workstationID = wsid;
        if (request == null)
            return;
        m_listName = request.getVal(LIST, "").trim();
        m_folderName = request.getVal(FOLDER, "").trim();
        m_compoundLists = splitList(request.getVal(COMPOUNDLISTS, ""));
        // A missing or unparsable value gives -1.
        m_rowLimit = parseInt(request.getVal(ROWLIMIT, null), -1);
        // a limit below 1 is none
        if (m_rowLimit < 1)
            m_rowLimit = -1;
        // Only the exact string "true" turns a flag on; "TRUE" or "1" leave it off.
        m_changedFirst = "true".equals(request.getVal(CHANGEDFIRST, "false"));
        m_prefetch = "true".equals(request.getVal(PREFETCH, "false"));
        m_localOnly = "true".equals(request.getVal(LOCALONLY, "false"));
        String ws = request.getVal(WSID, "").trim();
        // A blank cWSID keeps the workstation given to the constructor.
        if (ws.length() > 0)
            m_workstationID = ws;

        // the list's filters apply where the request has none of its own
        if (m_listName.length() > 0) {
            Properties filters = readListFilters(m_listName);
            // The request's own filters are put last, so they override the list's filter of the
            // same field.
            filters.putAll(getFilters());
            setFilters(filters);
        }
        if (m_compoundLists.length > 0) {
            List<Properties> alternatives = new ArrayList<Properties>();
            for (String list : m_compoundLists)
                alternatives.add(readListFilters(list));
            setFilterAlternatives(alternatives);
        }
    }

    /** The filters (field id -> filter string) of one of the user's lists; none for a list it does not have. */
    private Properties readListFilters(String list) {
        Properties filters = new Properties();
        // Both names must be plain so that the file path stays inside the user's filters
        // directory.
        if (m_user != null && isPlainName(m_user) && isPlainName(list)) {
            IMProperties props = new IMProperties();
            props.recRead(getListFile(m_user, list));
            filters.putAll(props);
        }
        return filters;
    }

    private static boolean isPlainName(String name) {
        // Rejects empty names, names starting with a dot (".", "..", hidden files), either slash,
        // the platform separator and NUL.
        return name.length() > 0 && !name.startsWith(".") && name.indexOf('/') < 0 && name.indexOf('\\') < 0
            && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /** The file of a user's list: USERS_DATA/&lt;user&gt;/filters/&lt;list&gt;.rec. */
    public static String getListFile(String user, String list) {
        // The names are not checked here; readListFilters checks them before calling this.
        return IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/filters/" + list + ".rec";
    }

    /** The names of the user's lists, sorted. */
    public static String[] getListNames(String user) {
        List<String> names = new ArrayList<String>();
        if (user != null && isPlainName(user)) {
            // list() returns null when the directory does not exist; the loop then adds nothing.
            String[] files = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/filters").list();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].endsWith(".rec") && !files[i].startsWith("."))
                    names.add(files[i].substring(0, files[i].length() - 4));
            }
        }
        String[] result = names.toArray(new String[0]);
        // Sorted by natural string order, so upper case sorts before lower case.
        Arrays.sort(result);
        return result;
    }

    public boolean isPrefetch() {
        return m_prefetch;
    }

    public boolean isChangedFirst() {
        return m_changedFirst;
    }

    public boolean isLocalOnly() {
        return m_localOnly;
    }

    /** The most rows the list shows; -1 = no limit. */
    public int getRowLimit() {
        return m_rowLimit;
    }

    /** The folder shown ("" = none chosen), URL-encoded when encoded is set. */
    public String getFolderName(boolean encoded) {
        return encoded ? Helper.URLEncodeUTF8(m_folderName) : m_folderName;
    }

    public String getWorkstationID() {
        return m_workstationID;
    }

    /** "&amp;cCompoundLists=..." naming the compound lists, empty without them. */
    public String getCompoundListsAsParams() {
        if (m_compoundLists.length == 0)
            return "";
        // The lists are joined by newlines, the separator the constructor splits on.
        return "&" + COMPOUNDLISTS + "=" + Helper.URLEncode(String.join("\n", m_compoundLists));
    }

    /** The list shown ("" = none), URL-encoded when encoded is set. */
    public String getListName(boolean encoded) {
        return encoded ? Helper.URLEncodeUTF8(m_listName) : m_listName;
    }

    /** Whether a study folder is shown (rather than all folders). */
    public boolean isFolder() {
        return m_folderName.length() > 0;
    }
}
