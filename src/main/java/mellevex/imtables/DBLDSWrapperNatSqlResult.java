package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.Limited;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * SQL result over a DBLayoutDataSource whose query is built from parts (select, from, where, order,
 * limit); base of the worklist and tasks results.
 *
 * <p>createQuery joins the parts: the SELECT from the fields (getFields adds the required ones),
 * the FROM from the tables the parts need (the data source's main table first, the others joined
 * on its id column), the WHERE from the filters of the table params (filter strings made SQL by
 * the field manager), the user's global restriction and an added where part, ORDER BY from the
 * sort, LIMIT from page and page size. The where and order parts are lists of " AND term" and
 * ",term" pieces. A filter that cannot be read stops the query: m_selectQuery stays null and
 * getErrorMessages tells why.</p>
 */
public class DBLDSWrapperNatSqlResult extends DBLDSWrapperSqlResult {

    public static final String EXP_RELEV = TableParams.EXP_RELEV;

    public static final String EXP_PRIOR = TableParams.EXP_PRIOR;

    /** settings of the large-result log (sizeThreshold) */
    protected static final String RESULTLOGCFGFILE = IMEnvBase.getEnv("CONF") + "/resultlog.cfg";

    /** the file of a user's global restriction: filters every list of the user is restricted by */
    static final String ACCESSFILTERFILE = ".access.rec";

    protected String m_expMode;

    protected String m_recordSource = "LOCAL";

    /** the fields a refresh of the shown rows asks for (the shown fields) */
    protected Set<String> m_refreshingFields;

    /** a where part added to the filters (" AND ..." pieces), null = none */
    protected QueryPart m_addToWhereClause;

    /** makes SQL of field ids and filter strings */
    protected IMBaseFieldManager m_sqlFilter;

    protected String m_selectQuery;

    /** number of rows of the whole result, -1 = not counted yet */
    protected int m_numOfResult = -1;

    protected boolean m_hasResult;

    protected ResultSet m_rs;

    /** number of the current row in the whole result (counted from 0), first row - 1 before it */
    protected int m_rowNum;

    /** 1 = rows of a list, 2 = a refresh of shown rows */
    private int m_mode;

    /** whether the select adds the required fields to the asked ones */
    private boolean m_withRequiredFields;

    /** whether the user's global restriction is added to the where part */
    private boolean m_addIsGlobalCondition;

    private String m_countQuery;

    /** number (from 0) of the first row the query returns */
    private int m_firstRowNum = 0;

    private List<String> m_errorMessages = new ArrayList<String>();

    private Statement m_statement;

    public DBLDSWrapperNatSqlResult(TableDescriptor descriptor, DBLayoutDataSource dataSource) {
        this(descriptor, dataSource, 1, true, false);
    }

    public DBLDSWrapperNatSqlResult(TableDescriptor descriptor, DBLayoutDataSource dataSource,
                                    int mode, boolean withRequiredFields, boolean addIsGlobalCondition) {
        super(descriptor, dataSource);
        m_mode = mode;
        m_withRequiredFields = withRequiredFields;
        m_addIsGlobalCondition = addIsGlobalCondition;
        // Missing table params are replaced by defaults, so later code never checks for null.
        if (m_tableParams == null)
            m_tableParams = new TableParams();
        m_fieldManager = IMBaseFieldManager.DEFAULTFIELDMANAGER;
        m_sqlFilter = IMBaseFieldManager.DEFAULTFIELDMANAGER;
        m_expMode = m_tableParams.getExpMode();
        // A LinkedHashSet keeps the asked order and drops duplicate fields.
        m_refreshingFields = new LinkedHashSet<String>(Arrays.asList(m_tableParams.getFields()));
    }

    /** Why the last query could not be built or run (empty when it could). */
    public List<String> getErrorMessages() {
        return m_errorMessages;
    }

    public String getRecordSource() {
        return m_recordSource;
    }

    // ---------------------------------------------------------------- SQL of fields

