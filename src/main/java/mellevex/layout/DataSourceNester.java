package mellevex.layout;

/**
 * Element read from the datasourcenester tag; its content renders as an element's. The editor
 * gives parts below one no move or sibling buttons.
 */
public class DataSourceNester extends Element {

    public static final String TAG = "datasourcenester";

    public DataSourceNester(LayoutPart parent) {
        super(parent);
    }

    protected String getTagName() {
        return TAG;
    }
}
