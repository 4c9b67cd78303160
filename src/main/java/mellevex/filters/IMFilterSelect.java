package mellevex.filters;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Filter box with a selection of values.
 */
public class IMFilterSelect extends IMFilter {

    public IMFilterSelect(int filterMode) {
        super(filterMode);
    }

    public static String selectBox(String name, String val, String[] options, List selected) {
        throw new UnsupportedOperationException("gap");
    }

    public static String process2(String name, Map<String, String[]> request, Properties remConf) {
        throw new UnsupportedOperationException("gap");
    }
}
