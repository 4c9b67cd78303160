package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Layout part grouping child parts into an area (tag areagroup): the children are laid out one
 * below the other or side by side. When its part type is a repeating type of the layout type, the
 * children are rendered once for each record of that source.
 */
public class AreaGroup extends LayoutPart {

    public static final String TAG = "areagroup";

    /** Valid properties of area groups, mapped to their schemes. */
    protected static final Map<String,Object> VALIDPROPS;
    /** The order of the properties in the properties form. */
    protected static final List<String> PROPSLIST;
    static {
        VALIDPROPS = new HashMap<String,Object>();
        PROPSLIST = new ArrayList<String>();
        // The part type is checked per layout type: the display types plus the repeating types
        // of that layout type.
        Map<String,Object> partTypes = new HashMap<String,Object>();
        // Relies on LAYOUTTYPES and REPEATING_TYPES being filled before this class is initialized.
        for (String layoutType : LAYOUTTYPES) {
            // A LinkedHashSet keeps the display types first and drops a repeating type equal to
            // one of them.
            Set<String> types = new LinkedHashSet<String>(
               Arrays.asList(TYPENORMAL, TYPEEDITONLY, TYPEVIEWONLY, TYPEPRINTFRIENDLY));
            // Null entries of a repeating list are skipped.
            for (String repeating : REPEATING_TYPES.get(layoutType))
                if (repeating != null) types.add(repeating);
            partTypes.put(layoutType, types);
        }
        // Each property goes into VALIDPROPS and PROPSLIST together; PROPSLIST alone fixes the
        // form order.
        VALIDPROPS.put(ID, "");
        PROPSLIST.add(ID);
        VALIDPROPS.put(PARTTYPE, partTypes);
        PROPSLIST.add(PARTTYPE);
        VALIDPROPS.put(PLACEMENT, Arrays.asList(VERTICAL, HORIZONTAL));
        PROPSLIST.add(PLACEMENT);
        VALIDPROPS.put(HARRANGEMENT, Arrays.asList(LEFT, CENTER, RIGHT));
        PROPSLIST.add(HARRANGEMENT);
        VALIDPROPS.put(VARRANGEMENT, Arrays.asList(TOP, CENTER, BOTTOM));
        PROPSLIST.add(VARRANGEMENT);
        VALIDPROPS.put(BGCOLOR, "");
        PROPSLIST.add(BGCOLOR);
        VALIDPROPS.put(BORDER, Long.valueOf(0));
        PROPSLIST.add(BORDER);
        VALIDPROPS.put(PADDING, Long.valueOf(0));
        PROPSLIST.add(PADDING);
        VALIDPROPS.put(SPACING, Long.valueOf(0));
        PROPSLIST.add(SPACING);
        VALIDPROPS.put(STYLECLASS, "");
        PROPSLIST.add(STYLECLASS);
    }

    protected List<LayoutPart> m_children = new ArrayList<LayoutPart>();

    /** The tag this group was read with (LayoutTable has two), null for a new group. */
    protected String m_tag = null;

    /** The record being rendered while the children repeat. */
    protected int m_repeatPosition = 0;

    public AreaGroup(LayoutPart parent) {
        super(parent, VALIDPROPS);
    }

    /** The tag written for this class. */
    protected String getTagName() {
        return TAG;
    }

    public Map<String,Object> getValidProps() {
        return VALIDPROPS;
    }

    protected boolean mayAddChild() {
        return true;
    }

    /** The properties shown in the properties form, in order. */
    protected List<String> getPropsList() {
        return PROPSLIST;
    }

    /**
     * @return the record source the children repeat over, or null when the part type is not a
     * repeating type of the layout type
     */
    public SourcePointer getRepeatType() {
        String layoutType = getRoot().getLayoutType();
        String type = getType();
        // Checked first, so isRepeatingType only sees layout types that have repeating types.
        if (layoutType == null || !REPEATING_TYPES.containsKey(layoutType)
            || !isRepeatingType(layoutType, type)) return null;
        // A new pointer is made on each call, named by the part type itself.
        return new SourcePointer(type);
    }

