/*
 * Renders an element as an iframe instead of as its text and macros: the property tables extend
 * the element's with src, width and height, and getContentHtml writes the iframe tag from them,
 * with about:blank, 100% and 300 as fallbacks.
 */
package mellevex.layout;

import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Element rendering an iframe of the page its src property names (tag iframe).
 */
public class Iframe extends Element {

    public static final String TAG = "iframe";

    public static final String SRC = "src";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    private static final Map<String,Object> IFRAMEPROPS;
    private static final List<String> IFRAMEPROPSLIST;
    static {
        // Copies of the element's tables, so adding the three iframe properties leaves Element's
        // own tables unchanged; the new properties come last in the properties form.
        IFRAMEPROPS = new HashMap<String,Object>(VALIDPROPS);
        IFRAMEPROPSLIST = new ArrayList<String>(PROPSLIST);
        IFRAMEPROPS.put(SRC, "");
        IFRAMEPROPSLIST.add(SRC);
        IFRAMEPROPS.put(WIDTH, "");
        IFRAMEPROPSLIST.add(WIDTH);
        IFRAMEPROPS.put(HEIGHT, "");
        IFRAMEPROPSLIST.add(HEIGHT);
    }

    public Iframe(LayoutPart parent) {
        super(parent);
    }

    protected String getTagName() {
        return TAG;
    }

    public Map<String,Object> getValidProps() {
        return IFRAMEPROPS;
    }

    protected List<String> getPropsList() {
        return IFRAMEPROPSLIST;
    }

    /**
     * Any content and macros are ignored here; each attribute value is HTML-encoded.
     */
    protected String getContentHtml(String indent, OperatingMode mode, LayoutDataSource data, String url) {
        return indent + "<iframe src=\"" + Helper.htmlEncode(getProperty(SRC, "about:blank")) + "\" width=\""
               + Helper.htmlEncode(getProperty(WIDTH, "100%")) + "\" height=\""
               + Helper.htmlEncode(getProperty(HEIGHT, "300")) + "\" frameborder=0></iframe>\n";
    }
}
