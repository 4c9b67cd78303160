package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.InputStream;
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

    private static Properties s_fieldConf = null;

    /**
     * The field data file (classpath resource mellevex/fields.properties, keys COLID.property),
     * loaded once.
     */
    public static synchronized Properties getFieldConf() {
        if (s_fieldConf == null) {
            Properties conf = new Properties();
            try (InputStream in = IMType.class.getResourceAsStream("/mellevex/fields.properties")) {
                if (in != null)
                    conf.load(in);
            } catch (IOException e) {
                Helper.ERRORLOG("IMType: cannot read the field data file", Helper.throwable2String(e));
            }
            s_fieldConf = conf;
        }
        return s_fieldConf;
    }

    public static String getFieldConfProperty(String colid, String key) {
        return getFieldConfProperty(colid, key, null);
    }

    public static String getFieldConfProperty(String colid, String key, String dft) {
        return getFieldConf().getProperty(colid + "." + key, dft);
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
