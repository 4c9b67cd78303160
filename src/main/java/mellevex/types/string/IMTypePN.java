package mellevex.types.string;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterPersonName;

/**
 * Person name type (DICOM PN): a value "Last^First^Middle^Prefix^Suffix" is shown as
 * "Last, Prefix First Middle, Suffix"; its column filter is the person-name filter.
 */
public class IMTypePN extends IMTypeString {

    public String displayText(String value) {
        if (value == null)
            return "";
        // Only the first component group counts; further groups (after '=') hold other scripts.
        int eq = value.indexOf('=');
        if (eq >= 0)
            value = value.substring(0, eq);
        // A value without '^' is one free-text name, shown trimmed.
        if (value.indexOf('^') < 0)
            return value.trim();
        // The four extra '^' and the limit -1 give at least five parts, so a missing component
        // reads as "": "X^Y^^Dr^Jr" gives "X, Dr Y, Jr".
        String[] p = (value + "^^^^").split("\\^", -1);
        String last = p[0].trim(), first = p[1].trim(), middle = p[2].trim(), prefix = p[3].trim(), suffix = p[4].trim();
        StringBuilder given = new StringBuilder();
        for (String s : new String[] {prefix, first, middle}) {
            if (s.length() > 0) {
                if (given.length() > 0)
                    given.append(' ');
                given.append(s);
            }
        }
        StringBuilder sb = new StringBuilder(last);
        if (given.length() > 0)
            sb.append(sb.length() > 0 ? ", " : "").append(given);
        if (suffix.length() > 0)
            sb.append(sb.length() > 0 ? ", " : "").append(suffix);
        return sb.toString();
    }

    public IMFilter getFilter(int order) {
        return new IMFilterPersonName(order);
    }
}