    /** The column of the field as SQL, qualified with its table where names clash. */
    private String getColumnSql(String colid) {
        // A table prefix is added only when the column name is shared across tables; otherwise the
        // bare name stays valid whichever tables are joined.
        String qualifier = getFields2BQualified().contains(colid) ? m_dataSource.getTableFor(colid) + "." : "";
        return getSqlform(qualifier, colid);
    }

    /** The tables a field needs: its own, and for a calculated field those of the fields it depends on. */
    private Set<String> getTablesOf(String colid) {
        Set<String> tables = new HashSet<String>();
        // A calculated field's expression reads the columns of its dependencies, so their tables
        // must be in FROM.
        if (IMBaseFieldManager.staticIsCalculated(colid)) {
            for (String dep : IMBaseFieldManager.staticGetDependingColids(colid))
                tables.add(m_dataSource.getTableFor(dep));
        }
        tables.add(m_dataSource.getTableFor(colid));
        return tables;
    }

    /** The SQL form of a field, the table prefix (e.g. "Dcstudy.") put before its column. */
    protected String getSqlform(String tableid, String colid) {
        String dbName = IMBaseFieldManager.staticGetDbName(colid);
        if (dbName == null)
            return null;
        // For a calculated field, dbName is the SQL expression itself and is never prefixed.
        if (IMBaseFieldManager.staticIsCalculated(colid))
            return dbName;
        return tableid + dbName;
    }

    /** ", &lt;expression&gt; AS &lt;colid&gt;" of a calculated field. */
    protected String getCalcSelClausePart(String colid) {
        // The alias is the field id, so getFieldValues can read a calculated field by its colid
        // label.
        return "," + IMBaseFieldManager.staticGetDbName(colid) + " AS " + colid;
    }

    /**
     * The fields whose column name is used by fields of more than one table; they are written with
     * their table in front.
     */
    protected Set<String> getFields2BQualified() {
        Map<String, Set<String>> tablesOfColumn = new HashMap<String, Set<String>>();
        Map<String, List<String>> colidsOfColumn = new HashMap<String, List<String>>();
        for (String colid : IMBaseFieldManager.getAllColids()) {
            // Calculated and unmapped fields have no column that could clash.
            if (IMBaseFieldManager.staticIsCalculated(colid) || IMBaseFieldManager.staticGetDbName(colid) == null)
                continue;
            // dbName may list several columns separated by commas; each is counted on its own.
            for (String col : IMBaseFieldManager.staticGetDbName(colid).split(",")) {
                tablesOfColumn.computeIfAbsent(col, k -> new HashSet<String>()).add(String.valueOf(IMBaseFieldManager.staticGetTable(colid)));
                colidsOfColumn.computeIfAbsent(col, k -> new ArrayList<String>()).add(colid);
            }
        }
        Set<String> result = new HashSet<String>();
        for (Map.Entry<String, Set<String>> e : tablesOfColumn.entrySet()) {
            // If column ID is used by fields of tables A and B, every field using ID is qualified,
            // including those of the main table.
            if (e.getValue().size() > 1)
                result.addAll(colidsOfColumn.get(e.getKey()));
        }
        return result;
    }

    // ---------------------------------------------------------------- query parts

    /** The fields the query selects: the asked ones (with the required ones), the incremental ones and the id field. */
    private Set<String> getSelectedColids() {
        Set<String> colids = new LinkedHashSet<String>();
        String[] fields = m_tableParams.getFields();
        // Asked fields come first, in their order; a field that is also required is selected once.
        colids.addAll(Arrays.asList(m_withRequiredFields ? getFields(fields) : fields));
        // Sort fields are selected so that getIncrementalContext can read their values from the
        // current row.
        colids.addAll(getIncrementalFields());
        // The id field is always selected, because fillRecord looks rows up by it.
        colids.add(m_dataSource.getIDColid());
        return colids;
    }

