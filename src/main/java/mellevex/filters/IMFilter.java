package mellevex.filters;

import java.util.Map;
import java.util.Properties;

/**
 * Filter box of a table column: renders its input and turns the submitted form into a filter string.
 */
public class IMFilter {

    protected static String[] CBNAMES;

    protected int m_filterMode;

    public IMFilter(int filterMode) {
        m_filterMode = filterMode;
    }

    protected String getCBName(String prefix, String name, int index) {
        throw new UnsupportedOperationException("gap");
    }

    protected String getCBPart(String prefix, String name, int state) {
        throw new UnsupportedOperationException("gap");
    }

    protected String getRegisterFilterScript(String name) {
        throw new UnsupportedOperationException("gap");
    }

    public String input(String n, String val, String oldStringValue, Properties remConf) {
        throw new UnsupportedOperationException("gap");
    }

    public String process(String name, Map<String, String[]> request, Properties remConf) {
        throw new UnsupportedOperationException("gap");
    }
}
