package mellevex.tables;

/**
 * Maps the field ids (colids) of a result to their table, columns and types.
 */
public interface FieldManager {

    /**
     * The table the result's field ids belong to.
     */
    String getTableName();
}
