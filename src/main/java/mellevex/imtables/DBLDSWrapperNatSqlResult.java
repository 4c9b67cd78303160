package mellevex.imtables;

import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * SQL result over a DBLayoutDataSource whose query is built from parts (select, from, where, order,
 * limit); base of the worklist and tasks results.
 */
public class DBLDSWrapperNatSqlResult extends DBLDSWrapperSqlResult {

    public static final String EXP_RELEV = null;

    public static final String EXP_PRIOR = null;

    protected static final String RESULTLOGCFGFILE = null;

    protected DBLayoutDataSource m_dataSource;

    protected String m_expMode;

    protected String m_recordSource;

    protected Set<String> m_refreshingFields;

    protected QueryPart m_addToWhereClause;

    protected IMBaseFieldManager m_sqlFilter;

    protected String m_selectQuery;

    protected int m_numOfResult;

    protected boolean m_hasResult;

    protected ResultSet m_rs;

    protected int m_rowNum;

    private int m_mode;

    private boolean m_flag;

    private boolean m_addIsGlobalCondition;

    public DBLDSWrapperNatSqlResult(TableDescriptor descriptor, DBLayoutDataSource dataSource) {
        super(descriptor);
        m_dataSource = dataSource;
    }

    public DBLDSWrapperNatSqlResult(TableDescriptor descriptor, DBLayoutDataSource dataSource,
                                    int mode, boolean flag, boolean addIsGlobalCondition) {
        super(descriptor);
        m_dataSource = dataSource;
        m_mode = mode;
        m_flag = flag;
        m_addIsGlobalCondition = addIsGlobalCondition;
    }

    protected QueryPart createSelectClause() {
        throw new UnsupportedOperationException("gap");
    }

    protected String getCalcSelClausePart(String colid) {
        throw new UnsupportedOperationException("gap");
    }

    protected QueryPart createWhereClauseQP() {
        throw new UnsupportedOperationException("gap");
    }

    protected QueryPart createOrderPart(String[] sort) {
        throw new UnsupportedOperationException("gap");
    }

    protected String getIncrementalClauseFrom(int ind, IncrementalContext ctx) {
        throw new UnsupportedOperationException("gap");
    }

    public IncrementalContext getIncrementalContext() {
        throw new UnsupportedOperationException("gap");
    }

    protected Set<String> getIncrementalFields() {
        throw new UnsupportedOperationException("gap");
    }

    protected Set<String> getFields2BQualified() {
        throw new UnsupportedOperationException("gap");
    }

    protected String createLimitClause() {
        throw new UnsupportedOperationException("gap");
    }

    protected void createQuery() {
        throw new UnsupportedOperationException("gap");
    }

    protected void runQuery() throws SQLException {
        throw new UnsupportedOperationException("gap");
    }

    protected boolean runCountQuery() {
        throw new UnsupportedOperationException("gap");
    }

    protected void fillRecord(List<String> ids, boolean flag) {
        throw new UnsupportedOperationException("gap");
    }

    protected void addTable(List<String> tables, String table) {
        throw new UnsupportedOperationException("gap");
    }

    protected void addTables(List<String> tables, Set<String> neededTables) {
        throw new UnsupportedOperationException("gap");
    }

    protected QueryPart createGlobRestrClause(int ind, String user) {
        throw new UnsupportedOperationException("gap");
    }

    protected String createFromClause(List<String> tables) {
        throw new UnsupportedOperationException("gap");
    }

    protected String[] getSortWithExtras(String[] sort) {
        throw new UnsupportedOperationException("gap");
    }

    protected void addToWhereClause(QueryPart part) {
        throw new UnsupportedOperationException("gap");
    }
}
