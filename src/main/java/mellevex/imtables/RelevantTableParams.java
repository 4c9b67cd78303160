package mellevex.imtables;

import mellevex.tables.TableParams;

/**
 * Table parameters of a prior (relevant) studies result: all rows on one page, newest study first.
 */
public class RelevantTableParams extends TableParams {

    public RelevantTableParams() {
        // Only the sort is set here; the other parameters keep the TableParams defaults.
        setSort(new String[] { "d_DATE" });
    }
}
