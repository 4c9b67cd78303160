package mellevex.types.enumeration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * IMTypesi: A Type implementation for the study's main status.
 * Support values are provided as method enumValues().
 * <br/><br/>
 *
 */
public class IMTypesi extends IMTypeEnum {
    
    /**
     * Maps status IDs to main status codes; must stay the exact inverse of
     * MAIN_STATUS_2_STATUS_ID.
     */
    private static Properties STATUS_ID_2_MAIN_STATUS = new Properties();
    static {
        STATUS_ID_2_MAIN_STATUS.setProperty("CREATED", "50");
        STATUS_ID_2_MAIN_STATUS.setProperty("RECORDED", "60");
        STATUS_ID_2_MAIN_STATUS.setProperty("TRANSCRIBED", "80");
        STATUS_ID_2_MAIN_STATUS.setProperty("APPROVED", "100");
    }
    
    public static final Map<String, String> MAIN_STATUS_2_STATUS_ID;
    static {
        Map<String, String> pMap = new HashMap<String, String>();
        
        pMap.put("50", "CREATED");
        pMap.put("60", "RECORDED");
        pMap.put("80", "TRANSCRIBED");
        pMap.put("100", "APPROVED");
        
        // Wrapped unmodifiable because the map is public; callers can read but not alter the
        // mapping.
        MAIN_STATUS_2_STATUS_ID = Collections.unmodifiableMap( pMap );
    }
    
    
    /**
     * The value order is the order in which the main status values are offered.
     */
    private static String[] VALUE_ORDER = {
        "50", "60", "80", "100"
    };
    
    /**
     * Status type used to render the display texts of the main status values.
     */
    private static IMTypest TYPE_ST = (IMTypest)getTypeFor("st");
    
    public String displayText(final String v_initValue) {
        String initValue = v_initValue;
        // Null or empty input is shown as CREATED, i.e. code "50".
        if (null == initValue || initValue.length() == 0) {
            initValue = "CREATED";
        }
        // Unknown IDs pass through unchanged, so a value that is already a main status code such
        // as "80" is rendered directly.
        final String currentState = STATUS_ID_2_MAIN_STATUS.getProperty(initValue, initValue);
        return TYPE_ST.display(currentState);
    }

    public String input(final String fieldname,  // i.e., MAINST
                        final String value,      // i.e., CREATED
                        final boolean lastValueContinuous,
                        final boolean commentAll, // if false, values before the current one are shown disabled
                        final boolean inline)
    {
        boolean doNotCheck=false;

        final String initialGUIValue = "<INPUT TYPE=RADIO NAME=\""+
                fieldname+"\" VALUE=\"";

        final StringBuffer values = new StringBuffer("<TABLE border=0>");
        // Accepts either a status ID or a main status code; with null this would fail at equals
        // below, so callers must pass a value.
        final String currentState = STATUS_ID_2_MAIN_STATUS.getProperty(value, value);
        for (int ii=0;ii<VALUE_ORDER.length;ii++) {
            if (!inline) values.append("<TR>");
            values.append("<TD>\n");
            final String displayvalue=TYPE_ST.display(VALUE_ORDER[ii]);
            // Clears doNotCheck for the last entry only; the flag is not read after that entry in
            // this loop.
            if (lastValueContinuous && ii==VALUE_ORDER.length-1) doNotCheck=false;
            // Entries before the current state are shown as disabled text without a radio button
            // unless commentAll is set; the current and later entries stay selectable.
            if (currentState.equals(VALUE_ORDER[ii])) {
                doNotCheck=true;
                // The hidden _orig field keeps the starting code so the page script can compare it
                // with the chosen one.
                values.append("<INPUT TYPE=HIDDEN NAME="+fieldname+"_orig id="+fieldname+"_orig value=\""+VALUE_ORDER[ii]+"\">\n");
                values.append(initialGUIValue+VALUE_ORDER[ii]+"\" id=\""+fieldname+"_"+VALUE_ORDER[ii]+
                              "\" CHECKED></TD>\n<TD> "+displayvalue);
            } else if (!doNotCheck && !commentAll) {
                values.append("&nbsp;</TD><TD><span class=FontDisabled>"+displayvalue+"</span>");
            } else {
                values.append(initialGUIValue+VALUE_ORDER[ii]+"\" id=\""+fieldname+"_"+VALUE_ORDER[ii]+
                                 "\"> </TD>\n<TD> "+displayvalue);
            }
            if (inline) values.append("&nbsp;&nbsp;");
            values.append("</TD>");
            if (!inline) values.append("</TR>");
            values.append("\n");
        }
        values.append("</TABLE>"+
                      "<script language=javascript>registerInput(\""+fieldname+"\",\"statid\"); \n"+
                      "registerHidden('"+fieldname+"_orig');\n"+
                      "</script>\n" );
        return values.toString();
    }

    /** static method to allow to work from status ID to main status, without
      * constructing an instance of this class */    
    public static String getPBStatus(final String statusId) {
      if (statusId == null) {
        return "0" ;
      }
      // Unknown IDs map to "0", which is not in VALUE_ORDER, e.g. "DRAFT" gives "0".
      return STATUS_ID_2_MAIN_STATUS.getProperty(statusId,"0");
    }
    
    /**
     * Return the table status for the given state.
     * 
     * @param mainStatusCode the main status code to process.
     * @return the appropriate table status, or CREATED if invalid.
     */
    public String getStatusFromPBStatus(final String mainStatusCode) {
        // Null or unknown codes, including "0" from getPBStatus, fall back to CREATED.
        if (mainStatusCode == null || !MAIN_STATUS_2_STATUS_ID.containsKey(mainStatusCode)) {
            return "CREATED";
        } else {
            return MAIN_STATUS_2_STATUS_ID.get(mainStatusCode);
        }
    }
    
    
    /**
     * Returns the internal array itself, so callers must not modify it.
     */
    public String[] enumValues() { return VALUE_ORDER; }
}