    protected QueryPart createSelectClause() {
        Set<String> tables = new HashSet<String>();
        List<String> errors = new ArrayList<String>();
        Set<String> columns = new HashSet<String>();
        Set<String> qualified = getFields2BQualified();
        StringBuilder sb = new StringBuilder();
        for (String colid : getSelectedColids()) {
            // An unknown field is recorded and skipped; createQuery then builds no query at all.
            if (!IMBaseFieldManager.isKnown(colid)) {
                errors.add("Unknown field: " + colid);
                continue;
            }
            // Tables are collected before the calculated branch, so the tables a calculated field
            // depends on are joined.
            tables.addAll(getTablesOf(colid));
            if (IMBaseFieldManager.staticIsCalculated(colid)) {
                sb.append(getCalcSelClausePart(colid));
                continue;
            }
            String table = m_dataSource.getTableFor(colid);
            for (String col : IMBaseFieldManager.staticGetDbName(colid).split(",")) {
                // a column shared by two fields is selected once
                if (columns.add(col))
                    sb.append(",").append(qualified.contains(colid) ? table + "." + col : col);
            }
        }
        // substring(1) drops the leading comma.
        return new QueryPart(sb.length() > 0 ? sb.substring(1) : "", tables, errors);
    }

    protected QueryPart createWhereClauseQP() {
        StringBuilder sb = new StringBuilder();
        Set<String> tables = new HashSet<String>();
        List<String> errors = new ArrayList<String>();
        appendFilters(m_tableParams.getFilters(), sb, tables, errors);
        // a row passes one of the alternative filter sets (e.g. of compound lists)
        List<Properties> alternatives = m_tableParams.getFilterAlternatives();
        if (!alternatives.isEmpty()) {
            StringBuilder alt = new StringBuilder();
            for (Properties filters : alternatives) {
                StringBuilder one = new StringBuilder();
                appendFilters(filters, one, tables, errors);
                // Each alternative starts with "1=1", so an empty one matches every row. Two
                // alternatives give " AND ((1=1 AND a) OR (1=1 AND b))".
                alt.append(alt.length() == 0 ? "" : " OR ").append("(1=1").append(one).append(")");
            }
            sb.append(" AND (").append(alt).append(")");
        }
        if (m_addIsGlobalCondition) {
            IMSession session = m_dataSource.getSession();
            // Without a session the user is null, and the restriction is empty.
            QueryPart glob = createGlobRestrClause(1, session == null ? null : session.regID);
            sb.append(glob.m_queryPart);
            tables.addAll(glob.m_neededTables);
            errors.addAll(glob.m_errorMessages);
        }
        if (m_addToWhereClause != null) {
            sb.append(m_addToWhereClause.m_queryPart);
            tables.addAll(m_addToWhereClause.m_neededTables);
            errors.addAll(m_addToWhereClause.m_errorMessages);
        }
        return new QueryPart(sb.toString(), tables, errors);
    }

    /** Appends " AND (condition)" for each filter (field id -> filter string); what cannot be read goes to errors. */
    private void appendFilters(Properties filters, StringBuilder sb, Set<String> tables, List<String> errors) {
        if (filters == null)
            return;
        // Sorting by field id makes the same filters always produce the same SQL text.
        for (String colid : new TreeSet<String>(filters.stringPropertyNames())) {
            String filter = filters.getProperty(colid);
            // A blank filter string means no filter on that field.
            if (filter == null || filter.trim().length() == 0)
                continue;
            if (!IMBaseFieldManager.isKnown(colid)) {
                errors.add("Unknown filter field: " + colid);
                continue;
            }
            try {
                sb.append(" AND ").append(m_sqlFilter.getSqlCondition(colid, filter, getColumnSql(colid)));
                // Tables are added only when the condition could be built.
                tables.addAll(getTablesOf(colid));
            } catch (IMException e) {
                errors.add(IMBaseFieldManager.staticGetUiName(colid) + ": " + e.getMessage());
            }
        }
    }

