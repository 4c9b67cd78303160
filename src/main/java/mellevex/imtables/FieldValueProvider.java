package mellevex.imtables;

/**
 * Source of field values by field id (implemented by PatientFolderDataSource).
 */
public interface FieldValueProvider {
}
