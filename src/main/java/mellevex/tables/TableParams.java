package mellevex.tables;

import mellevex.http.IMRequest;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Parameters of a table request: fields, filters, sort, paging and expansion mode.
 *
 * <p>Read from the request parameters named below; getPassSort/getPassFilters give the same
 * parameters back as a query-string part, so a peer can read them as this page did.</p>
 */
public class TableParams {

    /** request parameter: the field ids to show, newline-separated */
    public static final String FIELDS = "cFields";
    /** request parameter: the sort criteria ("a_COLID" ascending, "d_COLID" descending), newline-separated */
    public static final String SORT = "cSort";
    /** request parameter prefix: cFilter_&lt;COLID&gt; = filter string of that field */
    public static final String FILTERPREFIX = "cFilter_";
    /** request parameter: page number, counted from 1 */
    public static final String PAGE = "cPage";
    /** request parameter: rows per page */
    public static final String PAGESIZE = "cPageSize";
    /** request parameter: expansion mode (EXP_NONE, EXP_RELEV, EXP_PRIOR) */
    public static final String EXPMODE = "cExpMode";
    /** request parameter: id of a cached result */
    public static final String RESULTID = "cResultID";

    /**
     * Expansion modes; any other value read from the request becomes EXP_NONE.
     */
    public static final String EXP_NONE = "none";
    public static final String EXP_RELEV = "relevant";
    public static final String EXP_PRIOR = "prior";

    private String[] m_fields = new String[0];
    private Properties m_filters = new Properties();
    /** filter sets of which a row must pass one (besides m_filters); empty = none */
    private List<Properties> m_filterAlternatives = new ArrayList<Properties>();
    private String[] m_sort = new String[0];
    /** page number from 1; -1 = no paging */
    private int m_page = -1;
    /** rows per page; -1 = all rows on one page */
    private int m_pageSize = -1;
    private String m_resultID;
    private String m_expMode = EXP_NONE;
    private IMRequest m_request;
    private boolean m_calcOnDemand = false;

    /** Parameters with no fields, filters or sort, all rows on one page. */
    public TableParams() {
    }

