/*
 * Sets up one media compilation: it creates a session directory, writes a readable info.txt about
 * the chosen studies and a sessionparams property file, then launches createcd0.sh with options
 * built from the same settings. The constructor only stores the selections and derives a session
 * id. start() does all the disk, database and process work in a fixed order: directory, info file,
 * properties, object count query, then the script. The sessionparams keys written here (Studies,
 * Extension, User, Date, Time, AddViewer, StudyCount, ObjectCount) are the ones the parent class
 * reads back for listing and progress.
 */
package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.CDBurnToolbox;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class DicomMediaCreator extends DicomMediaSession {

    String[] m_studies;
    boolean m_addViewer;
    boolean m_excludeReports;
    String m_mediaType;
    String m_compression;
    String m_user;
    /**
     * Null unless setProfileUser is called before start(). When set, it is stored as the
     * ProfileUser property and also passed to the script with -U.
     */
    String m_profileUser;

    public DicomMediaCreator(String user,
                             String[] studies,
                             String mediaType,
                             String compression,
                             boolean addViewer,
                             boolean excludeReports) {
        // The id is the current time in milliseconds, a dot, and a counter value. For example,
        // millis 1000 and counter 7 give id "1000.7" and a directory named mediasession_1000.7
        // under TMP.
        super(System.currentTimeMillis()+"."+Helper.getCounter());

        m_user = user;
        m_studies = studies;
        m_addViewer = addViewer;
        m_excludeReports = excludeReports;
        m_mediaType = mediaType;
        m_compression = compression;
        m_profileUser = null;
    }

    public void setProfileUser(String profileUser) {
        m_profileUser = profileUser;
    }

    /**
     * Chooses the archive type the script is expected to produce: CF, MMC, SD and USB give "zip",
     * and any other value, null included, gives "iso". The result is stored as the Extension
     * property, which getFileName in the parent turns into a name such as cd1000.7.zip.
     */
    public String getExtension() {
        String ext = "iso";

        if ("CF".equals(m_mediaType) ||
            "MMC".equals(m_mediaType) ||
            "SD".equals(m_mediaType) ||
            "USB".equals(m_mediaType)) {
            ext="zip";
        }
        return ext;
    }

    /**
     * Writes one block per study that has a row in the study table. Unknown UIDs are skipped
     * without output. A null column value is written as an empty text.
     */
    void createTextInfoFile() throws SQLException, IOException {
        File infofile = new File(m_sessionDir, "info.txt");
        BufferedWriter writer = new BufferedWriter(new FileWriter(infofile));

        writer.write("DICOM CD content");
        writer.newLine();
        writer.newLine();

        String query =
            "SELECT PNAME,MODALITY,PID,STYDATE,STYTIME,ACCNO FROM " +
            IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?";

        // One statement is prepared and rebound for each UID, so the loop runs one query per
        // study, in array order.
        PreparedStatement st = IMEnv.getDB().prepareStatement(query);

        for (int i = 0; i < m_studies.length; i++) {
            st.setString(1, m_studies[i]);

            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                String patname = rs.getString("PNAME");
                patname = IMType.getTypeFor("PN").displayText(patname);
                String patid = rs.getString("PID");
                String modality = rs.getString("MODALITY");
                String styDateTime = IMType.getTypeFor("DA_TM").displayText(
                                           rs.getString("STYDATE") + "_"
                                           + rs.getString("STYTIME"));

                String accno = rs.getString("ACCNO");

                writer.write("Patient Name    : ");
                writer.write(patname);
                writer.newLine();

                writer.write("Patient ID      : ");
                writer.write(patid == null ? "" : patid);
                writer.newLine();

                writer.write("Modality        : ");
                writer.write(modality == null ? "" : modality);
                writer.newLine();

                writer.write("Study date      : ");
                writer.write(styDateTime);
                writer.newLine();

                writer.write("Accession number: ");
                writer.write(accno == null ? "" : accno);
                writer.newLine();
                writer.newLine();
            }
            rs.close();
        }
        st.close();

        writer.close();
    }
    
    /**
     * Must run after construction and before anyone polls the session. An empty study array breaks
     * at placeholdersSB.substring(1) before the directory is created.
     */
    public void start() throws IOException, SQLException {
        // The media id is generated before any other work and is passed to the script with -i.
        String id = CDBurnToolbox.genMediaID();
        
        StringBuilder querySB = new StringBuilder(256+(m_studies.length*64));
        querySB.append("select STYIUID, count(*) as N from ")
               .append(IMEnvBase.getEnv("OBJECTTBL"))
               .append(" where STYIUID IN (");

        // Both builders gain one entry per study, each with a leading separator that substring(1)
        // drops. For three UIDs a, b and c, the placeholders become "?,?,?" and the Studies
        // property becomes "a|b|c", which is the form getStudyList splits on "|".
        StringBuilder placeholdersSB = new StringBuilder(m_studies.length*64);
        StringBuilder studiesPropSB = new StringBuilder(m_studies.length*64);
        for (String studyUID : m_studies) {
            placeholdersSB.append(",?");
            studiesPropSB.append("|").append(studyUID);
        }
        querySB.append(placeholdersSB.substring(1))
               .append(") GROUP BY STYIUID");
        
        // create directory.
        m_sessionDir.mkdir();

        createTextInfoFile();

        IMProperties propertyFile = new IMProperties();
        
        propertyFile.setProperty("Studies", studiesPropSB.substring(1));
        propertyFile.setProperty("MediaType", m_mediaType);
        propertyFile.setProperty("Compression", m_compression);
        propertyFile.setProperty("Extension", getExtension());
        propertyFile.setProperty("AddViewer", ""+m_addViewer);
        propertyFile.setProperty("ExcludeReports", ""+m_excludeReports);
        propertyFile.setProperty("User", m_user);
        
        long now = System.currentTimeMillis();
        
        propertyFile.setProperty("Date", Helper.longToDate(now));
        propertyFile.setProperty("Time", Helper.longToTime(now));
        
        if (m_profileUser != null)
            propertyFile.setProperty("ProfileUser", m_profileUser);
            
        // StudyCount is the array length, so a UID listed twice counts twice here, while the
        // grouped query below yields only one row for it.
        propertyFile.setProperty("StudyCount", ""+m_studies.length);

        PreparedStatement st = IMEnv.getDB().prepareStatement(querySB.toString());
        for (int i = 0; i < m_studies.length; i++)
            st.setString(i + 1, m_studies[i]);
        
        ResultSet rs = st.executeQuery();
        int objectCount = 0;
        // Each row is one study with its object count; a study with no objects returns no row and
        // adds nothing. For example, rows with 12 and 30 give an ObjectCount of 42.
        while (rs.next()) {
            objectCount += rs.getInt("N");
        }
        rs.close();
        st.close();

        propertyFile.setProperty("ObjectCount", ""+objectCount);

        // Written before the script starts, so progress and listing calls made while the script
        // runs can read these values.
        propertyFile.recWrite(m_sessionDir.getAbsolutePath()+"/sessionparams");

        Vector<String> command = new Vector<String>();
        
        command.add(IMEnvBase.getEnv("HOME") + "/component/cd/createcd0.sh");
        command.add(m_sessionDir.getAbsolutePath());
        
        // -p with the product prefix is added only together with -v, and only when the prefix is
        // non-empty.
        if (m_addViewer) {
            command.add("-v");
            
            String prodPrefix = DicomSrvToolbox.getProductTypePrefix();

            if (prodPrefix != null && prodPrefix.length() > 0) {
                command.add("-p");
                command.add(prodPrefix);
            }
        }
        
        if (m_excludeReports) {
            command.add("-s");
        }
        
        command.add("-t");
        command.add(m_mediaType);

        command.add("-c");
        command.add(m_compression);

        command.add("-u");
        command.add(m_user);

        if (m_profileUser != null) {
            command.add("-U");
            command.add(m_profileUser);
        }

        command.add("-i");
        command.add(id);

        command.add("-m");
        command.add("<MEDIA_KEY>");

        // The study UIDs follow all options as trailing positional arguments.
        for (int i = 0; i < m_studies.length; i++)
            command.add(m_studies[i]);

        // The script runs with only HOME and REGUSER in its environment.
        String env[] = new String[2];
        env[0] = "HOME="+IMEnvBase.getEnv("HOME");
        env[1] = "REGUSER="+m_user;
        Helper.DEBUG(Helper.toString(command));
        Helper.runCommand(command.toArray(new String[0]),  env).trim();
    }
}
