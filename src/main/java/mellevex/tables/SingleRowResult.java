package mellevex.tables;

import mellevex.util.IMMultiValProperties;

/**
 * One expanded row of a result (e.g. a prior study below a worklist row), holding its own values.
 */
public class SingleRowResult {

    private Result m_parentResult;

    private IMMultiValProperties m_values;

    private int m_rowNum;

    private String[] m_idFields;

    public SingleRowResult(Result parentResult, IMMultiValProperties values, int rowNum, String[] idFields) {
        m_parentResult = parentResult;
        m_values = values;
        m_rowNum = rowNum;
        m_idFields = idFields;
    }

    public void setRefreshingFields(String[] fields) {
        throw new UnsupportedOperationException("gap");
    }
}
