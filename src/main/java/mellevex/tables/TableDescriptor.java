package mellevex.tables;

import java.util.Properties;

/**
 * Describes a table shown on a page: the page it belongs to and its table parameters.
 */
public class TableDescriptor {

    private String m_url;

    public TableDescriptor(String url) {
        m_url = url;
    }

    public void setTableParams(TableParams tableParams) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isUpdating() {
        throw new UnsupportedOperationException("gap");
    }

    public String[] getFields() {
        throw new UnsupportedOperationException("gap");
    }

    public Properties getFilters() {
        throw new UnsupportedOperationException("gap");
    }
}