    /** @return the index of the record being rendered while the children repeat */
    public int getRepeatPosition() {
        return m_repeatPosition;
    }

    /** @return the part type, "normal" by default */
    public String getType() {
        return getProperty(PARTTYPE, TYPENORMAL);
    }

    /**
     * Checks the properties and the uniqueness of the ID (a duplicate is renamed to the next free
     * "id (n)" before the exception), then the children.
     */
    public void check() throws IMException {
        XmlParts.checkPropertiesAndID(this);
        for (LayoutPart child : m_children) child.check();
    }

    public void checkErrorMessages() throws IMException {
        // The group's own error is reported before any child's, and the first error stops the
        // check.
        if (m_serror != null) throw new IMException(m_serror + " in " + getID());
        for (LayoutPart child : m_children) child.checkErrorMessages();
    }

    public void checkMandatory(Validator validator) {
        for (LayoutPart child : m_children) child.checkMandatory(validator);
    }

    public LayoutPart clone(LayoutPart parent)
        throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        AreaGroup copy = (AreaGroup)XmlParts.newInstance(this, parent);
        copyInto(copy);
        return copy;
    }

    /** Copies properties, tag and (cloned) children into copy. */
    protected void copyInto(AreaGroup copy)
        throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // The copy gets its own Properties table, so editing its properties leaves the original
        // alone. m_repeatPosition is not copied and starts at 0.
        copy.m_properties = (Properties)m_properties.clone();
        copy.m_serror = m_serror;
        copy.m_tag = m_tag;
        // Children are cloned with the copy as their parent, all the way down the tree.
        for (LayoutPart child : m_children) copy.m_children.add(child.clone(copy));
    }

    public void init() throws IMException {
        for (LayoutPart child : m_children) child.init();
    }

    public List<LayoutPart> getChildren() {
        return m_children;
    }

    /**
     * Adds a new part of the type the request's cPartType names (a tag of a layout file, default
     * "element") with a unique ID made from that type: first when location is empty or "false",
     * else after the child with the ID location.
     */
    public void addChild(String location, String layoutType, IMRequest req) throws IMException {
        // Without a request, an area group is added.
        String partType = req == null ? TAG : req.getVal("cPartType", Element.TAG);
        LayoutPart part = getPart(partType, this);
        if (part == null) throw new IMException("No part type given.");
        int pos = 0;
        if (location != null && location.length() > 0 && !"false".equals(location)) {
            // indexOfChild gives -1 for an unknown ID, so pos 0 here means not found. For example,
            // with children a, b and location a, the part goes in at 1, giving a, new, b.
            pos = indexOfChild(location) + 1;
            if (pos == 0) throw new IMException(getID() + " has no part " + location + ".");
        }
        // The ID is set before init, and before the part joins the children.
        part.setPrefID(partType);
        part.init();
        m_children.add(pos, part);
    }

    public void removeChild(String id) throws IMException {
        int pos = indexOfChild(id);
        if (pos < 0) throw new IMException(getID() + " has no part " + id + ".");
        m_children.remove(pos);
    }

    public void fwdChild(String id) throws IMException {
        int pos = indexOfChild(id);
        if (pos < 0) throw new IMException(getID() + " has no part " + id + ".");
        if (pos == m_children.size() - 1) throw new IMException(id + " is the last part of " + getID() + ".");
        // Swaps with the next child: a, b, c moving a gives b, a, c.
        m_children.add(pos + 1, m_children.remove(pos));
    }

    public void bckChild(String id) throws IMException {
        int pos = indexOfChild(id);
        if (pos < 0) throw new IMException(getID() + " has no part " + id + ".");
        if (pos == 0) throw new IMException(id + " is the first part of " + getID() + ".");
        // Swaps with the previous child: a, b, c moving c gives a, c, b.
        m_children.add(pos - 1, m_children.remove(pos));
    }

    private int indexOfChild(String id) {
        // When IDs repeat, the first child with the ID wins.
        for (int a = 0; a < m_children.size(); a++)
            if (id.equals(m_children.get(a).getID())) return a;
        return -1;
    }

    public String generateXML(String indentStr) {
        // The tag that was read is written back, so a group parsed under another tag keeps it.
        String tag = m_tag != null ? m_tag : getTagName();
        // A group without children is written self-closing, which parseXML reads back as a group
        // with no children.
        if (m_children.isEmpty()) return indentStr + "<" + tag + props2attribs(m_properties) + "/>\n";
        StringBuffer buf = new StringBuffer(indentStr + "<" + tag + props2attribs(m_properties) + ">\n");
        for (LayoutPart child : m_children) buf.append(child.generateXML(indentXML(indentStr)));
        buf.append(indentStr + "</" + tag + ">\n");
        return buf.toString();
    }

    /**
     * In XML editing the group is framed with its editor label; otherwise its children are
     * rendered, once per record of the repeat source if it has one, into one table.
     */
    public String getHtml(String indent, OperatingMode mode, LayoutDataSource data, String url) {
        if (!isVisible(mode, data)) return "";
        if (XMLEDITING.equals(mode)) {
            String inner = indent(indent(indent));
            // In XML editing the children show once, never repeated, inside the editor frame.
            return XmlParts.editingFrame(indent, getEditingBorderColor(), getEditingLabelColor(),
                                         getEditorPart(inner, data.getSession(), url),
                                         getTableHtml(inner, mode, Collections.singletonList(getChildCells(inner, mode, data, url))));
        }
        List<List<String>> blocks = new ArrayList<List<String>>();
        SourcePointer repeat = getRepeatType();
        if (repeat == null) {
            blocks.add(getChildCells(indent, mode, data, url));
        } else {
            int count = data.getRepeatCount(repeat);
            // The pointer is restored after the loop. With no records it was never moved, so it is
            // left as is.
            int oldPointer = data.getRepeatPointer(repeat);
            for (int a = 0; a < count; a++) {
                data.setRepeatPointer(repeat, a);
                m_repeatPosition = a;
                blocks.add(getChildCells(indent, mode, data, url));
            }
            if (count > 0) data.setRepeatPointer(repeat, oldPointer);
            // Outside rendering, the position reads 0.
            m_repeatPosition = 0;
        }
        int cells = 0;
        for (List<String> block : blocks) cells += block.size();
        // No table at all when no child rendered anything, repeated or not.
        if (cells == 0) return "";
        return getTableHtml(indent, mode, blocks);
    }

    protected String getEditingBorderColor() {
        return getXMLBorderColor();
    }

    protected String getEditingLabelColor() {
        return getXMLLightBorderColor();
    }

    /** The HTML of the children; children rendering nothing are left out. */
    protected List<String> getChildCells(String indent, OperatingMode mode, LayoutDataSource data, String url) {
        List<String> cells = new ArrayList<String>();
        for (LayoutPart child : m_children) {
            // Four levels deeper: table, row, cell, then the content.
            String html = child.getHtml(indent(indent(indent(indent))), mode, data, url);
            if (html.length() > 0) cells.add(html);
        }
        return cells;
    }

    /**
     * The cells in a table, one block of cells for each repetition: one row each cell, or with
     * horizontal placement one row each block.
     */
    protected String getTableHtml(String indent, OperatingMode mode, List<List<String>> blocks) {
        // Blocks [x, y] and [z] give three rows when vertical, and two rows (x y, then z) when
        // horizontal.
        boolean horizontal = HORIZONTAL.equals(getProperty(PLACEMENT));
        String rowIndent = indent(indent);
        String cellIndent = indent(rowIndent);
        StringBuffer buf = new StringBuffer(indent + "<table" + getTableAttributes(mode) + ">\n");
        for (List<String> block : blocks) {
            if (horizontal) buf.append(rowIndent + "<tr>\n");
            for (String html : block) {
                if (!horizontal) buf.append(rowIndent + "<tr>\n");
                buf.append(cellIndent + "<td" + getCellAttributes() + ">\n" + html + cellIndent + "</td>\n");
                if (!horizontal) buf.append(rowIndent + "</tr>\n");
            }
            if (horizontal) buf.append(rowIndent + "</tr>\n");
        }
        buf.append(indent + "</table>\n");
        return buf.toString();
    }

    protected String getTableAttributes(OperatingMode mode) {
        StringBuffer buf = new StringBuffer();
        buf.append(" border=" + getProperty(BORDER, "0"));
        buf.append(" cellspacing=" + getProperty(SPACING, "0"));
        // Padding defaults to 2, while border and spacing default to 0.
        buf.append(" cellpadding=" + getProperty(PADDING, "2"));
        if (shouldStretch(mode) || XMLEDITING.equals(mode)) buf.append(" width=\"100%\"");
        // No background in XML editing, so the editing frame colors stay visible.
        if (getProperty(BGCOLOR) != null && !XMLEDITING.equals(mode))
            buf.append(" bgcolor=\"" + Helper.htmlEncode(getProperty(BGCOLOR)) + "\"");
        if (getProperty(STYLECLASS) != null)
            buf.append(" class=\"" + Helper.htmlEncode(getProperty(STYLECLASS)) + "\"");
        return buf.toString();
    }

    protected String getCellAttributes() {
        return " align=" + getProperty(HARRANGEMENT, LEFT) + " valign=" + getProperty(VARRANGEMENT, TOP);
    }

    public String getPropertiesForm(String indentStr, IMSession session) {
        return getPropertiesForm(indentStr, session, getValidProps(), getPropsList(), null);
    }

    /**
     * Reads &lt;tag attributes&gt;, the child parts line by line up to &lt;/tag&gt;, or
     * &lt;tag attributes/&gt; for a group without children.
     */
    public void parseXML(String firstLine, BufferedReader xmlDoc) throws IMException {
        String tag = XmlParts.tagName(firstLine);
        String rest = XmlParts.readOpeningTag(this, firstLine, xmlDoc, m_properties);
        // m_tag is kept so that generateXML writes the same tag back.
        m_tag = tag;
        // null means a self-closing tag: no children and nothing more to read.
        if (rest == null) return;
        String end = "</" + tag + ">";
        // Text after the opening tag on the same line is taken as the first child line.
        String line = rest.length() > 0 ? rest : XmlParts.readLine(xmlDoc);
        while (line != null) {
            // The end tag must be the whole line; any other closing tag is an error.
            if (line.equals(end)) return;
            if (line.startsWith("</"))
                throw new IMException(Helper.htmlEncode("Expected " + end + " but found: \"" + line + "\""));
            if (line.startsWith("<!--")) {
                XmlParts.skipComment(line, xmlDoc);
            } else {
                // an opening tag spread over several lines (attributes below the tag name) is
                // joined into one line first
                while (line.indexOf('>') < 0) {
                    String next = XmlParts.readLine(xmlDoc);
                    if (next == null) throw new IMException(Helper.htmlEncode("The layout ends inside \"" + line + "\"."));
                    line = line + " " + next;
                }
                // The part class is chosen from the joined opening line, which the part then
                // parses itself.
                LayoutPart part = getPart(line, this);
                part.parseXML(line, xmlDoc);
                m_children.add(part);
            }
            line = XmlParts.readLine(xmlDoc);
        }
        // Reached when the input ends before the group's end tag.
        throw new IMException(Helper.htmlEncode("The layout ends before " + end + "."));
    }

    /**
     * XML editing shows every group; editonly groups show only in editing, viewonly groups never
     * in editing, printfriendly groups only in the print-friendly modes.
     */
    protected boolean isVisible(OperatingMode mode, LayoutDataSource data) {
        return isVisibleForType(getType(), mode);
    }

    /** The visibility rule of the display part types, shared with Element. */
    static boolean isVisibleForType(String type, OperatingMode mode) {
        // Part types other than the three special ones, repeating types included, are always
        // visible.
        if (XMLEDITING.equals(mode)) return true;
        if (TYPEEDITONLY.equals(type)) return EDITING.equals(mode);
        if (TYPEVIEWONLY.equals(type)) return !EDITING.equals(mode);
        if (TYPEPRINTFRIENDLY.equals(type)) return PRINTFRIENDLY.equals(mode) || FAXFRIENDLY.equals(mode);
        return true;
    }
}
