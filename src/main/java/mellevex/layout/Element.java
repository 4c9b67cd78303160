package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Layout part holding content rendered into one cell (tag element): text or HTML with embedded
 * macro tags such as &lt;macro type=input subtype=genericDB content=PNAM&gt;, each replaced by the
 * HTML of its macro. The content is written between the opening and the closing tag, one line
 * per line.
 */
public class Element extends LayoutPart {

    public static final String TAG = "element";

    /** request parameter of the content in the properties form */
    public static final String CONTENTPARAM = "elementContent";

    /**
     * This catches a "<macro" that Macro.MACRO_TAG did not match. Because of \b, "<macros" does
     * not count.
     */
    private static final Pattern MACRO_START = Pattern.compile("<macro\\b");

    /** Valid properties of elements, mapped to their schemes. */
    protected static final Map<String,Object> VALIDPROPS;
    /** The order of the properties in the properties form. */
    protected static final List<String> PROPSLIST;
    static {
        VALIDPROPS = new HashMap<String,Object>();
        PROPSLIST = new ArrayList<String>();
        VALIDPROPS.put(ID, "");
        PROPSLIST.add(ID);
        // A LinkedHashSet iterates in the order listed.
        VALIDPROPS.put(PARTTYPE, new LinkedHashSet<String>(
           Arrays.asList(TYPENORMAL, TYPEEDITONLY, TYPEVIEWONLY, TYPEPRINTFRIENDLY)));
        PROPSLIST.add(PARTTYPE);
        VALIDPROPS.put(HARRANGEMENT, Arrays.asList(LEFT, CENTER, RIGHT));
        PROPSLIST.add(HARRANGEMENT);
        VALIDPROPS.put(FONTSIZE, Long.valueOf(0));
        PROPSLIST.add(FONTSIZE);
        VALIDPROPS.put(FONTCOLOR, "");
        PROPSLIST.add(FONTCOLOR);
        VALIDPROPS.put(FONTBOLD, Boolean.FALSE);
        PROPSLIST.add(FONTBOLD);
        VALIDPROPS.put(FONTITALIC, Boolean.FALSE);
        PROPSLIST.add(FONTITALIC);
        VALIDPROPS.put(STYLECLASS, "");
        PROPSLIST.add(STYLECLASS);
    }

    /** the content as written in the layout file */
    protected String m_content = "";

    /** the content split into text (String) and Macro pieces, in order */
    protected List<Object> m_segments = new ArrayList<Object>();

    /**
     * These are the same Macro objects as in m_segments, in the same order.
     */
    protected List<Macro> m_macros = new ArrayList<Macro>();

    public Element(LayoutPart parent) {
        super(parent, VALIDPROPS);
    }

    /** The tag written for this class. */
    protected String getTagName() {
        return TAG;
    }

    public Map<String,Object> getValidProps() {
        return VALIDPROPS;
    }

    /** The properties shown in the properties form, in order. */
    protected List<String> getPropsList() {
        return PROPSLIST;
    }

    /** @return the part type, "normal" by default */
    public String getType() {
        return getProperty(PARTTYPE, TYPENORMAL);
    }

    public List<Macro> getMacros() {
        return m_macros;
    }

    public String getContent() {
        return m_content;
    }

    /**
     * Takes the content submitted by the properties form; its lines are trimmed and blank lines
     * dropped, as reading the layout file would. A missing parameter (null) changes nothing.
     */
    public void processContentFormPart(String content) throws IMException {
        // Null means the parameter was not sent. An empty string does clear the content.
        if (content == null) return;
        StringBuffer buf = new StringBuffer();
        // This splits both CRLF and LF line ends.
        for (String line : content.split("\r?\n")) {
            line = line.trim();
            // Blank lines are dropped because parseXML skips them too, so saving and reading back
            // gives the same content.
            if (line.length() == 0) continue;
            if (buf.length() > 0) buf.append("\n");
            buf.append(line);
        }
        setContent(buf.toString());
    }

