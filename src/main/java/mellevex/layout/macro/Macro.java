package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the macros: layout parts embedded in an element's content as tags
 * &lt;macro type=T subtype=S attribute=value ...&gt; (e.g. input fields). The class of a macro is
 * mellevex.layout.macro.&lt;T&gt;.&lt;S&gt;&lt;T&gt;Macro with the first letters of S and T in upper
 * case: type=input subtype=genericDB is GenericDBInputMacro.
 */
public abstract class Macro extends LayoutPart {

    /** One macro tag; quoted values may hold '&gt;'. */
    public static final Pattern MACRO_TAG = Pattern.compile("<macro\\b(?:[^>\"]|\"(?:[^\"\\\\]|\\\\.)*\")*>");

    public static final String TYPE = "type";
    public static final String SUBTYPE = "subtype";

    public Macro(LayoutPart parent, Map<String,Object> validProps) {
        super(parent, validProps);
    }

    /**
     * Creates a macro for each macro tag in signature, with parent as its parent, and adds them to
     * the list in order; the macros' properties are checked.
     * @throws IMException when signature holds no macro tag, a tag is malformed, or its type and
     * subtype name no macro class
     */
    public static void getMacro(String signature, List macros, LayoutPart parent) throws IMException {
        // Each tag becomes a macro. If a later tag fails, the macros already added stay in the
        // list.
        Matcher matcher = MACRO_TAG.matcher(signature);
        boolean found = false;
        while (matcher.find()) {
            macros.add(createMacro(matcher.group(), parent));
            found = true;
        }
        if (!found) throw new IMException(Helper.htmlEncode("No macro tag found in \"" + signature + "\""));
    }

    private static Macro createMacro(String tag, LayoutPart parent) throws IMException {
        Properties props = new Properties();
        // Only type and subtype are needed here, so any attribute is accepted (null valid props).
        // A tag matched by MACRO_TAG always ends in '>', which ends this loop.
        String rest = tag.substring("<macro".length()).trim();
        while (!rest.startsWith(">") && !rest.startsWith("/>")) rest = parent.parseAttribute(rest, props, null);
        String type = props.getProperty(TYPE, "");
        String subtype = props.getProperty(SUBTYPE, "");
        if (type.length() == 0 || subtype.length() == 0)
            throw new IMException(Helper.htmlEncode("A macro needs a type and a subtype: " + tag));
        // Only the class name part is capitalized, not the package: type=input subtype=select
        // gives mellevex.layout.macro.input.SelectInputMacro.
        String className = Macro.class.getPackage().getName() + "." + type + "."
                           + capitalize(subtype) + capitalize(type) + "Macro";
        Macro macro;
        try {
            Class<?> macroClass = Class.forName(className);
            // Checked before construction, so a class that is not a macro is never instantiated.
            if (!Macro.class.isAssignableFrom(macroClass))
                throw new IMException("Not a macro class: " + className);
            // Every macro class needs a public (LayoutPart) constructor. Without one, the
            // NoSuchMethodException is reported by the catch below.
            macro = (Macro)macroClass.getConstructor(LayoutPart.class).newInstance(parent);
        } catch (ClassNotFoundException cnfe) {
            throw new IMException(Helper.htmlEncode("Unknown macro (type " + type + ", subtype " + subtype + "): " + tag));
        } catch (ReflectiveOperationException roe) {
            throw new IMException("The macro class " + className + " cannot be created: " + roe);
        }
        // Order matters: parseXML fills m_properties, which checkProperties then reads into the
        // macro's fields.
        macro.parseXML(tag, null);
        macro.checkProperties();
        return macro;
    }

    /**
     * Callers pass non-empty text; an empty string would make substring throw.
     */
    private static String capitalize(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /** @return the ID of the form input to focus, null when the macro has none */
    public String getFocusID(DBLayoutDataSource source) {
        return null;
    }

    /** @return the name of the field shown to users */
    protected String getFieldUIName(String colid) {
        return IMBaseFieldManager.staticGetUiName(colid);
    }

    /** @return the styleClass property, empty if it is not set */
    public String getStyleClass(OperatingMode mode) {
        return getProperty(STYLECLASS, "");
    }

    public void check() throws IMException {
        checkProperties();
    }

    public void checkErrorMessages() throws IMException {
        // m_serror holds an error recorded for this part; the ID tells which macro it is.
        if (m_serror != null) throw new IMException(m_serror + " in " + getID());
    }

    public void checkMandatory(Validator validator) {
        // a plain macro holds no field
    }

    public LayoutPart clone(LayoutPart parent)
        throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Macro copy;
        try {
            // The copy is built through the same constructor createMacro uses, so subclasses need
            // no clone of their own.
            copy = getClass().getConstructor(LayoutPart.class).newInstance(parent);
        } catch (NoSuchMethodException nsme) {
            throw new InstantiationException(getClass().getName() + " has no constructor (LayoutPart).");
        }
        // The properties are cloned, so later changes to the copy's properties leave this macro's
        // unchanged. They are set before checkProperties, which rebuilds the derived fields from
        // them.
        copy.m_properties = (Properties)m_properties.clone();
        copy.m_serror = m_serror;
        try {
            copy.checkProperties();
        } catch (IMException ime) {
            // The signature allows only reflective exceptions, so a failed property check is
            // wrapped.
            throw new InvocationTargetException(ime);
        }
        return copy;
    }

    public List<LayoutPart> getChildren() {
        return EMPTYCHILDLIST;
    }

    public void addChild(String location, String layoutType, IMRequest req) throws IMException {
        throw new IMException("A macro cannot hold other parts.");
    }

    public void removeChild(String id) throws IMException {
        throw new IMException("A macro has no part " + id + ".");
    }

    public void fwdChild(String id) throws IMException {
        throw new IMException("A macro has no part " + id + ".");
    }

    public void bckChild(String id) throws IMException {
        throw new IMException("A macro has no part " + id + ".");
    }

    /** @return the macro tag */
    public String generateXML(String indentStr) {
        // Writes the properties back as attributes, in the form parseXML reads.
        return indentStr + "<macro" + props2attribs(m_properties) + ">";
    }

    /** A macro is edited through the content of its element. */
    public String getPropertiesForm(String indentStr, IMSession session) {
        return "";
    }

    /**
     * Reads the attributes of the macro tag firstLine (the reader is not used).
     */
    public void parseXML(String firstLine, BufferedReader xmlDoc) throws IMException {
        String rest = firstLine.trim();
        if (!rest.startsWith("<macro")) throw new IMException(Helper.htmlEncode("Not a macro tag: \"" + firstLine + "\""));
        rest = rest.substring("<macro".length()).trim();
        while (!rest.startsWith(">") && !rest.startsWith("/>")) {
            // An empty rest means the tag has no closing '>'. Without this check, the loop would
            // not end.
            if (rest.length() == 0) throw new IMException(Helper.htmlEncode("Unclosed macro tag: \"" + firstLine + "\""));
            rest = parseAttribute(rest, m_properties, getValidProps());
        }
    }

    /** The element holding the macro decides. */
    protected boolean isVisible(OperatingMode mode, LayoutDataSource data) {
        return true;
    }
}
