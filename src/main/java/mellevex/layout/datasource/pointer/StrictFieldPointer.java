package mellevex.layout.datasource.pointer;

/**
 * Fully qualified pointer at an aggregate field of a layout (see LayoutPart.getContainedAggregates).
 */
public class StrictFieldPointer {
}
