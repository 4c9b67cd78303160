package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the layout parts that have no children (e.g. RadarElement): one closed tag
 * &lt;tag attributes/&gt;, shown through getNonXmlEditingHtml outside XML editing and as its editor
 * label in it.
 */
public abstract class ChildlessLayoutPart extends LayoutPart {

    public ChildlessLayoutPart(LayoutPart parent, Map<String,Object> validProps) {
        super(parent, validProps);
    }

    /**
     * The HTML of this part outside XML editing.
     * @param errorMessage the warning of an invalid property, empty if there is none
     */
    public abstract String getNonXmlEditingHtml(String id, OperatingMode mode, LayoutDataSource data,
                                                String errorMessage);

    public String generateXML(String indentStr, String tag) {
        return indentStr + "<" + tag + props2attribs(m_properties) + "/>\n";
    }

    /**
     * Reads &lt;tag attributes/&gt;; the attributes may span several lines, and &lt;tag ...&gt;
     * followed by &lt;/tag&gt; is read the same way.
     */
    public void parseXML(String firstLine, BufferedReader xmlDoc, String tag) throws IMException {
        // The first line must open the expected tag. The line is HTML-encoded in the message
        // because the message is shown on a page.
        if (!tag.equals(XmlParts.tagName(firstLine)))
            throw new IMException(Helper.htmlEncode("Expected <" + tag + "> but found: \"" + firstLine + "\""));
        String rest = XmlParts.readOpeningTag(this, firstLine, xmlDoc, m_properties);
        // A null rest means the opening tag closed itself with "/>", so nothing more belongs to
        // this part.
        if (rest == null) return;
        // An empty rest means the opening tag ended its line, so the closing tag is looked for on
        // the next line.
        if (rest.length() == 0) rest = XmlParts.readLine(xmlDoc);
        // Anything but the closing tag is rejected, including content and the end of the layout (a
        // null line).
        if (!("</" + tag + ">").equals(rest))
            throw new IMException(Helper.htmlEncode("<" + tag + "> has no content; expected </" + tag + "> but found: \"" + rest + "\""));
    }

    public void checkErrorMessages() throws IMException {
        if (m_serror != null) throw new IMException(m_serror + " in " + getID());
    }

    public void checkMandatory(Validator validator) {
        // holds no fields
    }

    public LayoutPart clone(LayoutPart parent)
        throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        LayoutPart copy = XmlParts.newInstance(this, parent);
        // The copy gets its own Properties table, so setting a property on the copy leaves this
        // part unchanged.
        copy.m_properties = (Properties)m_properties.clone();
        copy.m_serror = m_serror;
        return copy;
    }

    public void init() throws IMException {
        // nothing to reconcile
    }

    public List<LayoutPart> getChildren() {
        return EMPTYCHILDLIST;
    }

    public void addChild(String location, String layoutType, IMRequest req) throws IMException {
        // A childless part rejects every child operation with an IMException that names the part.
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

    public String getHtml(String indent, OperatingMode mode, LayoutDataSource data, String url) {
        if (!isVisible(mode, data)) return "";
        if (XMLEDITING.equals(mode)) {
            // The label sits three indent levels inside the frame.
            String inner = indent(indent(indent));
            return XmlParts.editingFrame(indent, getXMLBorderColor(), getXMLLightBorderColor(),
                                         getEditorPart(inner, data.getSession(), url),
                                         inner + Helper.htmlEncode(getClass().getSimpleName()) + "\n");
        }
        // getErrorPart supplies the errorMessage argument, which is empty when no property is
        // invalid.
        return getNonXmlEditingHtml(getID(), mode, data, getErrorPart());
    }
}
