package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearch;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Root of the value types: displays, inputs and filters the values of a field type (VR).
 */
public class IMType {

    /** Outcome of a field check, collecting warnings. */
    public static class FldResult {

        private final List<String> m_warnings = new ArrayList<String>();

        public void addWarning(String warning) {
            m_warnings.add(warning);
        }

        /** The warnings in the order they were added. */
        public List<String> getWarnings() {
            return m_warnings;
        }
    }

    /** Subpackages holding the type classes IMType<name>. */
    private static final String[] TYPE_PACKAGES = {
        "mellevex.types.string", "mellevex.types.date", "mellevex.types.enumeration", "mellevex.types.flag"
    };

    /** One instance per type name, made on first use. */
    private static final Map<String, IMType> s_types = new HashMap<String, IMType>();

    /**
     * The type of the given name: class IMType<name> of one of the type subpackages ("DA" gives
     * IMTypeDA). An empty, null or unknown name gives the plain string type.
     */
    public static IMType getTypeFor(String type) {
        // Null and "" share one cache key, so both map to the same plain string instance.
        if (type == null)
            type = "";
        IMType t;
        synchronized (s_types) {
            t = s_types.get(type);
        }
        if (t != null)
            return t;
        // Made outside the lock: a type's static initializer may ask for other types.
        t = createType(type);
        synchronized (s_types) {
            // Two threads may both create the same type; the first one stored wins, so every
            // caller gets one shared instance.
            IMType known = s_types.putIfAbsent(type, t);
            return known != null ? known : t;
        }
    }

    private static IMType createType(String type) {
        // Only plain identifiers can name a type class.
        if (type.length() > 0 && Helper.containsOnly(type, "a..zA..Z0..9_")) {
            // Packages are tried in order, and the first one holding IMType<name> supplies the
            // type.
            for (String pkg : TYPE_PACKAGES) {
                Class<?> c;
                try {
                    // Initializing the class runs its static initializer here, which is why
                    // creation happens outside the lock.
                    c = Class.forName(pkg + ".IMType" + type, true, IMType.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    continue;
                }
                // A class that is not an IMType ends the search, so later packages are not tried
                // and the string type is used.
                if (!IMType.class.isAssignableFrom(c))
                    break;
                try {
                    // Needs a no-argument constructor; any failure is logged and the plain string
                    // type is used instead.
                    return (IMType)c.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    Helper.ERRORLOG("IMType.getTypeFor", "cannot create type " + type + ": " + Helper.throwable2String(e));
                    break;
                }
            }
        }
        // The fallback is cached under the requested name, so an unknown name is not looked up
        // again.
        return new mellevex.types.string.IMTypeString();
    }

    /**
     * The type of a field id, named by its "type" property in the field data file; IMException
     * when the file does not know the field.
     */
    public static IMType getTypeForColid(String colid) throws IMException {
        if (!isKnownColid(colid))
            throw new IMException("Unknown field: " + colid);
        // A known field without a "type" property gets the plain string type.
        return getTypeFor(getFieldConfProperty(colid, "type", ""));
    }

    private static boolean isKnownColid(String colid) {
        if (colid == null)
            return false;
        // The trailing dot keeps "PN" from matching keys of "PNX"; "PN.type" makes "PN" known.
        String prefix = colid + ".";
        // Every key is scanned on each call.
        for (Enumeration<?> e = getFieldConf().propertyNames(); e.hasMoreElements(); ) {
            if (((String)e.nextElement()).startsWith(prefix))
                return true;
        }
        return false;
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
                // A missing resource or a read error leaves whatever was loaded, often nothing,
                // and it is cached without a retry, so fields may then be unknown.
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
        // Colid "PN" and key "type" read "PN.type".
        return getFieldConf().getProperty(colid + "." + key, dft);
    }

    /** The request parameter <varname>_<part> (one part of a multi-field input); IMException when absent. */
    public static String getParameterValue(HttpServletRequest req, String varname, String part) throws IMException {
        String name = varname + "_" + part;
        String value = req.getParameter(name);
        // Only an absent parameter throws; an empty one is returned as "".
        if (value == null)
            throw new IMException("Missing form field: " + name);
        return value;
    }

    /** Text of a value, to show it to a user; null gives "". */
    public String displayText(String value) {
        return value == null ? "" : value;
    }

    /** Text of a value in a table cell (field expression, row, display properties); the plain display text here. */
    public String displayFieldText(String value, String expression, Result rsObj, Properties props) {
        return displayText(value);
    }

    /** HTML of a value in a table cell: the field text, HTML-encoded. */
    public String displayField(String value, String expression, Result rsObj, Properties props, IMSession session) {
        // Encoding happens here, so overrides of displayFieldText return plain text.
        return Helper.htmlEncode(displayFieldText(value, expression, rsObj, props));
    }

    /** The filter box of a column of this type: a search text. */
    public IMFilter getFilter(int order) {
        return new IMFilterSearch(order);
    }

    /**
     * Input of a field in an edit form: the old value (unless printForFields) and the type's input.
     * qeProperties: inputLength, maxValueLength, onChangeUrl, EmptyInit (the old value starts empty).
     */
    public String inputField(String fieldName, String value, Properties qeProperties, IMBaseFieldManager fManager,
                             boolean printForFields, IMSession session) throws IOException {
        String html = "";
        // printForFields leaves out the hidden old value.
        if (!printForFields)
            html = inputOldValue(fieldName, value, qeProperties != null && qeProperties.containsKey("EmptyInit"));
        return html + input(fieldName, value, false, session, qeProperties);
    }

    /** Hidden field qo_<fieldName> holding the value before editing (empty with emptyInit). */
    public String inputOldValue(String fieldName, String value, boolean emptyInit) {
        return "<INPUT type=hidden name=\"qo_" + fieldName + "\" value=\"" + (emptyInit ? "" : Helper.htmlEncode(value)) + "\">";
    }

    /**
     * Text input qe_<varname> of a value; with needsOnlyScript, the script line setting it in form f.
     * props: inputLength (size), maxValueLength (maxlength), onChangeUrl (onChange script).
     */
    public String input(String varname, String val, boolean needsOnlyScript, IMSession session, Properties props)
        throws IOException {
        if (val == null)
            val = "";
        // The value sits in a script string literal, so it is script-encoded rather than
        // HTML-encoded.
        if (needsOnlyScript)
            return "f.qe_" + varname + ".value=\"" + JSHelper.jsEncode(val) + "\";";
        StringBuilder sb = new StringBuilder(256);
        sb.append("<INPUT type=\"text\" name=\"qe_").append(varname).append("\" id=\"qe_").append(varname)
          .append("\" value=\"").append(Helper.htmlEncode(val)).append("\"");
        if (props != null) {
            // Property values go into attributes and are HTML-encoded; the browser decodes
            // onChange before running it.
            if (props.getProperty("inputLength") != null)
                sb.append(" size=\"").append(Helper.htmlEncode(props.getProperty("inputLength"))).append("\"");
            if (props.getProperty("maxValueLength") != null)
                sb.append(" maxlength=\"").append(Helper.htmlEncode(props.getProperty("maxValueLength"))).append("\"");
            if (props.getProperty("onChangeUrl") != null)
                sb.append(" onChange=\"").append(Helper.htmlEncode(props.getProperty("onChangeUrl"))).append("\"");
        }
        sb.append(">");
        return sb.toString();
    }

    /** Id of the element that takes the focus in the input of varname. */
    public String getInputFocusID(String varname) {
        // Must match the id written by input.
        return "qe_" + varname;
    }
}
