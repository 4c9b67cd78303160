package mellevex.imtables;

/**
 * Source of field values by field id (implemented by PatientFolderDataSource).
 */
public interface FieldValueProvider {

    /** The value of the field in the current record, null when it has none. */
    String getValue(String colid);
}
