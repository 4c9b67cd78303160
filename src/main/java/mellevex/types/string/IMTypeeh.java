/*
 * Renders a string field as HTML, and turns values longer than 32 characters into a link that
 * reveals the whole value. displayField picks a row ID from the kind of result it gets.
 * Collected-log results show the full value in a script alert. Log results are unwrapped to their
 * child result, which supplies the row ID and layout type. Other results use their "SYUI" value as
 * the row ID, or fall back to the superclass rendering. inputField renders the editor as an HTML
 * text area.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.imtables.CollectedLogsResult;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.DBLogsResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

public class IMTypeeh extends IMTypeString {

    @Override
     public String displayField(String Value, String Expression, Result rsOBJ, Properties props, IMSession session )
    {
        String rowID = "";
        Result original_rsObj = rsOBJ;
        String cLayoutType = "";
        if( rsOBJ instanceof CollectedLogsResult ) {
            String lFieldOnDB = displayFieldText( Value, null, rsOBJ, props );
            // Example: a 40-character value shows its first 32 characters as the link text.
            final int CHAR_TO_SHOW = 32;
            if( lFieldOnDB != null && lFieldOnDB.length() > CHAR_TO_SHOW ) {
                String lShortField = lFieldOnDB.substring( 0, CHAR_TO_SHOW );
                // the alert shows the whole value, the link text only its beginning; backslashes are
                // escaped before quotes so the value stays one single-quoted script string
                return( "<A href=\"javascript:void alert('" +
                        Helper.htmlEncode( Helper.replace( Helper.replace( lFieldOnDB, "\\", "\\\\" ), "'", "\\'" ) ) +
                        "');" + "\">" + Helper.htmlEncode( lShortField ) + "</A>" );
            } else {
                return Helper.htmlEncode( lFieldOnDB );
            }
        }
        if( rsOBJ instanceof DBLogsResult || rsOBJ instanceof DBLDSWrapperSqlResult ) {
            if( rsOBJ instanceof DBLogsResult ) {
                // The child replaces rsOBJ, so the checks and value text below read from it; if
                // the child is not a wrapper, rowID and cLayoutType stay empty.
                rsOBJ = ( (DBLogsResult)rsOBJ ).getActualChildResult();
            }
            if( rsOBJ instanceof DBLDSWrapperSqlResult ) {
                rowID = ( (DBLDSWrapperSqlResult)rsOBJ ).getRowID();
                cLayoutType = ( (DBLDSWrapperSqlResult)rsOBJ ).getLayoutType();
                // Carries its own query parameter, so it can be appended to the popup URL as is.
                cLayoutType = "&cLayoutType="+urlEncode(cLayoutType);
            }
        } else {
            String lStudyUID = null;
            FieldManager fMngr = null;
            if( rsOBJ != null ) {
                lStudyUID = rsOBJ.getValue( "SYUI" );
                fMngr = rsOBJ.getFieldManager();
            }
            // Without a study UID or an IMFieldManager there is no row to link to; an empty
            // rendering becomes "-".
            if( lStudyUID == null || fMngr == null || !( fMngr instanceof IMFieldManager ) ) {
                Value = super.displayField( Value, Expression, original_rsObj, props, session );
                if( "".equals( Value ) )
                    Value = "-";
                return Value;
            }
            rowID = lStudyUID;
        }

        String lFieldOnDB = displayFieldText( Value, null, rsOBJ, props );
        if(lFieldOnDB != null && lFieldOnDB.length()>32){
            // Example: a 50-character value becomes its first 32 characters plus "[...]", which is
            // 37 characters before HTML encoding.
            lFieldOnDB = Helper.htmlEncode(lFieldOnDB.substring(0,32) + "[...]");
            if("".equals(lFieldOnDB))
                lFieldOnDB = "-";
            // Spaces become underscores, and the label is escaped like the alert text, so it stays
            // one single-quoted script argument.
            String labelName = Helper.replace(IMBaseFieldManager.staticGetUiName(Expression)," ","_");
            String labelScript = Helper.htmlEncode(Helper.replace(Helper.replace(labelName, "\\", "\\\\"), "'", "\\'"));
            return  "<A href=\"javascript:void IMpopup('/cases/displayLongValue.jsp?cRowID="+urlEncode(rowID)+"&cField="+urlEncode(Expression)+cLayoutType+"', '"+labelScript+"');" + "\">" + lFieldOnDB + "</A>";
        }
        else
            return Helper.htmlEncode(lFieldOnDB);
    }

    private static String urlEncode(String value) {
        try {
            // String.valueOf turns a null into the text "null"; every Java platform supports
            // UTF-8.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String inputField(String fieldName, String value, Properties qeProperties, IMBaseFieldManager fManager, boolean printForFields, IMSession session ) throws IOException {
        String lInputString = "";
        if(!printForFields)
            lInputString = inputOldValue(fieldName, value, qeProperties.containsKey("EmptyInit"));
        // Defaults to 5 rows and 20 columns; both values are inserted into the tag unquoted.
        String rows = qeProperties.getProperty("rows","5");
        String cols = qeProperties.getProperty("cols","20");

        lInputString += "<TEXTAREA NAME=\"qe_"+ fieldName +"\" id=\"qe_"+fieldName+"\" WRAP=\"SOFT\" rows="+rows+" cols="+cols+">"+ Helper.htmlEncode(value) +"</TEXTAREA>";
        return (lInputString);
    }
}
