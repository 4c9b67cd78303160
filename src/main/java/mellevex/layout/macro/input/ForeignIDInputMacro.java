package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Input macro for a foreign (or join) ID, offering the display columns of the referenced table.
 * Properties: idtable and idcolid (the record's field holding the ID; default the content field),
 * disptables (the referenced tables or their environment names, ';'-separated, the first one is
 * read), dispidcolid (its ID
 * field), dispcolids (the fields shown, ','-separated), displayall ("true": all of them, else the
 * first), adjustcolids (fields of the record passed on to the selector).
 */
public class ForeignIDInputMacro extends GenericDBInputMacro {

    public static final String IDTABLE = "idtable";
    public static final String IDCOLID = "idcolid";
    public static final String DISPTABLES = "disptables";
    public static final String DISPIDCOLID = "dispidcolid";
    public static final String DISPCOLIDS = "dispcolids";
    public static final String DISPLAYALL = "displayall";
    public static final String ADJUSTCOLIDS = "adjustcolids";

    protected String m_sIDTableName;

    protected String m_sIDColid;

    protected boolean m_bdisplayAll;

    protected List m_lDispTableNames;

    protected String m_sDispIDColid;

    protected List m_lDispColids;

    protected List m_lAdjustColids;

    public ForeignIDInputMacro(LayoutPart part) {
        super(part);
    }

    /**
     * Reads the configuration properties after those of GenericDBInputMacro.
     * @throws IMException when disptables, dispidcolid or dispcolids is missing
     */
    public void checkProperties() throws IMException {
        // super runs first because it sets m_field, whose table and field id are the defaults of
        // idtable and idcolid.
        super.checkProperties();
        m_sIDColid = getProperty(IDCOLID, m_field.m_sfieldID);
        m_sIDTableName = getProperty(IDTABLE, m_field.getTableName());
        m_lDispTableNames = new ArrayList<String>();
        // a table may be given by its environment name, as in the field data
        for (String table : split(getProperty(DISPTABLES), ";")) {
            String name = IMEnvBase.getEnv(table);
            m_lDispTableNames.add(name != null && name.length() > 0 ? name : table);
        }
        m_sDispIDColid = getProperty(DISPIDCOLID);
        m_lDispColids = split(getProperty(DISPCOLIDS), ",");
        m_bdisplayAll = "true".equals(getProperty(DISPLAYALL));
        m_lAdjustColids = split(getProperty(ADJUSTCOLIDS), ",");
        // idtable and idcolid cannot be missing, since they fall back to the content field.
        if (m_lDispTableNames.isEmpty() || m_sDispIDColid == null || m_lDispColids.isEmpty())
            throw new IMException(getClass().getName() + " " + getID() + " needs the properties "
                                  + DISPTABLES + ", " + DISPIDCOLID + " and " + DISPCOLIDS + ".");
    }

    /**
     * null gives an empty list. Parts are trimmed and empty ones dropped: "a,,b " gives [a, b].
     * The separator is used as a regex, which is literal for ";" and ",".
     */
    private static List<String> split(String value, String separator) {
        List<String> list = new ArrayList<String>();
        if (value == null) return list;
        for (String part : value.split(separator))
            if (part.trim().length() > 0) list.add(part.trim());
        return list;
    }

    /** The record's field holding the foreign ID. */
    public FieldPointer getFieldPointer() {
        // A new pointer is built on each call.
        return new FieldPointer(m_sIDTableName, m_sIDColid);
    }

    /**
     * Looks the ID up in the first display table.
     * @return one String[] per matching row: [0] the ID, [1] all display columns, [2] the first
     */
    protected List getDispVals(String id, DBLayoutDataSource source) {
        List<String[]> rows = new ArrayList<String[]>();
        StringBuffer sql = new StringBuffer("SELECT ");
        for (int a = 0; a < m_lDispColids.size(); a++)
            sql.append((a > 0 ? ", " : "") + dbName((String)m_lDispColids.get(a)));
        String idColumn = dbName(m_sDispIDColid);
        // Only the ID is bound. The column and table names come from the properties, with columns
        // mapped through dbName.
        sql.append(" FROM " + m_lDispTableNames.get(0) + " WHERE " + idColumn + "=?");
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql.toString())) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    StringBuffer all = new StringBuffer();
                    // Columns 1..n follow the dispcolids order. Null and empty values are skipped:
                    // "Doe", null, "John" gives "Doe, John".
                    for (int a = 1; a <= m_lDispColids.size(); a++) {
                        String value = rs.getString(a);
                        if (value == null || value.length() == 0) continue;
                        if (all.length() > 0) all.append(", ");
                        all.append(value);
                    }
                    String first = rs.getString(1);
                    // [0] is the ID that was asked for, not a column value; a null first column
                    // becomes "".
                    rows.add(new String[] { id, all.toString(), first == null ? "" : first });
                }
            }
        } catch (SQLException sqle) {
            // On an SQL error the rows read so far are returned, possibly none.
            Helper.ERRORLOG("ForeignIDInputMacro.getDispVals", sqle.toString());
        }
        return rows;
    }

    private static String dbName(String colid) {
        String column = IMBaseFieldManager.staticGetDbName(colid);
        // Falls back to the colid when the field manager knows no column name.
        return column == null ? colid : column;
    }

    /**
     * @return the record's values of the adjust fields as a query string
     * (&lt;field&gt;=&lt;value&gt;&amp;...), values URL-encoded
     */
    protected String getQueryURL(LayoutDataSource source) {
        StringBuffer query = new StringBuffer();
        for (int a = 0; a < m_lAdjustColids.size(); a++) {
            String colid = (String)m_lAdjustColids.get(a);
            String value;
            try {
                // An adjust field that cannot be resolved or has no value is still sent, empty:
                // "A=x&B=".
                value = source.getValue(new FieldPointer(this, colid));
            } catch (IMException ime) {
                value = null;
            }
            if (query.length() > 0) query.append("&");
            query.append(colid + "=" + Helper.URLEncode(value == null ? "" : value));
        }
        return query.toString();
    }

    /**
     * @return the cell of a button adding a referenced record: empty, since the value selector
     * (/scheduler/valueSelectorPopupTable.jsp) only chooses among existing records
     */
    protected String checkForAddNew(OperatingMode mode, LayoutDataSource source, String formInputIDName) {
        return "";
    }
}
