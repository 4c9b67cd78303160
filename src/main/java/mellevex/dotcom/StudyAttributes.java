package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Attributes of a study set on a target device of the device network when objects are staged
 * there: the study's row of the study table (patient, modality, date, accession number,
 * description) is posted to the device's /dotcom/setStudyAttributes.jsp, which adds the row to the
 * device's own study table when it lacks it, so the device knows the study before its objects
 * arrive, and answers "#RESULT: OK" when it knows the study.
 */

public class StudyAttributes
{
    /**
     * FAILED covers both an unreachable device and a page without the OK marker.
     */
    public enum CheckResult
    {
        OK,
        NO_STUDY,
        FAILED
    }

    /** the study table columns passed to the device */
    public static final String[] COLUMNS = { "PNAME", "PID", "MODALITY", "STYDATE", "STYTIME", "ACCNO", "STYDESC" };

    private String m_study;
    private String m_hostId;
    private IMScriptContext m_context;
    private StoreState m_storeState;

    public StudyAttributes(String study, String hostId, IMScriptContext context, StoreState storeState)
    {
        m_study = study;
        m_hostId = hostId;
        m_context = context;
        m_storeState = storeState;
    }

    /**
     * Makes sure the device knows the study: OK when it answers that it does, NO_STUDY when this
     * device has no row for the study, FAILED when the device cannot be asked or refuses. The two
     * flags are false in every call of this product and change nothing.
     */
    public CheckResult setAttributes(boolean b1, boolean b2) throws IMException
    {
        // The study goes first as cStudy, then each column as c<COLUMN>, with URL-encoded values.
        StringBuffer content = new StringBuffer(256);
        content.append("cStudy=").append(Helper.URLEncodeUTF8(m_study));
        // The table name comes from the STUDYTBL setting and is part of the SQL text; only the
        // study uid is a bind parameter.
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("select "+String.join(",", COLUMNS)+
                 " from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?"))
        {
            stmt.setString(1, m_study);
            try (ResultSet rs = stmt.executeQuery())
            {
                // With no local row the device is never contacted.
                if (!rs.next())
                    return CheckResult.NO_STUDY;
                for (String column : COLUMNS)
                {
                    String value = rs.getString(column);
                    // A null column is left out of the post instead of being sent empty.
                    if (value != null)
                        content.append("&c").append(column).append("=").append(Helper.URLEncodeUTF8(value));
                }
            }
        }
        catch (SQLException e)
        {
            // Only reading the local study throws; failures of the request return FAILED and write
            // a log line.
            throw new IMException("Reading the study "+m_study+" failed: "+e.getMessage());
        }

        String page;
        try
        {
            page = Dotcom.getHttpPage(m_hostId, "/dotcom/setStudyAttributes.jsp", content.toString(),
                new Properties(), null);
        }
        catch (SQLException | IOException e)
        {
            Helper.ERRORLOG("StudyAttributes", "Device "+m_hostId+" not reached for "+m_study+": "+e.getMessage());
            return CheckResult.FAILED;
        }
        // The marker must be followed by a newline. A null page, or a page ending in "#RESULT: OK"
        // without one, counts as refused.
        if (page == null || page.indexOf("#RESULT: OK\n") == -1)
        {
            Helper.ERRORLOG("StudyAttributes", "Device "+m_hostId+" refused the study "+m_study+": "+page);
            return CheckResult.FAILED;
        }
        return CheckResult.OK;
    }

    /**
     * The device side (setStudyAttributes.jsp): adds the study's row with the given COLUMNS values
     * to this device's study table unless it has one. True when the study is known afterwards.
     */
    public static boolean knowStudy(String study, Properties attributes)
    {
        // STYIUID comes first, so parameter 1 is the study and COLUMNS[i] is parameter i+2: PNAME
        // is 2, STYDESC is 8.
        StringBuffer columns = new StringBuffer("STYIUID");
        StringBuffer marks = new StringBuffer("?");
        for (String column : COLUMNS)
        {
            columns.append(",").append(column);
            marks.append(",?");
        }
        // "insert ignore" leaves an existing row untouched. The separate select decides the
        // result, so a row that already exists also counts as known.
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("insert ignore into "+IMEnvBase.getEnv("STUDYTBL")+
                 " ("+columns+") values ("+marks+")");
             PreparedStatement check = IMEnv.getDB().prepareStatement("select STYIUID from "+IMEnvBase.getEnv("STUDYTBL")+
                 " where STYIUID=?"))
        {
            stmt.setString(1, study);
            for (int i = 0; i < COLUMNS.length; ++i)
                stmt.setString(i+2, attributes.getProperty(COLUMNS[i]));
            stmt.executeUpdate();
            check.setString(1, study);
            try (ResultSet rs = check.executeQuery())
            {
                return rs.next();
            }
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("StudyAttributes", "Adding the study "+study+" failed: "+e.getMessage());
            return false;
        }
    }
}
