package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/**
 * Layout data source over database tables (the main table of a layout type and its joined tables).
 */
public class DBLayoutDataSource extends LayoutDataSource {

    public DBLayoutDataSource(IMSession session) {
        super(session);
    }

    public String getTableFor(String colid) {
        throw new UnsupportedOperationException("gap");
    }

    public String getMainTable() {
        throw new UnsupportedOperationException("gap");
    }
}
