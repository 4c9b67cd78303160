package mellevex.layout;

import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Area group shown as one tab (tag tabarea): its title above its children, the target of the
 * tab bar's link.
 */
public class TabArea extends AreaGroup {

    public static final String TAG = "tabarea";

    public static final String TITLE = "title";

    private static final Map<String,Object> TABPROPS;
    private static final List<String> TABPROPSLIST;
    static {
        TABPROPS = new HashMap<String,Object>(VALIDPROPS);
        TABPROPSLIST = new ArrayList<String>(PROPSLIST);
        TABPROPS.put(TITLE, "");
        TABPROPSLIST.add(1, TITLE);
    }

    public TabArea(LayoutPart parent) {
        super(parent);
    }

    protected String getTagName() {
        return TAG;
    }

    public Map<String,Object> getValidProps() {
        return TABPROPS;
    }

    protected List<String> getPropsList() {
        return TABPROPSLIST;
    }

    /** @return the title, the ID if none is set */
    public String getTitle() {
        return getProperty(TITLE, getID());
    }

    protected String getChildrenHtml(String indent, OperatingMode mode, LayoutDataSource data, String url) {
        if (XMLEDITING.equals(mode)) return super.getChildrenHtml(indent, mode, data, url);
        return indent + "<a name=\"" + Helper.htmlEncode(getID()) + "\"></a><b>" + Helper.htmlEncode(getTitle()) + "</b>\n"
               + super.getChildrenHtml(indent, mode, data, url);
    }
}
