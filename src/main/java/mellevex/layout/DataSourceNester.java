package mellevex.layout;

/**
 * Element whose children are rendered against a nested data source.
 */
public class DataSourceNester extends Element {

    public DataSourceNester(LayoutPart parent) {
        super(parent);
    }
}
