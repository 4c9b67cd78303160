package mellevex.tables;

import mellevex.imsession.IMSession;

/**
 * A result whose rows can be expanded into further rows (e.g. the priors of a worklist row).
 */
public interface ExpandableResult {

    /** The expansion mode of the result ("none" = rows are not expanded). */
    String getExpMode();

    boolean isExpanded();

    /** The expansion modes the result offers. */
    String[] getExpandModes();

    /** The rows the current row expands into. */
    SingleRowResult[] expandRow(IMSession session, boolean refreshing);

    /** The fields identifying a row. */
    String[] getIDFields();

    /** Number of rows of the last expansion, -1 before any. */
    int getExpandedRowCount(IMSession session);
}
