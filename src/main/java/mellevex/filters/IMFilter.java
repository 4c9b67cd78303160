package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.util.Map;
import java.util.Properties;

/**
 * Filter box of a table column: renders its input and turns the submitted form into a filter
 * string (syntax: IMFilterString). The base box is a search text f<name> with the six
 * strictness/negation checkboxes; the first checkbox found in the request gives the strictness
 * and negation applied to the typed text, none leaves the text as typed.
 */
public class IMFilter {

    /**
     * Name suffixes of the checkboxes, by state: contains, starts with, exact (IMFilterString
     * strictness 0 to 2), then the same negated (3 to 5).
     */
    protected static String[] CBNAMES = { "co", "st", "ex", "nco", "nst", "nex" };

    /**
     * Its length, 3, sets the columns of the checkbox grid; the second row uses CBNAMES indexes 3
     * to 5.
     */
    private static final String[] CBLABELS = { "FILTER_CONTAINS", "FILTER_STARTS_WITH", "FILTER_EXACT" };

    protected int m_filterMode;

    public IMFilter(int filterMode) {
        m_filterMode = filterMode;
    }

    /** Request name of the checkbox of a state: f<name><prefix><CBNAMES[index]>. */
    protected String getCBName(String prefix, String name, int index) {
        return "f" + name + prefix + CBNAMES[index];
    }

    /**
     * The checkboxes of the box name (columns contains / starts with / exact, rows is / not), the
     * one of state checked (-1: none); ticking one unticks the others (toggleCB).
     */
    protected String getCBPart(String prefix, String name, int state) {
        // group is the common start of the six names, and toggleCB uses it to find the other
        // boxes.
        String group = "f" + name + prefix;
        StringBuilder sb = new StringBuilder(1024);
        sb.append("<table border=0 cellspacing=0 cellpadding=0 class=FilterCB><tr><td></td>");
        for (String label : CBLABELS)
            sb.append("<td align=center><small>").append(Helper.htmlEncode(LocalizedMessage.getSimpleMessage(label), true)).append("</small></td>");
        sb.append("</tr>\n");
        for (int row = 0; row < 2; row++) {
            sb.append("<tr><td><small>").append(Helper.htmlEncode(LocalizedMessage.getSimpleMessage(row == 0 ? "FILTER_IS" : "FILTER_NOT"), true))
              .append("</small></td>");
            for (int col = 0; col < CBLABELS.length; col++) {
                // i = row * 3 + col must match the CBNAMES order: row 1, col 1 is 4, "nst" (not
                // starting with).
                int i = row * CBLABELS.length + col;
                sb.append("<td align=center><INPUT type=checkbox name=\"").append(getCBName(prefix, name, i)).append("\" value=\"1\"")
                  .append(i == state ? " checked" : "")
                  .append(" onClick='toggleCB(this, \"").append(group).append("\")'></td>");
            }
            sb.append("</tr>\n");
        }
        sb.append("</table>\n");
        return sb.toString();
    }

    /** Script registering the box name with the page's filter scripts (FilterScripts.js). */
    protected String getRegisterFilterScript(String name) {
        return "<script language=javascript>registerFilter(\"" + name + "\");</script>\n";
    }

    /**
     * Table row of the box: label (remConf UIName), checkboxes and search text filled from the
     * last filter string oldStringValue (null: none). val, the value of the current row, is not
     * used by the search box.
     */
    public String input(String n, String val, String oldStringValue, Properties remConf) {
        return "\n<TR>\n<TD class=BgContrast>&nbsp;&nbsp;" + getLabel(n, remConf) + " </TD>\n  "
            + "<TD class=BgShadow colspan=3 nowrap>\n  " + getRegisterFilterScript(n)
            + searchBox(n, oldStringValue) + "</TD>\n</TR>\n";
    }

    /** The filter string of the submitted search box; "" for an empty box. */
    public String process(String name, Map<String, String[]> request, Properties remConf) {
        return processSearch(name, request);
    }

    protected static String getLabel(String n, Properties remConf) {
        String label = remConf == null ? null : remConf.getProperty("UIName");
        return Helper.htmlEncode(label == null ? n : label, true);
    }

    /** Checkboxes and text input f<n>, filled from filterString (null or "": empty, nothing ticked). */
    protected String searchBox(String n, String filterString) {
        int state = -1;
        String text = "";
        if (filterString != null && filterString.trim().length() > 0) {
            IMFilterString fs = new IMFilterString();
            try {
                fs.parseFilterString(filterString);
                // The state uses the CBNAMES numbering. Example: "!smi*" parses to STARTS,
                // negated, so 1 + 3 = 4. The parse has already taken the strictness wildcards off
                // the parts, so the text shows "smi".
                state = fs.getStrictness() + (fs.isNegated() ? 3 : 0);
                StringBuilder sb = new StringBuilder();
                for (IMFilterStringPart p : fs.getFilterStringParts()) {
                    if (sb.length() > 0)
                        sb.append(';');
                    sb.append(p.getContent(false, false));
                }
                text = sb.toString();
            } catch (IMException e) {
                // shown as it stands, to be corrected
                text = filterString;
            }
        }
        // The prefix "src" must match the one processSearch passes to getCBState.
        return getCBPart("src", n, state)
            + "<INPUT type=text name=\"f" + n + "\" value=\"" + Helper.htmlEncode(text) + "\" size=\"20\""
            + " onFocus='activatedFilter(\"" + n + "\", true)'>\n";
    }

    /** First checkbox state of the box name found in the request, -1 when none. */
    protected int getCBState(String prefix, String name, Map<String, String[]> request) {
        // When several boxes are ticked, the first in CBNAMES order wins: "st" together with "nex"
        // gives 1.
        for (int i = 0; i < CBNAMES.length; i++) {
            if (request.containsKey(getCBName(prefix, name, i)))
                return i;
        }
        return -1;
    }

    /**
     * The search text f<name> as a filter string: the ticked checkbox adds its negation and the
     * wildcards of its strictness to each alternative that has none; no checkbox keeps the text
     * as typed.
     */
    protected String processSearch(String name, Map<String, String[]> request) {
        String[] v = request.get("f" + name);
        String text = (v == null || v.length == 0 || v[0] == null) ? "" : v[0].trim();
        int state = getCBState("src", name, request);
        // With no box ticked the text is returned as typed, a leading '!' included.
        if (text.length() == 0 || state == -1)
            return text;
        boolean negated = state > 2;
        // A typed '!' negates even under a non-negated box; it cannot undo a negated one.
        if (text.startsWith("!")) {
            negated = true;
            text = text.substring(1);
        }
        try {
            StringBuilder sb = new StringBuilder(negated ? "!" : "");
            boolean first = true;
            // split trims pieces and drops empty ones, so "a;;b" gives two alternatives and ";"
            // gives none.
            for (String alt : IMFilterString.split(text, ';')) {
                if (!first)
                    sb.append(';');
                // state % 3 is the strictness. Example: "smi" under "nst" gives "!smi*". An
                // alternative holding its own '*', like "sm*th", keeps it.
                sb.append(IMFilterString.applyStrictness(alt, state % 3));
                first = false;
            }
            // first is still true only when nothing but separators was typed.
            return first ? "" : sb.toString();
        } catch (IMException e) {
            // an unbalanced quote: the text is taken as it stands
            return (negated ? "!" : "") + text;
        }
    }
}
