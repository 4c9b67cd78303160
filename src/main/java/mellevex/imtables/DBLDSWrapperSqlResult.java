package mellevex.imtables;

import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;

/**
 * SQL result over a layout data source (DBLayoutDataSource) of one layout type.
 */
public class DBLDSWrapperSqlResult extends Result {

    public DBLDSWrapperSqlResult(TableDescriptor descriptor) {
        super(descriptor);
    }

    public String getLayoutType() {
        throw new UnsupportedOperationException("gap");
    }
}
