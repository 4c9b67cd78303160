package mellevex.tables;

import mellevex.http.IMRequest;

import java.util.Properties;

/**
 * Parameters of a table request: fields, filters, sort, paging and expansion mode.
 */
public class TableParams {

    public String[] getFields() {
        throw new UnsupportedOperationException("gap");
    }

    public void setFields(String[] fields) {
        throw new UnsupportedOperationException("gap");
    }

    public Properties getFilters() {
        throw new UnsupportedOperationException("gap");
    }

    public void setFilters(Properties filters) {
        throw new UnsupportedOperationException("gap");
    }

    public String getPassSort() {
        throw new UnsupportedOperationException("gap");
    }

    public String getPassFilters() {
        throw new UnsupportedOperationException("gap");
    }

    public String getResultID() {
        throw new UnsupportedOperationException("gap");
    }

    public void setResultID(String resultID) {
        throw new UnsupportedOperationException("gap");
    }

    public String[] getSort() {
        throw new UnsupportedOperationException("gap");
    }

    public int getPage() {
        throw new UnsupportedOperationException("gap");
    }

    public int getPageSize() {
        throw new UnsupportedOperationException("gap");
    }

    public void setPageSize(int pageSize) {
        throw new UnsupportedOperationException("gap");
    }

    public String getExpMode() {
        throw new UnsupportedOperationException("gap");
    }

    public IMRequest getRequest() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isExtraOrderingEnabled() {
        throw new UnsupportedOperationException("gap");
    }

    public void setCalcOnDemand() {
        throw new UnsupportedOperationException("gap");
    }
}
