package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Root area of a layout (it has no parent); knows the layout type and the file it was read from.
 * A layout file is the XML declaration followed by &lt;root layouttype="..." ...&gt;, the parts,
 * and &lt;/root&gt;.
 */
public class LayoutRoot extends AreaGroup {

    public static final String TAG = "root";

    /** Whether the tables of the layout fill the width of the page (default true). */
    public static final String STRETCH = "stretch";

    private static final Map<String,Object> ROOTPROPS;
    private static final List<String> ROOTPROPSLIST;
    static {
        ROOTPROPS = new HashMap<String,Object>(VALIDPROPS);
        // The root has no parttype because getType always returns normal. layouttype is valid but
        // is not added to the form list.
        ROOTPROPS.remove(PARTTYPE);
        ROOTPROPS.put(LAYOUTTYPE, "");
        ROOTPROPS.put(STRETCH, Boolean.TRUE);
        ROOTPROPSLIST = new ArrayList<String>(PROPSLIST);
        ROOTPROPSLIST.remove(PARTTYPE);
        ROOTPROPSLIST.add(STRETCH);
    }

    /**
     * The counter is shared by all layouts and guarded by the LayoutRoot.class lock in getHtml.
     * After 2^31 renders it wraps to negative numbers.
     */
    private static int s_renderCounter = 0;

    /** the file the layout was read from, or null */
    private String m_fileName = null;

    public LayoutRoot() {
        super(null);
    }

    /** A new, empty layout of the given type. */
    public LayoutRoot(String layoutType) {
        super(null);
        setProperty(LAYOUTTYPE, layoutType);
    }

    protected String getTagName() {
        return TAG;
    }

    public Map<String,Object> getValidProps() {
        return ROOTPROPS;
    }

    protected List<String> getPropsList() {
        return ROOTPROPSLIST;
    }

    public LayoutRoot getRoot() {
        return this;
    }

    public String getLayoutType() {
        return getProperty(LAYOUTTYPE);
    }

    /** Sets the file the layout belongs to (where it was read from or is saved to). */
    public void setXmlFileName(String fileName) {
        m_fileName = fileName;
    }

    /** @return the name (without folders) of the layout's file, or null if it has none */
    public String getShortXmlFileName() {
        // File.getName drops the folders: "layouts/a.xml" gives "a.xml".
        return m_fileName == null ? null : new File(m_fileName).getName();
    }

    public boolean shouldStretch() {
        // Anything but the literal "false", including an unset property, stretches.
        return !"false".equals(getProperty(STRETCH));
    }

    /** The root is never repeated. */
    public String getType() {
        return TYPENORMAL;
    }

    public void check() throws IMException {
        checkProperties();
        // The root checks its own properties, then each child in order.
        for (LayoutPart child : m_children) child.check();
    }

    public LayoutPart clone(LayoutPart parent)
        throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // The parent argument is unused; the copy is a new root without a parent.
        LayoutRoot copy = new LayoutRoot();
        copyInto(copy);
        // The file name is copied so the copy is saved to the same file.
        copy.m_fileName = m_fileName;
        return copy;
    }

    /**
     * Reads a layout: the XML declaration line (optional) and the &lt;root&gt; element; a layout
     * type given in the file must be a known one.
     */
    public void parseXML(String firstLine, BufferedReader xmlDoc) throws IMException {
        String line = firstLine;
        // The XML declaration and comments may come before the root. skipComment is given the
        // reader so that a comment can span several lines.
        while (line != null && (line.startsWith("<?xml") || line.startsWith("<!--"))) {
            if (line.startsWith("<!--")) XmlParts.skipComment(line, xmlDoc);
            line = XmlParts.readLine(xmlDoc);
        }
        // A file with nothing but a declaration and comments counts as empty.
        if (line == null) throw new IMException("The layout is empty.");
        if (!TAG.equals(XmlParts.tagName(line)))
            throw new IMException(Helper.htmlEncode("A layout starts with <" + TAG + " layouttype=...>, not \"" + line + "\"."));
        super.parseXML(line, xmlDoc);
        // Only comments may follow </root>.
        for (line = XmlParts.readLine(xmlDoc); line != null; line = XmlParts.readLine(xmlDoc)) {
            if (!line.startsWith("<!--")) throw new IMException(Helper.htmlEncode("Text after </" + TAG + ">: \"" + line + "\""));
            XmlParts.skipComment(line, xmlDoc);
        }
    }

    public String generateXML(String indentStr) {
        // The declaration is written before the root; parseXML skips it when reading.
        return FIRST_LINE_PREFIX + " encoding=\"UTF-8\"?>\n" + super.generateXML(indentStr);
    }

    /**
     * Renders the layout: the parts, and in XML editing the popups of their editor labels after
     * them.
     */
    public String getHtml(String indent, OperatingMode mode, LayoutDataSource data) {
        String renderID;
        // The lock gives concurrent renders distinct IDs.
        synchronized (LayoutRoot.class) {
            renderID = "layoutRender" + (s_renderCounter++);
        }
        try {
            // "afterPart" holds what the parts collected during this render, such as the editor
            // popups, and it goes after them.
            return getHtml(indent, mode, data, renderID) + getRenderStuff(renderID).getProperty("afterPart", "");
        } finally {
            // The entry is removed in finally so that RENDERMAP keeps nothing of a finished or
            // failed render.
            RENDERMAP.remove(renderID);
        }
    }

    protected String getEditingBorderColor() {
        return "#000000";
    }

    protected String getEditingLabelColor() {
        return "#DDDDDD";
    }

    /**
     * The label of the root: the layout type with the buttons to edit its properties and to
     * insert a first part.
     */
    protected String getEditorPart(String indentStr, IMSession session, String renderID) {
        StringBuffer buf = new StringBuffer(300);
        String errorPart = getErrorPart();
        if (errorPart.length() > 0) buf.append(indentStr + errorPart + "&nbsp;\n");
        // The root's label shows its ID and layout type. It has only the edit and new-child
        // buttons.
        buf.append(indentStr + "<b>" + Helper.htmlEncode(getID()) + "</b> ("
                   + Helper.htmlEncode(getLayoutType()) + ")\n");
        buf.append(getEditButton(indentStr, session));
        buf.append(getNewChildButton(indentStr, session));
        return buf.toString();
    }
}
