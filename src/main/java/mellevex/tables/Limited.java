package mellevex.tables;

/**
 * A result whose number of rows may be cut by a row limit.
 */
public interface Limited {

    /** The row limit; -1 (or below 1) = none. */
    int getLimit();

    /** False when the limit (or a failed source) cut rows off the result. */
    boolean isComplete();

    /** True when the limit is applied while the rows are read, false when the source applies it. */
    boolean isPostLimit();
}
