package mellevex.tables;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the table results: rows of field values, walked with next() and read by field id.
 *
 * <p>A result is filled by generateResult(); next() then moves from row to row (nextRow is the
 * hook of the subclasses) and getValue reads the fields of the current row.</p>
 */
public abstract class Result {

    protected TableParams m_tableParams;

    protected FieldManager m_fieldManager;

    protected TableDescriptor m_descriptor;

    /** fields every row needs besides the asked ones (null = none) */
    protected String[] m_requiredFields;

    /** index of the current row among the rows walked since the last generate/reset, -1 before the first */
    private int m_rowIndex = -1;

    public Result(TableDescriptor descriptor) {
        m_descriptor = descriptor;
        // A null descriptor leaves the table parameters null.
        if (descriptor != null)
            m_tableParams = descriptor.getTableParams();
    }

    public Result(FieldManager fieldManager, TableParams tableParams, String[] requiredFields) {
        m_fieldManager = fieldManager;
        m_tableParams = tableParams;
        m_requiredFields = requiredFields;
    }

    /**
     * The given fields followed by the required fields they lack, each once, in that order.
     */
    protected String[] getFields(String[] fields) {
        // Empty, null and repeated given fields are dropped; required ones are added only if
        // absent. Fields {"A","","A","B"} with required {"B","C"} give {"A","B","C"}.
        List<String> all = new ArrayList<String>();
        if (fields != null) {
            for (String f : fields) {
                if (f != null && f.length() > 0 && !all.contains(f))
                    all.add(f);
            }
        }
        if (m_requiredFields != null) {
            for (String f : m_requiredFields) {
                if (!all.contains(f))
                    all.add(f);
            }
        }
        return all.toArray(new String[0]);
    }

    protected void DEBUG(String msg) {
        Helper.DEBUG(getClass().getName(), msg);
    }

    /** Moves to the next row; false when there is none. */
    protected boolean nextRow() {
        // By default a result has no rows.
        return false;
    }

    /** The values of the field in the current row, null when it has none. */
    protected String[] getFieldValues(String field) {
        return null;
    }

    /** The value of the field in the current row (several values joined by a backslash), def when it has none. */
    protected String getFieldValue(String field, String def) {
        String[] vals = getFieldValues(field);
        if (vals == null)
            return def;
        // Values {"x","y"} give "x\y".
        return String.join("\\", Arrays.asList(vals));
    }

    /** Fills the result; false when that failed. */
    public boolean generateResult() {
        // Subclasses overriding this without calling super must reset the row index themselves.
        m_rowIndex = -1;
        return true;
    }

    /** Number of rows of the whole result (not only of the current page). */
    public int countAll() {
        return 0;
    }

    /** Frees what the result holds. */
    public void close() {
    }

    /** Identifies the current row; by default its index. */
    public String getRowID() {
        // "-1" before the first next().
        return String.valueOf(m_rowIndex);
    }

    public String getValue(String field) {
        return getFieldValue(field, null);
    }

    public String getValue(String field, String def) {
        return getFieldValue(field, def);
    }

    public FieldManager getFieldManager() {
        return m_fieldManager;
    }

    public boolean next() {
        // The index moves only when nextRow succeeds, so after the last row it stays on the last
        // index.
        if (!nextRow())
            return false;
        m_rowIndex++;
        return true;
    }

    /** Moves before the first row again; by default by generating the result anew. */
    public boolean reset() {
        // The index is reset here as well, so it is also reset when a subclass's generateResult
        // does not call super.
        m_rowIndex = -1;
        return generateResult();
    }

    /** Where the rows come from ("LOCAL" for this device's database). */
    public String getRecordSource() {
        return "LOCAL";
    }
}
