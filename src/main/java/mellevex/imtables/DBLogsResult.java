package mellevex.imtables;

import mellevex.tables.Result;

/**
 * Result over the database logs; wraps the result of the log table actually queried (its child)
 * and walks its rows, so that a field type (IMTypeeh) reaches the child for the row id and layout
 * type of its links.
 */
public class DBLogsResult extends Result {

    private Result m_child;

    public DBLogsResult(Result child) {
        // Only the child's field manager is passed on; rows, values and counts are all read
        // through the child below.
        super(child.getFieldManager(), null, null);
        m_child = child;
    }

    public Result getActualChildResult() {
        return m_child;
    }

    public boolean generateResult() {
        return m_child.generateResult();
    }

    public int countAll() {
        return m_child.countAll();
    }

    protected boolean nextRow() {
        // Advancing this result advances the child, so the two share one cursor.
        return m_child.next();
    }

    protected String getFieldValue(String field, String def) {
        return m_child.getValue(field, def);
    }

    protected String[] getFieldValues(String field) {
        String v = m_child.getValue(field);
        // A single value becomes a one-element array; a missing value stays null rather than an
        // empty array.
        return v == null ? null : new String[] { v };
    }

    public String getRowID() {
        return m_child.getRowID();
    }

    public boolean reset() {
        return m_child.reset();
    }

    public void close() {
        m_child.close();
    }

    public String getRecordSource() {
        return m_child.getRecordSource();
    }
}
