package mellevex.tables;

/**
 * A result whose number of rows may be cut by a row limit.
 */
public interface Limited {
}
