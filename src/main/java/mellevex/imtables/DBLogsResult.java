package mellevex.imtables;

import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;

/**
 * Result over the database logs; wraps the result of the log table actually queried.
 */
public class DBLogsResult extends Result {

    public DBLogsResult(TableDescriptor descriptor) {
        super(descriptor);
    }

    public Result getActualChildResult() {
        throw new UnsupportedOperationException("gap");
    }
}
