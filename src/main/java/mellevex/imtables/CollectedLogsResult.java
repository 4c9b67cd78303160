package mellevex.imtables;

import mellevex.tables.TableDescriptor;

/**
 * Text-file result over collected log lines.
 */
public class CollectedLogsResult extends TextFileResult {

    public CollectedLogsResult(TableDescriptor descriptor) {
        super(descriptor);
    }

    protected boolean createTextFile() {
        throw new UnsupportedOperationException("gap");
    }
}
