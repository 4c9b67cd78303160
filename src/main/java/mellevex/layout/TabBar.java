/*
 * Builds the tab bar as one div holding a link for each visible TabArea among its parent's
 * children, in their order. Each link targets the anchor named by that area's ID, which TabArea
 * writes before its title outside XML editing.
 */
package mellevex.layout;

import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * Element rendering the bar of tabs (tag tabbar): a link to each tab area beside it.
 */
public class TabBar extends Element {

    public static final String TAG = "tabbar";

    public TabBar(LayoutPart parent) {
        super(parent);
    }

    protected String getTagName() {
        return TAG;
    }

    protected String getContentHtml(String indent, OperatingMode mode, LayoutDataSource data, String url) {
        StringBuffer buf = new StringBuffer(indent + "<div" + getStyleAttributes() + ">");
        String separator = "";
        for (LayoutPart sibling : getParent().getChildren()) {
            if (!(sibling instanceof TabArea) || !sibling.isVisible(mode, data)) continue;
            buf.append(separator + "<a href=\"#" + Helper.htmlEncode(sibling.getID()) + "\">"
                       + Helper.htmlEncode(((TabArea)sibling).getTitle()) + "</a>");
            // The separator is set only after the first link, so " | " appears between links and
            // never before the first.
            separator = " | ";
        }
        buf.append("</div>\n");
        return buf.toString();
    }
}
