package mellevex.tables;

import mellevex.util.IMMultiValProperties;
import mellevex.util.IMProperties;

/**
 * One expanded row of a result (e.g. a prior study below a worklist row), holding its own values.
 *
 * <p>It is a result of exactly one row, so it is shown through the same field types as the rows of
 * the result it belongs to (same field manager and table parameters).</p>
 */
public class SingleRowResult extends Result {

    private Result m_parentResult;

    /** field id -> its values, newline-joined (IMMultiValProperties.setPropertyArray) */
    private IMMultiValProperties m_values;

    /** number of the row of the parent result this row belongs to */
    private int m_rowNum;

    private String[] m_idFields;

    private String[] m_refreshingFields = new String[0];

    /** false before the one row, true on it */
    private boolean m_onRow = false;

    public SingleRowResult(Result parentResult, IMMultiValProperties values, int rowNum, String[] idFields) {
        // The parent's field manager, parameters and required fields are reused, so the row is
        // shown with the same field types. The descriptor is copied separately, since this super
        // constructor leaves it null.
        super(parentResult.m_fieldManager, parentResult.m_tableParams, parentResult.m_requiredFields);
        m_descriptor = parentResult.m_descriptor;
        m_parentResult = parentResult;
        m_values = values;
        m_rowNum = rowNum;
        m_idFields = idFields;
    }

    /** The fields a refresh of the shown rows asks for again. */
    public void setRefreshingFields(String[] fields) {
        // null becomes an empty array, so the getter never returns null.
        m_refreshingFields = fields == null ? new String[0] : fields;
    }

    public String[] getRefreshingFields() {
        return m_refreshingFields;
    }

    /** Number of the row of the parent result this row belongs to. */
    public int getRowNum() {
        return m_rowNum;
    }

    protected boolean nextRow() {
        // next() is true exactly once, until generateResult or reset.
        if (m_onRow)
            return false;
        m_onRow = true;
        return true;
    }

    public boolean generateResult() {
        m_onRow = false;
        return true;
    }

    public boolean reset() {
        return generateResult();
    }

    public int countAll() {
        return 1;
    }

    protected String[] getFieldValues(String field) {
        String val = m_values.getProperty(field);
        // Values are stored newline-joined and read back as separate values, which getFieldValue
        // joins by a backslash.
        return val == null ? null : IMProperties.tokenize(val);
    }

    /** The values of the id fields, joined by a backslash. */
    public String getRowID() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; m_idFields != null && i < m_idFields.length; i++) {
            // A missing id field adds "": with id fields {PATID, STUDYUID} and only PATID "P1",
            // the ID is "P1\". With no id fields it is "".
            sb.append(i == 0 ? "" : "\\").append(getFieldValue(m_idFields[i], ""));
        }
        return sb.toString();
    }

    /** The row's RSRC value, else the parent's record source. */
    public String getRecordSource() {
        return getFieldValue("RSRC", m_parentResult.getRecordSource());
    }
}