    /**
     * The user's global restriction: the filters of USERS_DATA/&lt;user&gt;/filters/.access.rec
     * (field id = filter string), " AND ..." pieces; empty when the user has none. A restriction
     * that cannot be read lets no row through (and says why). ind is the position of the clause in
     * its query (0 = a lookup of its own); the text does not depend on it.
     */
    protected QueryPart createGlobRestrClause(int ind, String user) {
        // An empty user name, or one with '/' or a leading '.', is not used in a file path and
        // gets no restriction.
        if (user == null || user.length() == 0 || user.indexOf('/') >= 0 || user.startsWith("."))
            return new QueryPart("");
        IMProperties access = new IMProperties();
        access.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/filters/" + ACCESSFILTERFILE);
        StringBuilder sb = new StringBuilder();
        Set<String> tables = new HashSet<String>();
        List<String> errors = new ArrayList<String>();
        appendFilters(access, sb, tables, errors);
        if (!errors.isEmpty()) {
            Helper.ERRORLOG("DBLDSWrapperNatSqlResult", "global restriction of " + user + ": " + errors);
            // "1=2" is never true, so no row passes. No tables are needed.
            return new QueryPart(" AND 1=2", new HashSet<String>(), errors);
        }
        return new QueryPart(sb.toString(), tables);
    }

    /** Sort criteria of a result beyond the asked ones, e.g. to make the order total; none here. */
    public String[] getExtraSorts() {
        return new String[0];
    }

    /** The sort followed by the extra sorts on fields it does not sort by yet. */
    protected String[] getSortWithExtras(String[] sort) {
        List<String> list = new ArrayList<String>();
        Set<String> colids = new HashSet<String>();
        if (sort != null) {
            for (String s : sort) {
                // substring(2) strips the "a_" or "d_" prefix. The first sort on a field wins, so
                // {"a_X","d_X"} becomes {"a_X"}.
                if (colids.add(s.substring(2)))
                    list.add(s);
            }
        }
        for (String s : getExtraSorts()) {
            if (colids.add(s.substring(2)))
                list.add(s);
        }
        return list.toArray(new String[0]);
    }

    /** The sort actually used: with the extra sorts when extra ordering is enabled. */
    private String[] getEffectiveSort() {
        String[] sort = m_tableParams.getSort();
        // A null sort becomes an empty one.
        return m_tableParams.isExtraOrderingEnabled() ? getSortWithExtras(sort) : (sort == null ? new String[0] : sort);
    }

    /** ",&lt;field&gt; ASC|DESC" for each "a_COLID" / "d_COLID". */
    protected QueryPart createOrderPart(String[] sort) {
        StringBuilder sb = new StringBuilder();
        Set<String> tables = new HashSet<String>();
        List<String> errors = new ArrayList<String>();
        for (int i = 0; sort != null && i < sort.length; i++) {
            String colid = sort[i].substring(2);
            if (!IMBaseFieldManager.isKnown(colid)) {
                errors.add("Unknown sort field: " + colid);
                continue;
            }
            // Only a leading "d" gives DESC; any other prefix sorts ascending.
            sb.append(",").append(getColumnSql(colid)).append(sort[i].startsWith("d") ? " DESC" : " ASC");
            tables.addAll(getTablesOf(colid));
        }
        return new QueryPart(sb.toString(), tables, errors);
    }

    protected String createGroupByClause() {
        return "";
    }

    /** " LIMIT offset,count" of the page; none for a refresh of shown rows or without paging. */
    protected String createLimitClause() {
        // Mode 2 refreshes the shown rows and fetches them all without paging.
        if (m_mode == 2)
            return "";
        int page = m_tableParams.getPage();
        int pageSize = m_tableParams.getPageSize();
        if (page > 0 && pageSize > 0)
            return " LIMIT " + ((page - 1) * pageSize) + "," + pageSize;
        return "";
    }

    protected void addTable(List tables, String table) {
        // Tables keep the order they were first added in; nulls and duplicates are skipped.
        if (table != null && !tables.contains(table))
            tables.add(table);
    }

    protected void addTables(List tables, Set neededTables) {
        if (neededTables == null)
            return;
        for (Object t : neededTables)
            addTable(tables, (String) t);
    }

