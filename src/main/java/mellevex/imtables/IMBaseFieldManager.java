package mellevex.imtables;

import mellevex.tables.FieldManager;

import java.util.Collection;
import java.util.Set;

/**
 * Field manager reading the field configuration: colid to table, database column, type and label.
 */
public class IMBaseFieldManager implements FieldManager {

    public static IMBaseFieldManager DEFAULTFIELDMANAGER;

    public static Set<String> getColidSet(String table) {
        throw new UnsupportedOperationException("gap");
    }

    public static String staticGetUiName(String colid) {
        throw new UnsupportedOperationException("gap");
    }

    public static String staticGetDbName(String colid) {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean staticIsCalculated(String colid) {
        throw new UnsupportedOperationException("gap");
    }

    public static Collection<String> staticGetDependingColids(String colid) {
        throw new UnsupportedOperationException("gap");
    }

    public String getTableName() {
        throw new UnsupportedOperationException("gap");
    }

    public String getDbName(String colid) {
        throw new UnsupportedOperationException("gap");
    }

    public String getDbType(String colid) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isMatching(String colid, String filter, String value, boolean flag) {
        throw new UnsupportedOperationException("gap");
    }
}
