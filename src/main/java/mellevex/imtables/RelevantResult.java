package mellevex.imtables;

import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;

/**
 * Result of the prior (relevant) studies of a study.
 */
public class RelevantResult extends DBLDSWrapperNatSqlResult {

    public RelevantResult(TableDescriptor descriptor, DBLayoutDataSource dataSource) {
        super(descriptor, dataSource);
    }

    public boolean setCurrentRow(int row) {
        throw new UnsupportedOperationException("gap");
    }

    protected String getFieldValue(String colid, String def) {
        throw new UnsupportedOperationException("gap");
    }

    protected String[] getFieldValues(String colid) {
        throw new UnsupportedOperationException("gap");
    }
}
