package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Filter box with a selection of values: a multiple select f<name>sel of the configured options
 * (remConf OptionsCounter and Option_0, Option_1, ...) and a "not" checkbox f<name>selnot. The
 * chosen values make a select-style filter string: each one a quoted literal, e.g. !"CT";"MR".
 */
public class IMFilterSelect {

    /**
     * The select box of name with its options; the values in selected (null: none) are selected,
     * a "!" before the first one ticks the "not" checkbox. val, the value of the current row, is
     * not offered.
     */
    public static String selectBox(String name, String val, String[] options, List selected) {
        // selected is a raw List, and String.valueOf turns a null entry into "null".
        Set<String> sel = new HashSet<String>();
        boolean negated = false;
        if (selected != null) {
            for (int i = 0; i < selected.size(); i++) {
                String s = String.valueOf(selected.get(i));
                // A '!' negates only on the first entry; on later entries it stays part of the
                // value.
                if (i == 0 && s.startsWith("!")) {
                    negated = true;
                    s = s.substring(1);
                }
                sel.add(s);
            }
        }
        // Between 1 and 5 rows: 12 options give 5, and none gives 1.
        int size = Math.max(1, Math.min(options.length, 5));
        StringBuilder sb = new StringBuilder(1024);
        sb.append("<INPUT type=checkbox name=\"f").append(name).append("selnot\" value=\"1\"").append(negated ? " checked" : "")
          .append(" onClick='activatedFilter(\"").append(name).append("\", false)'>")
          .append(Helper.htmlEncode(LocalizedMessage.getSimpleMessage("FILTER_NOT"), true)).append("&nbsp;\n");
        sb.append("<SELECT name=\"f").append(name).append("sel\" multiple size=\"").append(size)
          .append("\" onFocus='activatedFilter(\"").append(name).append("\", false)'>\n");
        for (String o : options) {
            String enc = Helper.htmlEncode(o);
            // The raw option is compared with the chosen values; only the output is HTML-encoded.
            sb.append("<OPTION value=\"").append(enc).append("\"").append(sel.contains(o) ? " selected" : "").append(">")
              .append(enc).append("</OPTION>\n");
        }
        sb.append("</SELECT>\n");
        return sb.toString();
    }

    /** The select-style filter string of the chosen values of name; "" when none is chosen. */
    public static String processSelect(String name, Map<String, String[]> request, Properties remConf) {
        String[] values = request.get("f" + name + "sel");
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String v : values) {
                // Empty values are skipped. When none remain the result is "", even with "not"
                // ticked, so a lone "not" makes no filter.
                if (v == null || v.length() == 0)
                    continue;
                if (sb.length() > 0)
                    sb.append(';');
                // Quoting keeps ';', '^', '*' and '!' inside a value literal: CT;MR becomes
                // "CT;MR".
                sb.append(IMFilterString.quoteLiteral(v));
            }
        }
        if (sb.length() == 0)
            return "";
        return (request.containsKey("f" + name + "selnot") ? "!" : "") + sb;
    }

    /** The options of remConf: OptionsCounter values Option_0, Option_1, ... */
    static String[] getOptions(Properties remConf) {
        int count;
        try {
            // A missing or non-numeric counter, or a null remConf, gives no options, and so does a
            // negative count.
            count = Integer.parseInt(remConf.getProperty("OptionsCounter"));
        } catch (RuntimeException e) {
            count = 0;
        }
        String[] options = new String[Math.max(count, 0)];
        for (int i = 0; i < options.length; i++)
            options[i] = remConf.getProperty("Option_" + i, "");
        return options;
    }

    /** The values a select-style filter string chose, a "!" before the first when negated; null for none or another style. */
    static List<String> getSelected(String filterString) {
        // A search-style or person-name string preselects nothing.
        if (filterString == null || filterString.trim().length() == 0 || IMFilterString.isFilterSearchStyle(filterString)
            || IMFilterPNString.isFilterPNStyle(filterString))
            return null;
        IMFilterString fs = new IMFilterString();
        try {
            fs.parseFilterString(filterString);
        } catch (IMException e) {
            return null;
        }
        List<String> ret = new ArrayList<String>();
        for (IMFilterStringPart p : fs.getFilterStringParts())
            ret.add((ret.isEmpty() && fs.isNegated() ? "!" : "") + p.getContent(true, false));
        return ret;
    }
}
