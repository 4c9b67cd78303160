package mellevex.layout;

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
        // These are copies, so AreaGroup's VALIDPROPS and PROPSLIST stay unchanged. The title is
        // listed second and is empty by default.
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

    /** The title (the target of the tab bar's link) above the children. */
    protected String getTableHtml(String indent, OperatingMode mode, List<List<String>> blocks) {
        // In XML editing mode only the children are rendered, with no anchor or title.
        if (XMLEDITING.equals(mode)) return super.getTableHtml(indent, mode, blocks);
        // The anchor name is the ID, the same ID TabBar links to with href="#id". Both sides
        // HTML-encode it.
        return indent + "<a name=\"" + Helper.htmlEncode(getID()) + "\"></a><b>" + Helper.htmlEncode(getTitle()) + "</b>\n"
               + super.getTableHtml(indent, mode, blocks);
    }
}