    /** "&lt;first table&gt; LEFT JOIN &lt;table&gt; USING (&lt;id column&gt;) ..." */
    protected String createFromClause(List tables) {
        // Every joined table must hold the id column under the same name. LEFT JOIN keeps rows of
        // the first table that have no row in the others.
        String idColumn = IMBaseFieldManager.staticGetDbName(m_dataSource.getIDColid());
        StringBuilder sb = new StringBuilder((String) tables.get(0));
        for (int i = 1; i < tables.size(); i++)
            sb.append(" LEFT JOIN ").append(tables.get(i)).append(" USING (").append(idColumn).append(")");
        return sb.toString();
    }

    /** Replaces the where part added to the filters (null = none). */
    protected void addToWhereClause(QueryPart part) {
        m_addToWhereClause = part;
    }

    /** Builds m_selectQuery (null when a part has errors) and the count query from the parts. */
    protected void createQuery() {
        // A fresh list, so messages from an earlier build are not carried over.
        m_errorMessages = new ArrayList<String>();
        QueryPart select = createSelectClause();
        QueryPart where = createWhereClauseQP();
        QueryPart order = createOrderPart(getEffectiveSort());
        for (QueryPart qp : new QueryPart[] {select, where, order}) {
            if (qp.m_errorMessages != null)
                m_errorMessages.addAll(qp.m_errorMessages);
        }
        // An error in any part, or a select with no column, leaves both queries null.
        if (!m_errorMessages.isEmpty() || select.m_queryPart.length() == 0) {
            if (m_errorMessages.isEmpty())
                m_errorMessages.add("No field to show");
            m_selectQuery = null;
            m_countQuery = null;
            return;
        }
        List<String> tables = new ArrayList<String>();
        // The main table is added first, so it is the left side of every join.
        addTable(tables, m_dataSource.getMainTable());
        addTables(tables, select.m_neededTables);
        addTables(tables, where.m_neededTables);
        addTables(tables, order.m_neededTables);
        String from = createFromClause(tables);

        // The pieces start with " AND ", so " AND a=1 AND b=2" becomes " WHERE a=1 AND b=2". Text
        // that starts otherwise gets "1=1" in front.
        String whereText = where.m_queryPart;
        if (whereText.trim().length() == 0)
            whereText = "";
        else if (whereText.startsWith(" AND "))
            whereText = " WHERE " + whereText.substring(5);
        else
            whereText = " WHERE 1=1" + whereText;

        String limit = createLimitClause();
        // The offset of the LIMIT, so that m_rowNum counts over the whole result. Page 3 with size
        // 50 gives 100.
        m_firstRowNum = limit.length() > 0 ? (m_tableParams.getPage() - 1) * m_tableParams.getPageSize() : 0;
        String groupBy = createGroupByClause();
        m_selectQuery = "SELECT " + select.m_queryPart + " FROM " + from + whereText + groupBy
            + (order.m_queryPart.length() > 0 ? " ORDER BY " + order.m_queryPart.substring(1) : "") + limit;
        // The count has neither ORDER BY nor LIMIT, so it covers the whole result. The subquery
        // makes a GROUP BY count groups instead of rows.
        m_countQuery = "SELECT COUNT(*) FROM (SELECT 1 AS X FROM " + from + whereText + groupBy + ") C";
        DEBUG("query: " + m_selectQuery);
    }

    // ---------------------------------------------------------------- running

    protected void runQuery() throws SQLException {
        // Any previous result and statement are closed before a new one is opened.
        closeQuery();
        try {
            // A scrollable result is needed for beforeFirst in reset and last in runCountQuery.
            m_statement = IMEnv.getDB().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            m_rs = m_statement.executeQuery(m_selectQuery);
        } catch (SQLException e) {
            // After a failure m_rs is null, so nextRow and reset return false.
            closeQuery();
            throw e;
        }
        // The cursor is before the first row, whose number is m_firstRowNum.
        m_rowNum = m_firstRowNum - 1;
    }

