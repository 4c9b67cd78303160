package mellevex.imtables;

import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;

/**
 * SQL result over a layout data source (DBLayoutDataSource) of one layout type: its rows are
 * records of the data source's tables, identified by the data source's id field.
 */
public class DBLDSWrapperSqlResult extends Result {

    protected DBLayoutDataSource m_dataSource;

    public DBLDSWrapperSqlResult(TableDescriptor descriptor, DBLayoutDataSource dataSource) {
        super(descriptor);
        m_dataSource = dataSource;
    }

    public String getLayoutType() {
        // The layout type comes from the wrapped data source, not from the table descriptor.
        return m_dataSource.getLayoutType();
    }

    /** The value of the data source's id field in the current row. */
    public String getRowID() {
        // The id field is whichever column the data source names as its id field; its value in the
        // current row identifies the record.
        return getValue(m_dataSource.getIDColid());
    }
}
