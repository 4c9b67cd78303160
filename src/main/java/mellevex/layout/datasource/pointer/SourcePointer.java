package mellevex.layout.datasource.pointer;

/**
 * Points at a record source of a layout data source (e.g. the repeating type of an area group).
 */
public class SourcePointer {
}
