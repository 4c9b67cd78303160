package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.util.List;
import java.util.Properties;

/**
 * This macro tries to enable a user selecting a foreign or join ID using a popup.
 * The configurations properties for this macro are the same as for the ForeignIDInputMacro,
 * additionally startwithfilter, joinpath, width and height are read.
 */
public class PopupIDSelectorInputMacro extends ForeignIDInputMacro {
    /**
     * The prefix string that will be prepended to the content ID
     * for the read-only text field showing the current display value. */
    private static final String FORMFIELDDISPPREFIX = "_FFDP_";
    
    /**
     * Unless set to "false", the popup opens with its filters applied.
     */
    public static final String STARTWITHFILTER = "startwithfilter";
    
    public PopupIDSelectorInputMacro(LayoutPart layoutPart) {
        super(layoutPart);
    }

    public PopupIDSelectorInputMacro(LayoutPart layoutPart,
            Properties properties) throws IMException {
        super(layoutPart);
        // The given properties replace any set by the superclass and are checked at once.
        m_properties = properties;
        checkProperties();
    }
    /**
     * @see mellevex.layout.LayoutPart#getHtml(java.lang.String, mellevex.layout.OperatingMode, mellevex.layout.datasource.LayoutDataSource, java.lang.String)
     */
    @Override
    public String getHtml(String id, OperatingMode operatingMode,
            LayoutDataSource source, String parentID) {
        if(!(source instanceof DBLayoutDataSource)) {
            throw new RuntimeException(
                    "PopupIDSelectorInputMacro should be used with a DBLayoutDataSource.");
        }
        // the value of the foreign id
        String formValue = source.getValue(new FieldPointer(m_sIDTableName, m_sIDColid));
        if(operatingMode.equals(EDITING)
                && source.isEditable(new FieldPointer(m_sIDTableName, m_sIDColid))) {
            /*
             * We have a two parts HTML form field: One hiden part (with the html name of the foreign id)
             * holding the current value for the foreign id. A disabled part: to introduce the inputtype
             * we rebuild the disabled part as simple text field with a selection button corresponding to the
             * used "select box" macro.
             */
            String formInputName = source.getFormInputName(new FieldPointer(m_sIDTableName, m_sIDColid));
            // strip the "_FFP_" prefix to get the content ID
            String contentID = formInputName.substring("_FFP_".length());
            /*
             * the name of the hidden id field for ok saving,
             * normally like _FFP_TabName.IDColid
             */
            String formInputIDName = "qe_" + formInputName;
            /*
             * the name of the disabled id field for display purpose,
             * normally like _FFDP_TabName.IDColid
             */
            String formInputNameDisp = FORMFIELDDISPPREFIX + contentID;
            // if no value present then just empty string
            
            String dispValue = "";
            // A null value is shown as an empty string; an empty value skips the display lookup.
            if(formValue == null) {
                formValue = "";
            } else if(formValue.length() > 0) {
                // only if there is a current value we have to determine the __allTabVal
                List idvals = getDispVals(formValue, (DBLayoutDataSource)source);
                if(idvals.size() > 0) {
                    // determine the correct corresponding __allTabVal
                    String[] vals = (String[])idvals.get(0);
                    // Index 1 is the all-columns display text and index 2 the short one; the same
                    // choice is made in read-only mode.
                    dispValue = vals[m_bdisplayAll ? 1 : 2];
                }
            }
            // now build the new html for the form this means disabled field:
            StringBuffer buf = new StringBuffer();

            //the new code, with select
            buf.append("<table cellpadding=0 cellspacing=0><tr>\n");
            // Values are HTML-escaped because they are placed inside double-quoted attributes.
            buf.append("<td><input type=text id="+formInputNameDisp+" readonly=true value=\""+escapeHtml(dispValue)+"\"></td>\n");
            buf.append("<td>&nbsp;&nbsp;<input type=hidden name=\""+formInputIDName+"\" id=\""+formInputIDName+"\" value=\""+escapeHtml(formValue)+"\">\n");
            // Needs at least one display table, or get(0) throws. Tables are joined with ';', e.g.
            // "A;B".
            String tablesStr = (String)m_lDispTableNames.get(0);
            for(int i=1; i<m_lDispTableNames.size(); i++) {
                tablesStr += ";" + (String)m_lDispTableNames.get(i);
            }
            StringBuffer pop_url = new StringBuffer("void IMpopupIfNotRefresh('/scheduler/valueSelectorPopupTable.jsp?cTable="
                    + Helper.URLEncode(tablesStr)
                    + "&cIDField=" + m_sDispIDColid
                    + "&cInputID=" + Helper.URLEncode(Helper.URLEncode(contentID)));
            for(int i =0; i < m_lDispColids.size(); i++) {
                pop_url.append("&cDispField=" + (String)m_lDispColids.get(i));
            }
            if(m_bshouldRefresh) {
                pop_url.append("&cDoRefresh=true");
            }
            if(!"false".equals(this.getProperty(STARTWITHFILTER))){
                pop_url.append("&cStartWithFilters=true");
            }
            //hidden ID's
            if(m_bdisplayAll) {
                pop_url.append("&cDisplayAll=true");
            }
            
            if(this.m_lAdjustColids != null && m_lAdjustColids.size() > 0) {
                pop_url.append("&cAdjustQuery=" + Helper.URLEncode(Helper.URLEncode(this.getQueryURL(source))));
            }
            String joinPath = this.getProperty("joinpath");
            if(joinPath != null && joinPath.length() > 0) {
                pop_url.append("&cJoinPath=" + joinPath);
            }
            String cwidth = this.getProperty("width", "800");
            String cheight = this.getProperty("height", "400");
            // Width and height default to 800 x 400 and are written into the script call as given.
            pop_url.append("', 'Value_selector', " + cwidth + ", " + cheight + ")");
            buf.append(JSHelper.getJsButtonLink(source.getSession(), pop_url.toString(), "dotdotButton", 0, 0, "select value"));
            buf.append("</td>\n");
            //end new code with select box
            
           buf.append(checkForAddNew(operatingMode, source, formInputIDName));

            buf.append("</tr></table>\n");

            // now we have to register this field:
            buf.append("<script language=javascript>registerInput(\"" + formInputName + "\",\"simpleQE\");</script>\n");
            
            return buf.toString();
        } else {
            // In read-only mode a null value, or one with no display match, gives a non-breaking
            // space.
            if(formValue == null) {
                return "&nbsp;";
            } else {
                List idvals = this.getDispVals(formValue, (DBLayoutDataSource)source);
                if(idvals.isEmpty()) {
                    return "&nbsp;";
                }
                // just use the first match
                if(this.m_bdisplayAll) {
                    return escapeHtml(((String[])idvals.get(0))[1]);
                } else {
                    return escapeHtml(((String[])idvals.get(0))[2]);
                }
            }
        }
    }

    /**
     * Escapes the five HTML special characters; null is returned as null.
     */
    private static String escapeHtml(String s) {
        if(s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch(c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
