package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Root of the value types: displays, inputs and filters the values of a field type (VR).
 */
public class IMType {

    /** Outcome of a field check, collecting warnings. */
    public static class FldResult {

        public void addWarning(String warning) {
            throw new UnsupportedOperationException("gap");
        }
    }

    public static IMType getTypeFor(String type) {
        throw new UnsupportedOperationException("gap");
    }

    public static IMType getTypeForColid(String colid) throws IMException {
        throw new UnsupportedOperationException("gap");
    }

    public static String getFieldConfProperty(String colid, String key) {
        throw new UnsupportedOperationException("gap");
    }

    public static String getFieldConfProperty(String colid, String key, String dft) {
        throw new UnsupportedOperationException("gap");
    }

    public static String getParameterValue(HttpServletRequest req, String varname, String part) throws IMException {
        throw new UnsupportedOperationException("gap");
    }

    public String displayText(String value) {
        throw new UnsupportedOperationException("gap");
    }

    public String displayFieldText(String value, String expression, Result rsObj, Properties props) {
        throw new UnsupportedOperationException("gap");
    }

    public IMFilter getFilter(int order) {
        throw new UnsupportedOperationException("gap");
    }

    public String inputField(String fieldName, String value, Properties qeProperties, IMBaseFieldManager fManager,
                             boolean printForFields, IMSession session) throws IOException {
        throw new UnsupportedOperationException("gap");
    }

    public String getInputFocusID(String varname) {
        throw new UnsupportedOperationException("gap");
    }
}
