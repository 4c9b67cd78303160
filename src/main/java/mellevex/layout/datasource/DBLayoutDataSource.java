package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;

/**
 * Layout data source over database tables (the main table of a layout type and its joined tables).
 *
 * <p>It names the tables of its fields (from the field data), its main table and the field
 * identifying a record; the results over it (DBLDSWrapperSqlResult) build their queries from
 * that.</p>
 */
public class DBLayoutDataSource extends LayoutDataSource {

    private String m_layoutType;

    private String m_mainTable;

    /** the field id identifying a record of the main table */
    private String m_idColid;

    public DBLayoutDataSource(IMSession session, String layoutType, String mainTable, String idColid) {
        super(session);
        m_layoutType = layoutType;
        m_mainTable = mainTable;
        // m_idColid is a field id, not a column name. Queries map it through staticGetDbName, as
        // StudyDataSource does.
        m_idColid = idColid;
    }

    /** The table holding the field (from the field data); the main table for a field of none. */
    public String getTableFor(String colid) {
        String table = IMBaseFieldManager.staticGetTable(colid);
        return table == null ? m_mainTable : table;
    }

    public String getMainTable() {
        return m_mainTable;
    }

    public String getLayoutType() {
        return m_layoutType;
    }

    public String getIDColid() {
        return m_idColid;
    }
}