    /**
     * Parameters read from the request; what it lacks keeps the given defaults (defaultPage or
     * defaultPageSize -1 = no paging).
     */
    public TableParams(IMRequest request, String[] defaultFields, String[] defaultSort, int defaultPage, int defaultPageSize) {
        m_request = request;
        // Null defaults become empty arrays, so getFields and getSort never return null.
        m_fields = defaultFields == null ? new String[0] : defaultFields;
        m_sort = defaultSort == null ? new String[0] : defaultSort;
        m_page = defaultPage;
        m_pageSize = defaultPageSize;
        if (request == null)
            return;
        // A missing FIELDS parameter, or one with only blank lines, splits to nothing and keeps
        // the defaults.
        String[] fields = splitList(request.getVal(FIELDS, ""));
        if (fields.length > 0)
            m_fields = fields;
        String sortVal = request.getVal(SORT, null);
        // A present SORT parameter replaces the default sort even when none of its entries is
        // valid; "a_" alone is too short and gives no sort.
        if (sortVal != null) {
            List<String> sort = new ArrayList<String>();
            for (String s : splitList(sortVal)) {
                // only "a_" or "d_" followed by a field id
                if (s.length() > 2 && (s.startsWith("a_") || s.startsWith("d_")))
                    sort.add(s);
            }
            m_sort = sort.toArray(new String[0]);
        }
        // Only request filters land in m_filters. Blank values and a bare "cFilter_" name are
        // skipped, and kept values are trimmed.
        for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.startsWith(FILTERPREFIX) && name.length() > FILTERPREFIX.length()) {
                String val = request.getVal(name, "");
                if (val.trim().length() > 0)
                    m_filters.setProperty(name.substring(FILTERPREFIX.length()), val.trim());
            }
        }
        // A missing or non-numeric page or page size keeps the default; " 3 " gives 3.
        m_page = parseInt(request.getVal(PAGE, null), m_page);
        m_pageSize = parseInt(request.getVal(PAGESIZE, null), m_pageSize);
        String exp = request.getVal(EXPMODE, EXP_NONE);
        // an unknown mode would make the expansion fail, so it counts as none
        m_expMode = EXP_RELEV.equals(exp) || EXP_PRIOR.equals(exp) ? exp : EXP_NONE;
        String rid = request.getVal(RESULTID, "");
        // An empty result id is held as null, so callers only test for null.
        m_resultID = rid.length() > 0 ? rid : null;
    }

    /** The non-empty lines of a newline-separated list. */
    protected static String[] splitList(String val) {
        List<String> list = new ArrayList<String>();
        if (val != null) {
            // Splitting on runs of CR and LF means "A\r\n\r\nB" gives [A, B], with no empty
            // entries.
            for (String s : val.split("[\r\n]+")) {
                if (s.trim().length() > 0)
                    list.add(s.trim());
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Returns def for null or for text that is not an int; blanks around the number are allowed.
     */
    protected static int parseInt(String val, int def) {
        if (val == null)
            return def;
        try {
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Returns the held array itself, so changing its elements changes these parameters.
     */
    public String[] getFields() {
        return m_fields;
    }

    public void setFields(String[] fields) {
        m_fields = fields == null ? new String[0] : fields;
    }

    /**
     * Returns the held Properties, so changes by the caller affect getPassFilters.
     */
    public Properties getFilters() {
        return m_filters;
    }

    public void setFilters(Properties filters) {
        m_filters = filters == null ? new Properties() : filters;
    }

    /** Filter sets (field id -> filter string) of which a row must pass at least one; empty = no such condition. */
    public List<Properties> getFilterAlternatives() {
        return m_filterAlternatives;
    }

    public void setFilterAlternatives(List<Properties> alternatives) {
        m_filterAlternatives = alternatives == null ? new ArrayList<Properties>() : alternatives;
    }

    public void setSort(String[] sort) {
        m_sort = sort == null ? new String[0] : sort;
    }

    /** "&amp;cSort=..." for a peer request, empty without sort. */
    public String getPassSort() {
        if (m_sort.length == 0)
            return "";
        // Entries are joined with "\n" so that splitList in the peer's constructor reads the same
        // list back.
        return "&" + SORT + "=" + Helper.URLEncodeUTF8(String.join("\n", m_sort));
    }

    /** "&amp;cFilter_COLID=..." for each filter, in field order, for a peer request. */
    public String getPassFilters() {
        StringBuilder sb = new StringBuilder();
        // Sorting the ids gives the same string for the same filters, whatever the Properties' own
        // order.
        for (String colid : new TreeSet<String>(m_filters.stringPropertyNames())) {
            sb.append("&" + FILTERPREFIX + Helper.URLEncodeUTF8(colid) + "=" + Helper.URLEncodeUTF8(m_filters.getProperty(colid)));
        }
        return sb.toString();
    }

    public String getResultID() {
        return m_resultID;
    }

    public void setResultID(String resultID) {
        m_resultID = resultID;
    }

    public String[] getSort() {
        return m_sort;
    }

    public int getPage() {
        return m_page;
    }

    public int getPageSize() {
        return m_pageSize;
    }

    public void setPageSize(int pageSize) {
        m_pageSize = pageSize;
    }

    public String getExpMode() {
        return m_expMode;
    }

    public IMRequest getRequest() {
        return m_request;
    }

    /** Whether a result may order by more than the asked sort (e.g. changed rows first); always here. */
    public boolean isExtraOrderingEnabled() {
        return true;
    }

    /** Count the rows from the fetched result instead of with a query of their own. */
    public void setCalcOnDemand() {
        m_calcOnDemand = true;
    }

    public boolean isCalcOnDemand() {
        return m_calcOnDemand;
    }
}
