package mellevex.tables;

import java.util.Properties;

/**
 * Describes a table shown on a page: the page it belongs to and its table parameters.
 */
public class TableDescriptor {

    private String m_url;

    private TableParams m_tableParams;

    /** true when the request only refreshes rows already shown (the "id_&lt;row id&gt;" parameters name them) */
    private boolean m_updating = false;

    public TableDescriptor(String url) {
        m_url = url;
    }

    public void setTableParams(TableParams tableParams) {
        m_tableParams = tableParams;
    }

    public TableParams getTableParams() {
        return m_tableParams;
    }

    public void setUpdating(boolean updating) {
        m_updating = updating;
    }

    public boolean isUpdating() {
        return m_updating;
    }

    public String[] getFields() {
        // Without table parameters, a new empty array or Properties object is returned on each
        // call.
        return m_tableParams == null ? new String[0] : m_tableParams.getFields();
    }

    public Properties getFilters() {
        return m_tableParams == null ? new Properties() : m_tableParams.getFilters();
    }
}
