package mellevex.layout.datasource.pointer;

/**
 * Fully qualified pointer at an aggregate field of a layout (see LayoutPart.getContainedAggregates):
 * a field pointer whose table is always named.
 */
public class StrictFieldPointer extends FieldPointer {

    public StrictFieldPointer(String tableName, String fieldID) {
        super(tableName, fieldID);
        // The check comes after super because super must be called first. Only null is rejected;
        // an empty table name passes.
        if (tableName == null)
            throw new IllegalArgumentException("A strict field pointer needs a table: " + fieldID);
    }
}