    /**
     * Sets the content and creates its macros; on a malformed or unknown macro the old content
     * stays and IMException tells why.
     */
    protected void setContent(String content) throws IMException {
        // Everything is built in locals and assigned only at the end. A throwing getMacro or an
        // unclosed tag therefore leaves content, segments and macros as they were.
        List<Object> segments = new ArrayList<Object>();
        List<Macro> macros = new ArrayList<Macro>();
        Matcher matcher = Macro.MACRO_TAG.matcher(content);
        int pos = 0;
        while (matcher.find()) {
            // Text between macro tags is kept as String segments.
            if (matcher.start() > pos) segments.add(content.substring(pos, matcher.start()));
            List<Macro> created = new ArrayList<Macro>();
            // One tag may yield several macros, and all of them go into the segments in order.
            Macro.getMacro(matcher.group(), created, this);
            segments.addAll(created);
            macros.addAll(created);
            pos = matcher.end();
        }
        if (pos < content.length()) segments.add(content.substring(pos));
        // Text still holding "<macro" was not matched as a whole tag, for example because its ">"
        // is missing.
        for (Object segment : segments) {
            if (segment instanceof String && MACRO_START.matcher((String)segment).find())
                throw new IMException(Helper.htmlEncode("Unclosed macro tag in: \"" + segment + "\""));
        }
        // These are assigned together so segments and macros always match m_content.
        m_content = content;
        m_segments = segments;
        m_macros = macros;
    }

    public String getContentFormPart(String indentStr) {
        // The content is encoded so that "</textarea>" in it cannot end the textarea early.
        return indentStr + "<textarea name=\"" + CONTENTPARAM + "\" rows=12 cols=60>"
               + Helper.htmlEncode(m_content) + "</textarea><br>\n"
               + indentStr + "<small>Text or HTML; a field is written as "
               + "&lt;macro type=input subtype=genericDB content=FIELD&gt;</small>\n";
    }

    /**
     * Checks the properties and the uniqueness of the ID (a duplicate is renamed to the next free
     * "id (n)" before the exception), then the macros.
     */
    public void check() throws IMException {
        XmlParts.checkPropertiesAndID(this);
        // The macros are checked only after the properties and the ID pass.
        for (Macro macro : m_macros) macro.check();
    }

    public void checkErrorMessages() throws IMException {
        if (m_serror != null) throw new IMException(m_serror + " in " + getID());
        // A part's own error is reported before any macro's.
        for (Macro macro : m_macros) macro.checkErrorMessages();
    }

    public void checkMandatory(Validator validator) {
        for (Macro macro : m_macros) macro.checkMandatory(validator);
    }

