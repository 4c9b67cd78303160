package mellevex.layout;

/**
 * Element read from the datasourcenester tag; its content renders as an element's.
 */
public class DataSourceNester extends Element {

    public static final String TAG = "datasourcenester";

    public DataSourceNester(LayoutPart parent) {
        super(parent);
    }

    protected String getTagName() {
        // Only the tag differs from Element; generateXML and parseXML take it from here.
        return TAG;
    }
}
