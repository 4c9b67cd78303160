package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Result of the prior (relevant) studies of a study: the studies of the same patient (same
 * patient ID) the user may see, the study itself included.
 *
 * <p>The mode (see PriorToolbox.getPriorResult) selects them: MODE_PRIORS keeps the studies
 * dated up to the study's date, MODE_RELEVANT those of them with the study's modality, neither
 * all of them; MODE_LOCALONLY asks for this device's database only, which is the only source here.
 * A prefetch result keeps the studies that have images.</p>
 *
 * <p>Its callers keep it without closing it, so it reads all rows when it is generated and frees
 * its statement at once.</p>
 */
public class RelevantResult extends DBLDSWrapperNatSqlResult {

    public static final int MODE_LOCALONLY = 1;
    public static final int MODE_PRIORS = 4;
    public static final int MODE_RELEVANT = 8;

    private String m_baseStudy;

    private int m_mode;

    private boolean m_prefetch;

    /** the rows (column label -> value), null before the query ran */
    private List<Map<String, String>> m_rows;

    /** index of the current row, -1 before the first */
    private int m_current = -1;

    public RelevantResult(TableDescriptor descriptor, DBLayoutDataSource dataSource, String baseStudy, int mode, boolean prefetch) {
        // The two true flags differ from QueryDotcomAnswer's false, false; their meaning lies in
        // DBLDSWrapperNatSqlResult.
        super(descriptor, dataSource, 1, true, true);
        m_baseStudy = baseStudy;
        m_mode = mode;
        m_prefetch = prefetch;
    }

    public String[] getExtraSorts() {
        // The date, then the study UID, follow the user's sorts, so rows of equal date still come
        // in a fixed order.
        return new String[] { "d_DATE", "a_SYUI" };
    }

    protected QueryPart createWhereClauseQP() {
        QueryPart qp = super.createWhereClauseQP();
        StringBuilder sb = new StringBuilder(qp.m_queryPart);
        String pid = null, date = null, modality = null;
        // Reads the base study's patient ID, date and modality first; the added conditions compare
        // against these values.
        String query = "SELECT " + getSqlform("", "PTID") + "," + getSqlform("", "DATE") + "," + getSqlform("", "MODY")
            + " FROM " + m_dataSource.getTableFor("SYUI") + " WHERE " + getSqlform("", "SYUI") + "=?";
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(query)) {
            ps.setString(1, m_baseStudy);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // no such study: no rows
                    sb.append(" AND 1=2");
                    return new QueryPart(sb.toString(), qp.m_neededTables, qp.m_errorMessages);
                }
                pid = rs.getString(1);
                date = rs.getString(2);
                modality = rs.getString(3);
            }
        } catch (SQLException e) {
            Helper.DEBUG("RelevantResult", query + " threw " + Helper.throwable2String(e));
            // On a database error the base where clause is returned unchanged, with the message
            // added to its errors.
            qp.m_errorMessages.add(e.getMessage());
            return qp;
        }
        // without a patient ID the study has no other studies
        if (pid == null || pid.length() == 0)
            sb.append(" AND " + getSqlform("", "SYUI") + "=" + literal(m_baseStudy));
        else
            sb.append(" AND " + getSqlform("", "PTID") + "=" + literal(pid));
        // MODE_RELEVANT also limits by date, since relevant studies are priors of the same
        // modality.
        if ((m_mode & (MODE_PRIORS | MODE_RELEVANT)) != 0)
            sb.append(" AND " + getSqlform("", "DATE") + "<=" + literal(date == null ? "" : date));
        if ((m_mode & MODE_RELEVANT) != 0)
            sb.append(" AND " + getSqlform("", "MODY") + "=" + literal(modality == null ? "" : modality));
        if (m_prefetch)
            sb.append(" AND " + getSqlform("", "NIMG") + ">0");
        return new QueryPart(sb.toString(), qp.m_neededTables, qp.m_errorMessages);
    }

    private static String literal(String value) {
        // Backslashes are doubled, then single quotes doubled: a'b becomes 'a''b'.
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /** Runs the query and reads all its rows, then frees its statement. */
    protected void runQuery() throws SQLException {
        // Fills m_rs, which is read to the end and then closed.
        super.runQuery();
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        try {
            ResultSetMetaData md = m_rs.getMetaData();
            while (m_rs.next()) {
                Map<String, String> row = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                // the first column of a label wins, as in ResultSet.getString(label)
                for (int i = md.getColumnCount(); i >= 1; i--)
                    row.put(md.getColumnLabel(i), m_rs.getString(i));
                rows.add(row);
            }
        } finally {
            // Closes the statement even when reading fails; the rows read so far are then not
            // kept.
            close();
        }
        m_rows = rows;
        m_current = -1;
        // Both cursors are set before the first row so that nextRow moves onto row 0.
        m_rowNum = -1;
    }

    protected String getColumnValue(String label) throws SQLException {
        // Throws rather than returning null, since a null value is a valid column value.
        if (m_rows == null || m_current < 0 || m_current >= m_rows.size())
            throw new SQLException("no current row");
        Map<String, String> row = m_rows.get(m_current);
        // The map ignores case in labels, as ResultSet lookups do.
        if (!row.containsKey(label))
            throw new SQLException("no column " + label);
        return row.get(label);
    }

    protected boolean nextRow() {
        if (m_rows == null || m_current + 1 >= m_rows.size()) {
            // After the end the cursor is left past the last row, so getColumnValue throws until
            // reset.
            if (m_rows != null)
                m_current = m_rows.size();
            return false;
        }
        m_rowNum = ++m_current;
        return true;
    }

    public boolean reset() {
        // Before the query ran there is nothing to rewind.
        if (m_rows == null)
            return false;
        m_current = -1;
        m_rowNum = -1;
        return true;
    }

    /** Number of rows; without paging those read. */
    public int countAll() {
        // With a limit clause the rows read are one page only, so the full count comes from the
        // superclass.
        if (m_rows != null && createLimitClause().length() == 0)
            return m_rows.size();
        return super.countAll();
    }

    /** Moves onto the row of the index (from 0); false when there is no such row. */
    public boolean setCurrentRow(int row) {
        // The index counts from 0; a result without rows accepts no index.
        if (m_rows == null || row < 0 || row >= m_rows.size())
            return false;
        m_current = row;
        m_rowNum = row;
        return true;
    }

    protected String getFieldValue(String colid, String def) {
        return super.getFieldValue(colid, def);
    }

    protected String[] getFieldValues(String colid) {
        return super.getFieldValues(colid);
    }
}
