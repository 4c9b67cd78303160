package mellevex.types.flag;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Tree of the user rights, rendered as the rights input of IMTypeur: one checkbox per right in
 * RIGHT_ORDER, a right that needs another (IMTypeur.RIGHTSDEPENDENCIES) nested under it, forced
 * rights (rightsForce.cfg, licences) shown with their forced state but fixed. A checked box
 * submits <fieldName>_<right> with the right as value (IMTypeur.convertInput joins them).
 */
public class RightsTree {

    private IMTypeur m_type;

    /** The rights shown, in RIGHT_ORDER. */
    private final List<String> m_rights = new ArrayList<String>();

    /** Removed rights whose current value is kept as a hidden field. */
    private final Set<String> m_kept = new HashSet<String>();

    public RightsTree(IMTypeur type, boolean forGroup) {
        m_type = type;
        // a group's tree (chgroup.jsp) has no "use group rights" right
        for (String r : IMTypeur.RIGHT_ORDER) {
            if (!(forGroup && IMTypeur.USE_GROUP_RIGHTS.equals(r)))
                m_rights.add(r);
        }
    }

    /**
     * Takes a right and the rights nested under it out of the tree; with keepValue their current
     * values are still submitted, as hidden fields, so saving does not drop them.
     */
    public void removeRight(String right, boolean keepValue) {
        // A right not in the tree is ignored; this also ends the recursion once a subtree is gone.
        if (!m_rights.remove(right))
            return;
        if (keepValue)
            m_kept.add(right);
        // Children come from a copy because the recursive calls remove from m_rights while they
        // run.
        for (String child : getChildren(right, new ArrayList<String>(m_rights)))
            removeRight(child, keepValue);
    }

    /** The tree for the input fieldName with the rights of value (stored form, before forced rights) checked. */
    public String toHTML(String fieldName, String value) {
        if (value == null)
            value = "";
        IMProperties forced = IMTypeur.getRightsForcedState();
        // effective is the value with forced rights applied; it decides only fixed boxes, the
        // others show the stored value.
        String effective = IMTypeur.applyForcedRights(value);
        StringBuilder sb = new StringBuilder(8192);
        sb.append("<UL class=RightsTree>\n");
        for (String r : m_rights) {
            // Nested rights are written under their parent; a right whose parent is not in the
            // tree is not shown at all.
            if (getParent(r) == null)
                appendNode(sb, r, fieldName, value, effective, forced);
        }
        sb.append("</UL>\n");
        for (String r : IMTypeur.RIGHT_ORDER) {
            // Only kept rights present in the stored value get a hidden field, so an unset kept
            // right stays unset after saving.
            if (m_kept.contains(r) && value.indexOf(r) != -1)
                sb.append("<INPUT type=hidden name=\"").append(inputName(fieldName, r)).append("\" value=\"")
                  .append(Helper.htmlEncode(r)).append("\">\n");
        }
        return sb.toString();
    }

    private void appendNode(StringBuilder sb, String right, String fieldName, String value, String effective,
                            IMProperties forced) {
        // Browsers do not submit disabled inputs, so the checkbox of a fixed right never submits.
        boolean fixed = IMTypeur.getRightForcedState(forced, right).length() > 0;
        boolean checked = fixed ? effective.indexOf(right) != -1 : value.indexOf(right) != -1;
        String name = inputName(fieldName, right);
        sb.append("<LI><INPUT type=checkbox name=\"").append(name).append("\" id=\"").append(name).append("\" value=\"")
          .append(Helper.htmlEncode(right)).append("\"").append(checked ? " checked" : "").append(fixed ? " disabled" : "")
          .append("><label for=\"").append(name).append("\">")
          .append(Helper.htmlEncode(IMTypeur.getRightName(right))).append("</label>");
        List<String> children = getChildren(right, m_rights);
        if (!children.isEmpty()) {
            sb.append("\n<UL>\n");
            for (String c : children)
                appendNode(sb, c, fieldName, value, effective, forced);
            sb.append("</UL>");
        }
        sb.append("</LI>\n");
    }

    private static String inputName(String fieldName, String right) {
        // Field name and right are encoded together because the result is the name, the id and the
        // label's for.
        return Helper.htmlEncode(fieldName + "_" + right);
    }

    /** The right a right is nested under (its nearest needed right), null for a top-level right. */
    private static String getParent(String right) {
        Vector<String> deps = IMTypeur.getDependentRights(right);
        if (deps == null || deps.isEmpty())
            return null;
        // The last dependency is taken as the nearest; one starting with "!" leaves the right at
        // top level.
        String p = deps.lastElement();
        return p.startsWith("!") ? null : p;
    }

    private static List<String> getChildren(String right, List<String> among) {
        List<String> ret = new ArrayList<String>();
        // The order of among is kept, so children appear in RIGHT_ORDER.
        for (String r : among) {
            if (right.equals(getParent(r)))
                ret.add(r);
        }
        return ret;
    }
}
