package mellevex.layout.macro.input;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Input macro offering a field's values in a select box (type=input subtype=select), the slave
 * GenericDBInputMacro creates for a field with enforceValueList. Its range "FILE:&lt;name&gt;"
 * names the value list $CONF/valuelists/&lt;name&gt; (one value a line, '#' comments); "FILE:"
 * alone names the list of the field's id.
 */
public class SelectInputMacro extends GenericDBInputMacro {

    public static final String RANGE = "range";

    public static final String FILEPREFIX = "FILE:";

    public SelectInputMacro(LayoutPart part) {
        super(part);
    }

    /** The values of the range, empty when its file cannot be read. */
    public List<String> getValues() {
        List<String> values = new ArrayList<String>();
        // Without a range, the list named after the field's id is read.
        String range = getProperty(RANGE, FILEPREFIX);
        // A range not starting with FILE: yields no values; the select then offers only the
        // current value.
        if (!range.startsWith(FILEPREFIX)) return values;
        String name = range.substring(FILEPREFIX.length()).trim();
        if (name.length() == 0) name = m_field.m_sfieldID;
        // Keeps the file inside $CONF/valuelists: a name holding '/' or starting with '.' yields
        // no values.
        if (name.indexOf('/') >= 0 || name.startsWith(".")) return values;
        String text = Helper.readTextFileUTF8(IMEnvBase.getEnv("CONF") + "/valuelists/" + name);
        if (text == null) return values;
        // Splits on both LF and CRLF line ends.
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) values.add(line);
        }
        return values;
    }

    /**
     * A select of the range's values (a current value outside them is kept as the first option),
     * or the value's text when the field is read-only.
     */
    public String getHtml(String id, OperatingMode operatingMode, LayoutDataSource source, String parentID) {
        String value = getValue(source);
        if (isReadOnly(operatingMode, source)) return m_colType.displayText(value);
        if (value == null) value = "";
        // The same "qe_"-prefixed name is used for the select's name and id.
        String name = "qe_" + source.getFormInputName(m_field);
        List<String> values = getValues();
        // getValues returns a new list, so inserting here changes nothing shared. An absent
        // current value, even "", becomes the first option, so saving keeps it.
        if (!values.contains(value)) values.add(0, value);
        StringBuffer buf = new StringBuffer("<select name=\"" + Helper.htmlEncode(name) + "\" id=\""
                                            + Helper.htmlEncode(name) + "\"");
        if (m_bshouldRefresh) buf.append(" onChange=\"isRefreshing=true; javascript:refresh(self.document.saveForm, this);\"");
        buf.append(">");
        for (String option : values) {
            buf.append("<option value=\"" + Helper.htmlEncode(option) + "\"" + (option.equals(value) ? " selected" : "")
                       + ">" + Helper.htmlEncode(m_colType.displayText(option)) + "</option>");
        }
        buf.append("</select>");
        return buf.toString();
    }
}
