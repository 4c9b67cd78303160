package mellevex.filters;

import mellevex.util.LocalizedMessage;

import java.util.Map;
import java.util.Properties;

/**
 * Filter box with a search text and a selection of values: the search box of IMFilter, "or", the
 * select of IMFilterSelect. A typed text wins; an empty text takes the chosen values.
 */
public class IMFilterSearchSelect extends IMFilter {

    public IMFilterSearchSelect(int filterMode) {
        super(filterMode);
    }

    public String input(String n, String val, String oldStringValue, Properties remConf) {
        // A typed string refills the text, a chosen one the select.
        String searchValue = IMFilterString.isFilterSearchStyle(oldStringValue) ? oldStringValue : null;
        return "\n<TR>\n<TD class=BgContrast>&nbsp;&nbsp;" + getLabel(n, remConf) + " </TD>\n  "
            + "<TD class=BgShadow nowrap>\n  " + getRegisterFilterScript(n) + searchBox(n, searchValue) + "</TD>\n"
            + "<td align=\"center\" class=BgLight width=\"20\"><i>" + LocalizedMessage.getSimpleMessage("termOR") + "</i></td>\n"
            + "<td class=BgShadow>" + IMFilterSelect.selectBox(n, val, IMFilterSelect.getOptions(remConf),
                                                             IMFilterSelect.getSelected(oldStringValue)) + "</td>\n</TR>\n";
    }

    public String process(String name, Map<String, String[]> request, Properties remConf) {
        // A typed text wins even when values are chosen. Without a ticked box processSearch
        // returns the text as typed, which still counts as typed.
        String search = processSearch(name, request);
        if (search.length() > 0)
            return search;
        return IMFilterSelect.processSelect(name, request, remConf);
    }
}