    /** Counts the rows of the whole result into m_numOfResult; false when that failed. */
    protected boolean runCountQuery() {
        if (m_countQuery == null)
            return false;
        // calc on demand: all rows are fetched on one page, so they are counted there
        if (m_tableParams.isCalcOnDemand() && m_rs != null && m_firstRowNum == 0 && createLimitClause().length() == 0) {
            try {
                int row = m_rs.getRow();
                boolean after = m_rs.isAfterLast();
                // last() is false for an empty result, which counts 0.
                m_numOfResult = m_rs.last() ? m_rs.getRow() : 0;
                if (after)
                    m_rs.afterLast();
                else if (row == 0)
                    m_rs.beforeFirst();
                else
                    m_rs.absolute(row);
                return true;
            } catch (SQLException e) {
                DEBUG("counting the fetched rows failed: " + e);
            }
        }
        // Otherwise the count query runs on a statement of its own, which is closed afterwards.
        try (Statement st = IMEnv.getDB().createStatement();
             ResultSet rs = st.executeQuery(m_countQuery)) {
            m_numOfResult = rs.next() ? rs.getInt(1) : 0;
            return true;
        } catch (SQLException e) {
            Helper.DEBUG("DBLDSWrapperNatSqlResult.runCountQuery", m_countQuery + " threw " + Helper.throwable2String(e));
            return false;
        }
    }

    public boolean generateResult() {
        createQuery();
        // The count is cleared, so countAll counts again after each new query.
        m_numOfResult = -1;
        m_hasResult = false;
        if (m_selectQuery == null)
            return false;
        try {
            runQuery();
        } catch (SQLException e) {
            Helper.DEBUG("DBLDSWrapperNatSqlResult.generateResult", m_selectQuery + " threw " + Helper.throwable2String(e));
            m_errorMessages.add(e.getMessage());
            return false;
        }
        m_hasResult = true;
        return true;
    }

    /** Number of rows of the whole result (counted once, on first call after generateResult). */
    public int countAll() {
        // On failure m_numOfResult stays -1, so the next call tries again.
        if (m_numOfResult < 0 && !runCountQuery())
            return 0;
        return m_numOfResult;
    }

    /**
     * Moves to the next row. A post-limited result (Limited.isPostLimit) ends at its limit,
     * counted over the whole result, not only the current page.
     */
    protected boolean nextRow() {
        if (m_rs == null)
            return false;
        if (this instanceof Limited && ((Limited) this).isPostLimit()) {
            int limit = ((Limited) this).getLimit();
            // The limit counts over the whole result. With limit 120 and a page starting at row
            // 100, only 20 rows are returned.
            if (limit > 0 && m_rowNum + 1 >= limit)
                return false;
        }
        try {
            if (m_rs.next()) {
                m_rowNum++;
                return true;
            }
        } catch (SQLException e) {
            DEBUG("next row: " + e);
        }
        return false;
    }

    public boolean reset() {
        if (m_rs == null)
            return false;
        try {
            m_rs.beforeFirst();
        } catch (SQLException e) {
            DEBUG("reset: " + e);
            return false;
        }
        m_rowNum = m_firstRowNum - 1;
        return true;
    }

    /**
     * Moves the cursor onto the row whose id field values are ids (in the order of the id
     * fields), searching from the current row when fromCurrent is set, else from the first row.
     * Stays after the last row when there is none.
     */
    protected void fillRecord(List<String> ids, boolean fromCurrent) {
        if (m_rs == null || ids == null || ids.isEmpty())
            return;
        // reset also sets m_rowNum back, so the numbering stays right while searching.
        if (!fromCurrent)
            reset();
        String idColid = m_dataSource.getIDColid();
        try {
            while (m_rs.next()) {
                m_rowNum++;
                // Only the first value of ids is compared, with the value of the id field.
                if (ids.get(0).equals(getValue(idColid)))
                    return;
            }
        } catch (SQLException e) {
            DEBUG("fillRecord: " + e);
        }
    }

