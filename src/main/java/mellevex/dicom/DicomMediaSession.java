/*
 * Tracks media compilations as directories named mediasession_<id> under TMP. Static code reads
 * burn limits from a pair of config files and scans those directories, either to decide whether a
 * new compilation may start or to rebuild session objects from the directory names. Each instance
 * derives its paths from the id and reads sessionparams lazily, once. It reports status from
 * cdimage.done and estimates progress from session.log. delete hands removal to cleanup.sh and
 * writes an operations log entry.
 */
package mellevex.dicom;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.CDBurnToolbox;
import mellevex.jsputil.FilterCdImageNames;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.Vector;

public class DicomMediaSession {

    /**
     * These are the limits checked by checkLimits, and the defaults apply until a config load
     * succeeds. MAX_SPACE is in units of 1,000,000 bytes, and -1 turns the space check off.
     */
    static int MAX_IN_PROCESS = 100;
    static int MAX_BURN = 100;
    static int MAX_SPACE = -1;
    static DualPropsConfigReader 
        BURN_CONFIG = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/cdburn.conf",
                IMEnvBase.getEnv("CASES_HOME") + "/cfg/cdburn.conf");
    
    /**
     * Reloads only when checkAndLoad returns 1; otherwise the current values stay. All three
     * limits are reset to their defaults first, so a value that is absent or fails to parse falls
     * back to its default rather than keeping the previous value. An empty or non-numeric maxspace
     * leaves the space check off without logging anything.
     */
    static void checkAndReadConfigs()
    {
        if (1 != BURN_CONFIG.checkAndLoad())
            return;

        MAX_IN_PROCESS = 100;
        MAX_BURN = 100;
        MAX_SPACE = -1;

        String maxInProcess = BURN_CONFIG.getProperty("maxinprocess", "100");
        String maxBurn = BURN_CONFIG.getProperty("maxburn", "100");
        String maxSpace = BURN_CONFIG.getProperty("maxspace", "");

        try {
            MAX_IN_PROCESS = Integer.parseInt(maxInProcess);
        }
        catch (NumberFormatException ex) {
            Helper.ERRORLOG("Can't parse maxinprocess value:"+maxInProcess+" defaulting to 100");
        }

        try {
            MAX_BURN = Integer.parseInt(maxBurn);
        }
        catch (NumberFormatException ex) {
            Helper.ERRORLOG("Can't parse maxburn value:"+maxBurn);
        }

        try {
            MAX_SPACE = Integer.parseInt(maxSpace);
        }
        catch (NumberFormatException ex) {
        }
    }

    /**
     * Holds which limit was hit and the measured value that hit it; NONE comes with 0.
     */
    public static class MCSResult {
        MCSLimit m_limitType;
        int m_currentValue;

        MCSResult(MCSLimit limitType, int currentValue) {
            m_limitType = limitType;
            m_currentValue = currentValue;
        }

        public MCSLimit getLimitType() {
            return m_limitType;
        }

        public int getCurrentValue() {
            return m_currentValue;
        }
    }

    public static enum MCSLimit {NONE,RUNNING,COUNT,SPACE};

    /**
     * Counts the mediasession_ entries in TMP and reports the first limit reached, checked in the
     * order COUNT, RUNNING, SPACE.
     */
    public static MCSResult checkLimits() {
        checkAndReadConfigs();

        FilterCdImageNames imageFileNamePatternMatcher = new FilterCdImageNames("mediasession_");
        File tmpDir = new File(IMEnvBase.getEnv("TMP"));
        File[] sessionFiles = tmpDir.listFiles(imageFileNamePatternMatcher);

        int runningCount = 0;
        int currSpace = 0;

        // The count limit uses every matching entry, including ones the loop below skips, and
        // returns before any per-session file is checked.
        if (sessionFiles.length >= MAX_BURN)
            return new MCSResult(MCSLimit.COUNT, sessionFiles.length);

        if (sessionFiles.length == 0)
            return new MCSResult(MCSLimit.NONE, 0);

        for (int i = 0; i < sessionFiles.length; i++) {
            // An entry without session.log is ignored for both the running count and the space
            // total.
            if (!(new File(sessionFiles[i],"session.log")).exists() )
                continue;

            // A session without cdimage.done counts as still running.
            if (!(new File(sessionFiles[i],"/cdimage.done")).exists() )
                runningCount++;

            if (MAX_SPACE != -1) {
                File isoFile = new File(sessionFiles[i].getAbsolutePath()+"/content/cdimage.iso");
                if (isoFile.exists()) {
                    // Sizes are rounded to the nearest 1,000,000 bytes: 1,499,999 bytes adds 1 and
                    // 1,500,000 adds 2. The ISO image is counted if it is present, otherwise the
                    // ZIP.
                    currSpace += ((isoFile.length()+500000)/1000000);
                }
                else {
                    File zippedFile = new File(sessionFiles[i].getAbsolutePath()+"/content/media.zip");
                    if (zippedFile.exists()) {
                        currSpace += ((zippedFile.length()+500000)/1000000);
                    }
                }
            }
        }

        if (runningCount >= MAX_IN_PROCESS)
            return new MCSResult(MCSLimit.RUNNING, runningCount);

        if (MAX_SPACE != -1 && currSpace >= MAX_SPACE) {
            return new MCSResult(MCSLimit.SPACE, currSpace);
        }
        return new MCSResult(MCSLimit.NONE, 0);
    }

    /**
     * Rebuilds session objects from directory names. It returns null, not an empty vector, when
     * nothing matches or the listing yields null.
     */
    public static Vector<DicomMediaSession> getSessions() {
        FilterCdImageNames imageFileNamePatternMatcher = new FilterCdImageNames("mediasession_");
        File tmpDir = new File(IMEnvBase.getEnv("TMP"));
        File[] cdimages = tmpDir.listFiles(imageFileNamePatternMatcher);

        if (cdimages == null || cdimages.length == 0)
            return null;

        Vector<DicomMediaSession> resultSet = new Vector<DicomMediaSession>(cdimages.length);
        
        for (File f : cdimages) {
            // Drops the 13-character "mediasession_" prefix, leaving the id, which the constructor
            // prepends again when it builds the path.
            String id = f.getName().substring(13,f.getName().length());
            resultSet.add(new DicomMediaSession(id));
        }

        return resultSet;
    }

    String m_id;
    File m_sessionDir;
    File m_doneFile;
    IMProperties m_sessionProperties;

    /**
     * Only builds paths and touches no file, so the session may not exist yet, or may no longer
     * exist.
     */
    public DicomMediaSession(String id) {
        m_id = id;

        m_sessionDir = new File(IMEnvBase.getEnv("TMP")+"/mediasession_"+m_id);
        m_doneFile = new File(m_sessionDir, "cdimage.done");
        m_sessionProperties = null;
    }

    /**
     * Reads sessionparams once per object and caches it, so this instance never sees later changes
     * to the file.
     */
    void checkAndReadSessionProperties() {
        if (m_sessionProperties != null)
            return;
        
        m_sessionProperties = new IMProperties();
        m_sessionProperties.recRead(m_sessionDir.getAbsolutePath()+"/sessionparams");
    }

    public String getId() {
        return m_id;
    }

    public boolean doesSessionExist() {
        return m_sessionDir.exists();
    }

    public boolean isCompleted() {
        return m_doneFile.exists();
    }

    public class Result {
        boolean m_isOK;
        String m_error;

        Result(boolean isOK,String error) {
            m_isOK = isOK;
            m_error = error;
        }

        public boolean isOK() {
            return m_isOK;
        }

        public String getErrorMessage() {
            return m_error;
        }
    }

    /**
     * Interprets cdimage.done. Trimmed text "DONE" means success, and text starting "ERROR: "
     * means failure with the rest as the message, so "ERROR: no disk" gives "no disk". A null read
     * or any other text is a failure with no message.
     */
    public Result getResult() {
        String result = Helper.readTextFile(m_doneFile.getAbsolutePath());
        if (result == null)
            return new Result(false, null);

        if ("DONE".equals(result.trim()))
            return new Result(true, null);

        if (result.startsWith("ERROR: ")) {
            return new Result(false, result.substring(7).trim());
        }

        return new Result(false, null);
    }

    public class ProgressInfo {

        /**
         * A create total of -1 marks that the archive phase has not begun.
         */
        double m_convertTotal;
        double m_convertCurrent;
        double m_createTotal;
        double m_createCurrent;

        ProgressInfo(double total, double current) {
            this(total, current, -1, -1);
        }

        ProgressInfo(double convertTotal, double convertCurrent, double createTotal, double createCurrent) {
            m_convertTotal = convertTotal;
            m_convertCurrent = convertCurrent;
            m_createTotal = createTotal;
            m_createCurrent = createCurrent;
        }

        public double getConvertPercent() {
            return (m_convertCurrent*100.0)/m_convertTotal;
        }

        public double getCreatePercent() {
            if (m_createTotal == -1.0)
                return 0.0;

            return (m_createCurrent*100.0)/m_createTotal;
        }

        /**
         * Each phase weighs half. Before the archive phase, 40% conversion gives 20% overall; with
         * conversion done and creation at 50%, overall progress is 75%.
         */
        public double getTotalPercent() {
            if (m_createTotal == -1.0) 
                return getConvertPercent()/2.0;
            return (getConvertPercent() + getCreatePercent())/2.0;
        }
    }

    /**
     * Estimates progress from session.log. The conversion phase is measured against the object
     * count, or the study count, from sessionparams. Once the log reaches "Creating ISO/ZIP file",
     * conversion is reported as 100% and the remaining lines measure the archive phase. A missing
     * session.log throws; the reader is closed on every path.
     */
    public ProgressInfo calcProgress() throws IOException {
        long numberOfStudies = -1;
        long numberOfObjects = -1;
        boolean addViewer = false;
        
        long studyCount = 0;
        long objectCount = 0;

        
        checkAndReadSessionProperties();
        try {
            // A missing ObjectCount makes parseInt throw, and the catch leaves it at -1. A
            // StudyCount parsed just before that stays set.
            addViewer = "true".equals(m_sessionProperties.getProperty("AddViewer"));

            String tmpVal;

            tmpVal = m_sessionProperties.getProperty("StudyCount");
            if (tmpVal != null)
                numberOfStudies = Integer.parseInt(tmpVal);

            tmpVal = m_sessionProperties.getProperty("ObjectCount");
            numberOfObjects = Integer.parseInt(tmpVal);
        }
        catch (Throwable ex) {
            ;
        }

        try (BufferedReader sessionLogFileReader = new BufferedReader(new FileReader(new File(m_sessionDir, "session.log")))) {
            String line;
            boolean creatingIsoFile = false;
            boolean creatingZipFile = false;
            // Counts the study and file lines of the conversion phase. The break at a phase marker
            // leaves the reader just past that marker, so the loops below read only that phase's
            // lines.
            while (null != (line = sessionLogFileReader.readLine())) {

                if (line.startsWith("Preparing Study:"))
                    studyCount++;
                else if (line.startsWith("Copying File:"))
                    objectCount++;
                else if (line.equals("Creating ISO file")) {
                    creatingIsoFile = true;
                    break;
                }
                else if (line.equals("Creating ZIP file")) {
                    creatingZipFile = true;
                    break;
                }
            }

            if (creatingZipFile) {
                // this is the formula for calculating the total size of the compilation.
                long createTotal = studyCount+objectCount+(addViewer?6:2);
                long createFinish = 0;

                while (null != (line = sessionLogFileReader.readLine())) {
                    // we look for "  adding: "
                    if (line.startsWith("  adding: ")) {
                        createFinish++;
                    }
                }
                // conversion has finished, so report it as 100%
                return new ProgressInfo(100.0, 100.0, createTotal, createFinish);
            }
            else if (creatingIsoFile) {
                // we look for done, estimate finish
                // then return this/total
                long percentDone = 0;
                long readLines = 0;
            
                // A line holding "done, estimate finish" is parsed for its leading number, so a
                // line starting "42.50%" gives 42 after truncation to long. After each such line,
                // readLines counts the lines since it, that line included.
                while (null != (line = sessionLogFileReader.readLine())) {
                    if (line.contains("done, estimate finish")) {
                        NumberFormat format = NumberFormat.getNumberInstance();
                        try {
                            percentDone = format.parse(line.trim()).longValue();
                            readLines = 0;
                        }
                        catch (ParseException ex) {
                        }
                    }
                    readLines++;
                }

                // A parsed 0 is treated as no estimate. Without an estimate, the lines read after
                // the marker are measured against 200, so 50 lines report 25%.
                if (percentDone>0) {
                    return new ProgressInfo(100.0, 100.0, 100.0,percentDone);
                }
                else {
                    return new ProgressInfo(100.0, 100.0, 200.0, readLines);
                }
            }
            else {
                Helper.DEBUG("NumberOfStudies: " + numberOfStudies +
                    "; Study Count: " + studyCount + 
                    "; NumberOfObjects: " + numberOfObjects +
                    "; Object Count: " + objectCount);

                // Each total is one more than the expected count, so conversion stays below 100%
                // until the marker appears: 10 of 10 objects gives about 90.9%. With neither count
                // known, conversion is reported as a fixed 50%.
                if (numberOfObjects == -1) {
                    if (numberOfStudies == -1) {
                        return new ProgressInfo(100.0,50.0);
                    }
                    else{
                        return new ProgressInfo(1+numberOfStudies,studyCount);
                    }
                }
                else {
                    return new ProgressInfo(1+numberOfObjects,objectCount);
                }
            }
        }
    }

    /**
     * Runs cleanup.sh with the session id and only HOME in its environment. The compilation
     * parameters are read before the script runs. An operations log entry with sess.regID as the
     * user is written only when those parameters are non-null.
     */
    public void delete(IMSession sess) throws IOException {

        String cdParams = CDBurnToolbox.getCompilationParams(m_id);

        String command[] = new String[2];
        command[0] = IMEnvBase.getEnv("HOME") + "/component/cd/cleanup.sh";
        command[1] = m_id;

        String[] env = new String[1];
        env[0] = "HOME=" + IMEnvBase.getEnv("HOME");

        Helper.runCommand(command, env);

        if (cdParams != null) {
            Syslog sysLog = new Syslog("cd", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
            OperLogEntry ole = new OperLogEntry(OperLogEntry.LEVEL.OTHER, "endcdsession");
            ole.setField(OperLogEntry.FIELD.USER, sess.regID);
            ole.setField(OperLogEntry.FIELD.MESSAGE, cdParams);
            ole.log(sysLog, Syslog.LOG_INFO);
        }
    }

    /**
     * Returns "cd" plus the id plus the stored extension, such as cd1000.7.iso, or null when
     * sessionparams has no Extension.
     */
    public String getFileName() {
        checkAndReadSessionProperties();

        String ext = m_sessionProperties.getProperty("Extension");
        if (ext == null)
            return null;

        return "cd"+m_id+"."+ext;            
    }

    public String getUser() {
        checkAndReadSessionProperties();
        return m_sessionProperties.getProperty("User");
    }

    public String getDateTime() {
        checkAndReadSessionProperties();
        String cdDate = m_sessionProperties.getProperty("Date");
        String cdTime = m_sessionProperties.getProperty("Time");

        return (new IMTypeDA_TM()).displayTextFromTypes(cdDate, cdTime);
    }
        
    /**
     * Splits the Studies property written by DicomMediaCreator on "|". Empty tokens are skipped,
     * and an absent property gives an empty vector.
     */
    public Vector<String> getStudyList() {
        checkAndReadSessionProperties();
        
        Vector<String> result = new Vector<String>();

        String propString = m_sessionProperties.getProperty("Studies");
        if (propString != null) {
            StringTokenizer studiesST = new StringTokenizer(propString, "|");

            while(studiesST.hasMoreTokens()) {
                result.add(studiesST.nextToken());
            }
        }
        return result;
    }

    public File getBurnLogFile() {
        return new File(m_sessionDir, "burn.log");
    }

    /**
     * This path and the ZIP path below are the same two paths checkLimits measures for disk use.
     */
    public File getISOFile() {
        return new File(m_sessionDir, "/content/cdimage.iso");
    }

    public File getZIPFile() {
        return new File(m_sessionDir, "/content/media.zip");
    }    
}