    public LayoutPart clone(LayoutPart parent)
        throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // setContent builds new macros owned by the copy, so no Macro objects are shared with this
        // part. Its IMException is wrapped because clone's signature does not declare it.
        Element copy = (Element)XmlParts.newInstance(this, parent);
        copy.m_properties = (Properties)m_properties.clone();
        copy.m_serror = m_serror;
        try {
            copy.setContent(m_content);
        } catch (IMException ime) {
            throw new InvocationTargetException(ime);
        }
        return copy;
    }

    public void init() throws IMException {
        for (Macro macro : m_macros) macro.init();
    }

    public List<LayoutPart> getChildren() {
        return EMPTYCHILDLIST;
    }

    public void addChild(String location, String layoutType, IMRequest req) throws IMException {
        throw new IMException(getID() + " cannot hold other parts.");
    }

    public void removeChild(String id) throws IMException {
        throw new IMException(getID() + " has no part " + id + ".");
    }

    public void fwdChild(String id) throws IMException {
        throw new IMException(getID() + " has no part " + id + ".");
    }

    public void bckChild(String id) throws IMException {
        throw new IMException(getID() + " has no part " + id + ".");
    }

    public String generateXML(String indentStr) {
        String tag = getTagName();
        // Empty content is written as a self-closing tag, which parseXML reads back as empty
        // content.
        if (m_content.length() == 0) return indentStr + "<" + tag + props2attribs(m_properties) + "/>\n";
        StringBuffer buf = new StringBuffer(indentStr + "<" + tag + props2attribs(m_properties) + ">\n");
        // Each content line is written one indent level deeper than the tag.
        for (String line : m_content.split("\n")) buf.append(indentXML(indentStr) + line + "\n");
        buf.append(indentStr + "</" + tag + ">\n");
        return buf.toString();
    }

    /**
     * In XML editing the element is framed with its editor label above its content, macros shown
     * as placeholders; otherwise the content with the HTML of its macros.
     */
    public String getHtml(String indent, OperatingMode mode, LayoutDataSource data, String url) {
        if (!isVisible(mode, data)) return "";
        if (XMLEDITING.equals(mode)) {
            String inner = indent(indent(indent));
            return XmlParts.editingFrame(indent, getXMLBorderColor(), getXMLLightBorderColor(),
                                         getEditorPart(inner, data.getSession(), url),
                                         inner + getEditingPreview() + "\n");
        }
        return getContentHtml(indent, mode, data, url);
    }

    /** The content with the macros' HTML, in a div carrying the element's style. */
    protected String getContentHtml(String indent, OperatingMode mode, LayoutDataSource data, String url) {
        StringBuffer buf = new StringBuffer(indent + "<div" + getStyleAttributes() + ">");
        for (Object segment : m_segments) {
            if (segment instanceof Macro) {
                Macro macro = (Macro)segment;
                // A macro with a style class gets its HTML wrapped in a span. The class name is
                // encoded; the macro's HTML is not.
                String styleClass = macro.getStyleClass(mode);
                String html = macro.getHtml(macro.getID(), mode, data, url);
                if (styleClass.length() > 0)
                    html = "<span class=\"" + Helper.htmlEncode(styleClass) + "\">" + html + "</span>";
                buf.append(html);
            } else {
                // Text segments are appended unencoded because the content is HTML.
                buf.append((String)segment);
            }
        }
        buf.append("</div>\n");
        return buf.toString();
    }

    protected String getEditingPreview() {
        StringBuffer buf = new StringBuffer();
        for (Object segment : m_segments) {
            if (segment instanceof Macro) {
                Macro macro = (Macro)segment;
                // In the editor a macro shows as a dotted placeholder "[subtype content]".
                buf.append("<span style=\"border: 1px dotted #808080\">[" + Helper.htmlEncode(macro.getProperty("subtype", ""))
                           + " " + Helper.htmlEncode(macro.getProperty("content", "")) + "]</span>");
            } else {
                buf.append((String)segment);
            }
        }
        // "&nbsp;" keeps the frame of an empty element from collapsing.
        return buf.length() > 0 ? buf.toString() : "&nbsp;";
    }

    protected String getStyleAttributes() {
        StringBuffer style = new StringBuffer();
        if (getProperty(HARRANGEMENT) != null) style.append("text-align: " + getProperty(HARRANGEMENT) + "; ");
        if (getProperty(FONTSIZE) != null) style.append("font-size: " + getProperty(FONTSIZE) + "pt; ");
        if (getProperty(FONTCOLOR) != null) style.append("color: " + getProperty(FONTCOLOR) + "; ");
        // Only the literal "true" turns on bold or italic.
        if ("true".equals(getProperty(FONTBOLD))) style.append("font-weight: bold; ");
        if ("true".equals(getProperty(FONTITALIC))) style.append("font-style: italic; ");
        String attributes = "";
        if (getProperty(STYLECLASS) != null) attributes += " class=\"" + Helper.htmlEncode(getProperty(STYLECLASS)) + "\"";
        if (style.length() > 0) attributes += " style=\"" + Helper.htmlEncode(style.toString().trim()) + "\"";
        return attributes;
    }

    public String getPropertiesForm(String indentStr, IMSession session) {
        return getPropertiesForm(indentStr, session, getValidProps(), getPropsList(), null);
    }

    /**
     * Reads &lt;tag attributes&gt;, the content lines up to &lt;/tag&gt; (which may end the last
     * content line), or &lt;tag attributes/&gt; for an element without content.
     */
    public void parseXML(String firstLine, BufferedReader xmlDoc) throws IMException {
        String tag = XmlParts.tagName(firstLine);
        String rest = XmlParts.readOpeningTag(this, firstLine, xmlDoc, m_properties);
        // A self-closing tag means there is no content.
        if (rest == null) {
            setContent("");
            return;
        }
        // The end tag is built from the tag actually read, so subclasses such as iframe are closed
        // by their own tag.
        String end = "</" + tag + ">";
        StringBuffer content = new StringBuffer();
        String line = rest;
        while (true) {
            // The end tag may end the last content line: "Hello</element>" gives the content
            // "Hello".
            boolean last = line.endsWith(end);
            if (last) line = line.substring(0, line.length() - end.length()).trim();
            // Empty lines are skipped, and the kept lines are joined by "\n" with no final
            // newline.
            if (line.length() > 0) {
                if (content.length() > 0) content.append("\n");
                content.append(line);
            }
            if (last) break;
            line = XmlParts.readLine(xmlDoc);
            // If the layout ends before the end tag, setContent is never reached and the content
            // stays as it was.
            if (line == null) throw new IMException(Helper.htmlEncode("The layout ends before " + end + "."));
        }
        setContent(content.toString());
    }

    protected boolean isVisible(OperatingMode mode, LayoutDataSource data) {
        // Visibility depends only on the part type and the mode, not on the data.
        return AreaGroup.isVisibleForType(getType(), mode);
    }
}
