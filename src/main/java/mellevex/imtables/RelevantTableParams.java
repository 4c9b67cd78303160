package mellevex.imtables;

import mellevex.tables.TableParams;

/**
 * Table parameters of a prior (relevant) studies result.
 */
public class RelevantTableParams extends TableParams {
}
