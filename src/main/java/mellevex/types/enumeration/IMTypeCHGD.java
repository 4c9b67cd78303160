package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * IMTypeCHGD: Display changed status as stored in the study table
 * in field CHANGED.
 * Whether a change is indicated depends on the configured
 * presentation mode.
 * <br/><br/>
 *
 */
public class IMTypeCHGD extends IMTypeEnum {
    public static final int UNCHANGED = 0;
    public static final int CHANGED = 1;
    public static final int EXTENDED = 2;
    /**
     * Indexed by UNCHANGED, CHANGED and EXTENDED; the texts are compared against the CHANGED
     * column, so their order and spelling must match the stored values.
     */
    public static final String[] CHANGEDSTATES={"None", "Changed", "New"};
    public static final String NONE   = "GENERIC_NONE"; 
    public static final String NEWONLY  = "IMTYPECHGD_NEW_ONLY";
    public static final String ANYCHANGE = "IMTYPECHGD_ANY_CHANGE";
   
    // permit presentation objects:
    // - GENERIC_NONE:          no check at all
    // - IMTYPECHGD_NEW_ONLY:   position to new reports only
    // - IMTYPECHGD_ANY_CHANGE: position to report if there are any changes
    public static final String CHANGEDPRESENTATIONS[]={NONE,NEWONLY,ANYCHANGE};

    public String[] enumValues() {
        return CHANGEDSTATES;
    }

    public boolean isStrictEnum() { return true; }

    /** get the configuration setting within this class so that all configuration
     * related code can be found here */
    public static String getChangedPresentation() {
        // Falls back to GENERIC_NONE when the setting is absent, which disables the indication.
        return IMEnv.getConfigProperty( IMEnv.GUI_CONF,"changedIndicationMode",
                                 NONE);
    }
    public static void setChangedPresentation(final String whatPresentation) {
        IMProperties.setValueInFile(IMEnv.GUI_CONF, "changedIndicationMode", whatPresentation);        
    }
    
    /**
     * Figure if the study requires a changed sign. This happens when
     * the study's main status is not 'Unviewed' and its CHANGED value
     * matches the configured presentation mode.
     */
    public static boolean isIndicatedAsChanged(String styiuid) {
        final String presentationMode = getChangedPresentation();
        String cs="";
        String ms=""; // display text of the main status
        final String query ="select CHANGED, MAINST from "+IMEnvBase.getEnv("STUDYTBL")+
            " where STYIUID=?" ;
        try (PreparedStatement ps= IMEnv.getDB().prepareStatement(query)) {
             ps.setString(1, styiuid);
             ResultSet rs= ps.executeQuery();
             // Only the first matching row is read; STYIUID is expected to identify one study.
             if (rs.next()) {
               cs=rs.getString("CHANGED");
               ms=Helper.htmlEncode( 
                               IMType.getTypeFor("STAT").
                               displayFieldText(rs.getString("MAINST"),"STAT", null, null));
             } else {
                 ms="Unviewed";
                 Helper.DEBUG("IMTypeCHGD.isIndicatedAsChanged", "ERROR: study "+styiuid+
                              " not found in database!");
             }
        } catch (SQLException e) { ms="Unviewed"; Helper.DEBUG("IMTypeCHGD.isIndicatedAsChanged", Helper.throwable2String(e)); }
        // A study with no row, or a failed query, keeps ms as "Unviewed", so a missing study is
        // never indicated as changed.
        final boolean issignalled = (!"Unviewed".equals(ms));

        boolean retval=false;
        // -- Important Note in this method only the presentation Mode is 
        // checked. If it is necessary to disable this feature completely
        // the changedindicationMode has to be set to GENERIC_NONE.
        if (ANYCHANGE.equals(presentationMode)) {
            // Any CHANGED value other than "None" counts here, including null or an unknown text,
            // as long as the main status is not "Unviewed".
            retval=    (issignalled)
                    &  (!CHANGEDSTATES[UNCHANGED].equals(cs))
                    & true;
        } else if (NEWONLY.equals(presentationMode)) {
            // Only the exact text "New" matches, so "Changed" studies are not indicated in this
            // mode.
            retval =   (issignalled)
                    &  CHANGEDSTATES[EXTENDED].equals(cs)
                    & true;
        }
        // Any mode other than the two checked, including GENERIC_NONE or an unknown setting,
        // yields false.
        return retval;
    }
}
