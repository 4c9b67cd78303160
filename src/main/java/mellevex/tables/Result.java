package mellevex.tables;

/**
 * Base of the table results: rows of field values, walked with next() and read by field id.
 */
public abstract class Result {

    protected TableParams m_tableParams;

    protected FieldManager m_fieldManager;

    protected TableDescriptor m_descriptor;

    protected String[] m_requiredFields;

    public Result(TableDescriptor descriptor) {
        m_descriptor = descriptor;
    }

    public Result(FieldManager fieldManager, TableParams tableParams, String[] requiredFields) {
        m_fieldManager = fieldManager;
        m_tableParams = tableParams;
        m_requiredFields = requiredFields;
    }

    protected String[] getFields(String[] fields) {
        throw new UnsupportedOperationException("gap");
    }

    protected void DEBUG(String msg) {
        throw new UnsupportedOperationException("gap");
    }

    protected boolean nextRow() {
        throw new UnsupportedOperationException("gap");
    }

    protected String[] getFieldValues(String field) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean generateResult() {
        throw new UnsupportedOperationException("gap");
    }

    public int countAll() {
        throw new UnsupportedOperationException("gap");
    }

    public void close() {
        throw new UnsupportedOperationException("gap");
    }

    public String getRowID() {
        throw new UnsupportedOperationException("gap");
    }

    public String getValue(String field) {
        throw new UnsupportedOperationException("gap");
    }

    public String getValue(String field, String def) {
        throw new UnsupportedOperationException("gap");
    }

    public FieldManager getFieldManager() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean next() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean reset() {
        throw new UnsupportedOperationException("gap");
    }

    public String getRecordSource() {
        throw new UnsupportedOperationException("gap");
    }
}