    /** The value of the column (by its label) in the current row; SQLException when the query has no such column. */
    protected String getColumnValue(String label) throws SQLException {
        if (m_rs == null)
            throw new SQLException("no result");
        return m_rs.getString(label);
    }

    /** The values of the field in the current row (a multi-valued value split at its backslashes), null when it has none. */
    protected String[] getFieldValues(String colid) {
        if (colid == null)
            return null;
        try {
            if (IMBaseFieldManager.staticIsCalculated(colid)) {
                String v = getColumnValue(colid);
                // The regex is a single backslash. The -1 keeps trailing empty values: "a\b\"
                // gives "a", "b" and "".
                return v == null ? null : v.split("\\\\", -1);
            }
            String dbName = IMBaseFieldManager.staticGetDbName(colid);
            if (dbName == null)
                return null;
            String[] cols = dbName.split(",");
            // A field over several columns gives one value per column, and these values are not
            // split.
            if (cols.length > 1) {
                String[] vals = new String[cols.length];
                for (int i = 0; i < cols.length; i++)
                    vals[i] = getColumnValue(cols[i]);
                return vals;
            }
            String v = getColumnValue(dbName);
            return v == null ? null : v.split("\\\\", -1);
        } catch (SQLException e) {
            // the field is not part of this query
            return null;
        }
    }

    // ---------------------------------------------------------------- incremental (keyset) context

    /** The fields the incremental context needs: those of the sort. */
    protected Set<String> getIncrementalFields() {
        Set<String> fields = new LinkedHashSet<String>();
        for (String s : getEffectiveSort())
            fields.add(s.substring(2));
        return fields;
    }

    /** The sort keys and the current row's values of them. */
    public IncrementalContext getIncrementalContext() {
        IncrementalContext ctx = new IncrementalContext();
        for (String s : getEffectiveSort()) {
            String colid = s.substring(2);
            ctx.add(colid, getValue(colid));
        }
        return ctx;
    }

    /**
     * The where part (" AND ...") of the rows that come after the context's row in sort order,
     * from its key ind on: after it on this key, or equal on it and after it on the next keys.
     */
    protected String getIncrementalClauseFrom(int ind, IncrementalContext ctx) {
        // The recursion nests one key at a time. For sort a_X,d_Y with values 5 and q it gives "
        // AND (X>'5' OR (X='5' AND Y<'q'))".
        String colid = ctx.m_order.get(ind);
        boolean asc = true;
        for (String s : getEffectiveSort()) {
            // The direction comes from the last sort entry on this field.
            if (s.substring(2).equals(colid))
                asc = !s.startsWith("d");
        }
        // A key the context lacks is compared as "".
        String val = ctx.m_values.getProperty(colid, "");
        String lit = "'" + sqlLiteral(val) + "'";
        String expr = getColumnSql(colid);
        // a missing text value counts as empty; numbers are compared as numbers
        if ("VARCHAR".equals(m_sqlFilter.getDbType(colid)))
            expr = "IFNULL(" + expr + ",'')";
        String after = expr + (asc ? ">" : "<") + lit;
        if (ind == ctx.m_order.size() - 1)
            return " AND " + after;
        return " AND (" + after + " OR (" + expr + "=" + lit + getIncrementalClauseFrom(ind + 1, ctx) + "))";
    }

    /** Escapes a value for use inside a single-quoted SQL literal. */
    private static String sqlLiteral(String value) {
        // MariaDB reads a backslash in a string literal as an escape, so it is doubled along with
        // the quote: it's becomes it''s.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // ---------------------------------------------------------------- closing

    private void closeQuery() {
        // A failed close is ignored, so the statement is still closed and both fields are still
        // cleared.
        try {
            if (m_rs != null)
                m_rs.close();
        } catch (SQLException e) {
        }
        try {
            if (m_statement != null)
                m_statement.close();
        } catch (SQLException e) {
        }
        m_rs = null;
        m_statement = null;
    }

    public void close() {
        closeQuery();
        m_hasResult = false;
    }
}
