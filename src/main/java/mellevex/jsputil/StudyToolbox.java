package mellevex.jsputil;

import mellevex.dicom.DicomTag;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/** Helpers on studies: source studies, registration and forward tasks, forward rules, DICOM tags. */

public class StudyToolbox
{
    public enum ReindexMode
    {
        OPT_NONE
    }

    /**
     * The database (study table) holding the study's source study: null when the study is not in
     * it or, with withSource, its source study (SRCSTUDY of a shortcut) is not.
     */
    public static Object getSourceStudyDB(String study, boolean withSource) throws SQLException
    {
        String source = readSourceStudy(study);
        // Reads as source == null || (withSource && readSourceStudy(source) == null). The second
        // lookup is made only with withSource and only for a known study.
        if (source == null || withSource && readSourceStudy(source) == null)
            return null;
        // Every known study gives the same STUDYTBL table, the only one queried here.
        return IMEnvBase.getEnv("STUDYTBL");
    }

    /** The source study of a shortcut study (its SRCSTUDY); the study itself for any other. */
    public static String getSourceStudy(String study) throws SQLException
    {
        String source = readSourceStudy(study);
        // A study with no row also comes back unchanged, since readSourceStudy gives null for it.
        return source == null ? study : source;
    }

    /** A result of the one study (all study table fields), as the user may see it; positioned before it. */
    public static Result getSingleStudyResult(IMSession session, String study)
    {
        TableParams params = PriorToolbox.createTableParams(session);
        params.setCalcOnDemand();
        params.setPageSize(-1);
        Properties filters = new Properties();
        // The value is quoted with inner quotes doubled, e.g. 1.2"3 becomes "1.2""3", so a quote
        // in the UID cannot end the filter value.
        filters.setProperty("SYUI", "\"" + study.replace("\"", "\"\"") + "\"");
        params.setFilters(filters);
        // Mode 0 with all study table columns; the SYUI filter narrows the patient's studies down
        // to this one.
        return PriorToolbox.getPriorResult(session, study, params, 0,
            IMBaseFieldManager.getColidSet(DBLayoutFactory.studyTable).toArray(new String[0]), false);
    }

    // SRCSTUDY of the study's row, the study itself when that is empty; null when no row has the study.
    private static String readSourceStudy(String study) throws SQLException
    {
        // The table name comes from STUDYTBL; only the study UID is bound as a parameter.
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                 "select SRCSTUDY from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?"))
        {
            stmt.setString(1, study);
            try (ResultSet rs = stmt.executeQuery())
            {
                if (!rs.next())
                    return null;
                String source = rs.getString(1);
                // An empty SRCSTUDY counts like a missing one.
                return source == null || source.length() == 0 ? study : source;
            }
        }
    }

    /**
     * Queues the registration (storescp_reg) task of a stored object, a child task named resource:
     * &lt;last part of CASES_HOME&gt;.StorescpReg -f "file" -s "study" -S "source" (OPT_NONE adds
     * no reindex option); false when it cannot be created.
     */
    public static boolean startStorescpRegTask(IMScriptContext context, String study, String file,
            String source, String resource, ReindexMode mode)
    {
        String casesPath = IMEnvBase.getEnv("CASES_HOME");
        // Keeps the text after the last '/', e.g. /srv/pacs/cases gives cases. Without a '/' the
        // whole value stays, since lastIndexOf gives -1.
        casesPath = casesPath.substring(casesPath.lastIndexOf('/') + 1);
        // For example: cases.StorescpReg -f "a.dcm" -s "1.2.3" -S "1.2.4".
        String params = casesPath + ".StorescpReg -f \"" + file + "\" -s \"" + study + "\" -S \"" + source + "\"";
        try
        {
            // Only runtime exceptions from creating the task turn into false; the call declares no
            // checked ones.
            context.createChildTask(resource, params, "class");
            return true;
        }
        catch (RuntimeException e)
        {
            Helper.ERRORLOG("StudyToolbox", "registration task of " + study + "/" + file + ": " + e);
            return false;
        }
    }

    /** Whether the study is an order (ISORDER = 'yes' in the study table); false when unknown. */
    public static boolean isOrder(String study)
    {
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                 "select ISORDER from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?"))
        {
            stmt.setString(1, study);
            try (ResultSet rs = stmt.executeQuery())
            {
                // No row or a null ISORDER gives false. The comparison ignores case, so YES
                // counts.
                return rs.next() && "yes".equalsIgnoreCase(rs.getString("ISORDER"));
            }
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("StudyToolbox.isOrder", study+": "+e.getMessage());
            return false;
        }
    }

    /**
     * Value of the tag in the DICOM Part 10 file, as text (trailing padding removed; numbers of
     * binary VRs in decimal, several values separated by '\'); null when the file cannot be read
     * or has no such element.
     */
    public static String getDICOMTag(String file, DicomTag tag)
    {
        // The stream must support mark/reset, which readDicomElement uses at the end of the meta
        // group; a bare FileInputStream does not support it.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
        {
            return readDicomElement(in, tag);
        }
        catch (IOException e)
        {
            // Missing, truncated and malformed files all end here, logged only at debug level.
            Helper.DEBUG("StudyToolbox.getDICOMTag", file+" "+e.getMessage());
            return null;
        }
    }

    /**
     * The forward rules of a rules file (e.g. &lt;study&gt;/.info/fwdrules.&lt;host&gt;): one rule a
     * line, blank lines and '#' comments skipped. A rule is "study" (the whole study) or a
     * file-name pattern with the wildcards * and ?. A missing or unreadable file throws.
     */
    public static Collection<String> readRulesFromFile(String file) throws IOException
    {
        List<String> rules = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                // Trimmed first, so indented comments are skipped and surrounding blanks never
                // become part of a rule.
                line = line.trim();
                // A '#' later in a line stays part of the rule.
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                rules.add(line);
            }
        }
        return rules;
    }

    /**
     * Adds to out the names of the study's objects (files of its folder in the data repository,
     * neither hidden nor folders) that a rule selects: "study" selects all, any other rule the
     * names matching it as a pattern (see readRulesFromFile). extra is not used (callers pass
     * null).
     */
    public static void collectObjectsByRules(String study, Collection<String> rules, Set<String> out, Object extra)
    {
        String loc = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
        // listFiles gives null when loc is not a readable folder; then nothing is added.
        File[] files = (loc == null) ? null : new File(loc).listFiles();
        if (files == null)
            return;
        List<PathMatcher> matchers = new ArrayList<PathMatcher>();
        boolean all = false;
        // An invalid glob throws PatternSyntaxException while the matchers are built, before out
        // is touched.
        for (String rule : rules)
        {
            // Only the exact lower-case word study selects everything; it is never also used as a
            // pattern.
            if ("study".equals(rule))
                all = true;
            else
                matchers.add(FileSystems.getDefault().getPathMatcher("glob:"+rule));
        }
        for (File f : files)
        {
            if (f.isDirectory() || f.isHidden())
                continue;
            boolean selected = all;
            for (int i = 0; !selected && i < matchers.size(); ++i)
                selected = matchers.get(i).matches(Paths.get(f.getName()));
            // out is a Set, so a name selected again, e.g. by another call, is kept once.
            if (selected)
                out.add(f.getName());
        }
    }

    /**
     * Study data for the operations log: PNAME and MODALITY of the study table row (a key is
     * missing when the value is empty or the study unknown).
     */
    public static Properties getStudyDataForLogs(String study)
    {
        Properties props = new Properties();
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                 "select PNAME,MODALITY from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?"))
        {
            stmt.setString(1, study);
            try (ResultSet rs = stmt.executeQuery())
            {
                if (rs.next())
                {
                    // Properties rejects null values, so a null column leaves its key out; an
                    // empty string is still stored.
                    if (rs.getString("PNAME") != null)
                        props.setProperty("PNAME", rs.getString("PNAME"));
                    if (rs.getString("MODALITY") != null)
                        props.setProperty("MODALITY", rs.getString("MODALITY"));
                }
            }
        }
        catch (SQLException e)
        {
            // On a database error, the properties read so far (usually none) are returned.
            Helper.ERRORLOG("StudyToolbox.getStudyDataForLogs", study+": "+e.getMessage());
        }
        return props;
    }

    ///////////////////////////////////////////////////////////////////////////
    // DICOM Part 10 reading (getDICOMTag)
    ///////////////////////////////////////////////////////////////////////////

    private static final String TS_IMPLICIT_LE = "1.2.840.10008.1.2";
    /**
     * Together with TS_IMPLICIT_LE, these are standard DICOM transfer syntax UIDs: explicit VR big
     * endian, and deflated explicit VR little endian.
     */
    private static final String TS_EXPLICIT_BE = "1.2.840.10008.1.2.2";
    private static final String TS_DEFLATED = "1.2.840.10008.1.2.1.99";
    /**
     * A length of all ones marks undefined length; a delimiter ends the value instead.
     */
    private static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;
    /**
     * Tags are held as group << 16 | element, e.g. (FFFE,E000) is the item tag. Items and
     * delimiters carry no VR.
     */
    private static final long ITEM = 0xFFFEE000L;
    private static final long ITEM_END = 0xFFFEE00DL;
    private static final long SEQUENCE_END = 0xFFFEE0DDL;
    // explicit VRs whose length takes 4 bytes (after 2 reserved ones)
    private static final Set<String> LONG_VRS = new HashSet<String>(Arrays.asList(
        "OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV"));

    // The preamble, "DICM", the file meta group (explicit VR little endian), then the data set in
    // the transfer syntax the meta group names. Elements come in tag order, so the search stops at
    // the first larger tag; sequences and encapsulated data before it are skipped.
    private static String readDicomElement(InputStream in, DicomTag tag) throws IOException
    {
        byte[] magic = new byte[4];
        // A 128-byte preamble, then the four bytes DICM.
        skipFully(in, 128);
        readFully(in, magic);
        if (!"DICM".equals(new String(magic, StandardCharsets.ISO_8859_1)))
            throw new IOException("not a DICOM Part 10 file");
        long wanted = tag.toLong();
        // The meta group is always explicit VR little endian, whatever the data set uses.
        DicomReader meta = new DicomReader(in, true, false);
        // Used when the meta group names no transfer syntax.
        String transferSyntax = TS_IMPLICIT_LE;
        while (true)
        {
            // Only the group number is read ahead. When the meta group ends, reset puts it back
            // for the data-set reader.
            in.mark(8);
            int group = meta.read16();
            if (group != 0x0002)
            {
                in.reset();
                break;
            }
            long t = ((long)group << 16) | meta.read16();
            // The transfer syntax is read as text even when another tag is wanted.
            String value = meta.readValueOrSkip(t, t == wanted || t == 0x00020010L);
            if (t == wanted)
                return value;
            if (t == 0x00020010L && value != null)
                transferSyntax = value;
        }
        // A wanted meta tag that is not in the meta group cannot be in the data set.
        if (wanted <= 0x0002FFFFL)
            return null;
        InputStream data = in;
        // Deflated data sets are raw deflate with no zlib header, hence Inflater(true). The
        // inflated data is explicit VR little endian.
        if (TS_DEFLATED.equals(transferSyntax))
            data = new InflaterInputStream(in, new Inflater(true));
        // Any other transfer syntax, e.g. an encapsulated one, is read as explicit VR little
        // endian.
        DicomReader reader = new DicomReader(data, !TS_IMPLICIT_LE.equals(transferSyntax),
            TS_EXPLICIT_BE.equals(transferSyntax));
        while (true)
        {
            long t = reader.readTag();
            // Elements are in ascending tag order, so a larger tag means the wanted one is absent.
            // Running out of data throws EOFException instead.
            if (t > wanted)
                return null;
            String value = reader.readValueOrSkip(t, t == wanted);
            if (t == wanted)
                return value;
        }
    }

    private static void readFully(InputStream in, byte[] buf) throws IOException
    {
        int off = 0;
        while (off < buf.length)
        {
            int n = in.read(buf, off, buf.length-off);
            if (n < 0)
                throw new EOFException();
            off += n;
        }
    }

    private static void skipFully(InputStream in, long n) throws IOException
    {
        while (n > 0)
        {
            long s = in.skip(n);
            if (s <= 0)
            {
                if (in.read() < 0)
                    throw new EOFException();
                s = 1;
            }
            n -= s;
        }
    }

    // Reads elements of one transfer syntax: explicit or implicit VR, little or big endian.
    private static class DicomReader
    {
        private InputStream m_in;
        private boolean m_explicitVR;
        private boolean m_bigEndian;

        DicomReader(InputStream in, boolean explicitVR, boolean bigEndian)
        {
            m_in = in;
            m_explicitVR = explicitVR;
            m_bigEndian = bigEndian;
        }

        int read16() throws IOException
        {
            int b0 = m_in.read();
            int b1 = m_in.read();
            // read gives -1 at the end of the stream, so the OR is negative when either byte is
            // missing.
            if ((b0 | b1) < 0)
                throw new EOFException();
            return m_bigEndian ? ((b0 << 8) | b1) : ((b1 << 8) | b0);
        }

        long read32() throws IOException
        {
            long lo = read16();
            long hi = read16();
            // Combines the halves in the reader's byte order, e.g. little-endian bytes 01 00 02 00
            // give 0x00020001.
            return m_bigEndian ? ((lo << 16) | hi) : ((hi << 16) | lo);
        }

        long readTag() throws IOException
        {
            long group = read16();
            return (group << 16) | read16();
        }

        // Reads the VR and length of the element whose tag was just read, then its value (as text
        // when asText, else skipped). Item and delimiter tags have no VR.
        String readValueOrSkip(long tag, boolean asText) throws IOException
        {
            String vr = null;
            long length;
            // Items and delimiters (group FFFE) have a 4-byte length and no VR, even in explicit
            // VR.
            if (m_explicitVR && (tag >>> 16) != 0xFFFE)
            {
                byte[] b = new byte[2];
                readFully(m_in, b);
                vr = new String(b, StandardCharsets.ISO_8859_1);
                if (LONG_VRS.contains(vr))
                {
                    // These are the two reserved bytes before the 4-byte length.
                    read16();
                    length = read32();
                }
                else
                    length = read16();
            }
            else
                length = read32();
            // Values of undefined length are skipped even when wanted, so a wanted sequence gives
            // null.
            if (length == UNDEFINED_LENGTH)
            {
                skipUndefined();
                return null;
            }
            if (!asText)
            {
                skipFully(m_in, length);
                return null;
            }
            byte[] value = new byte[(int)length];
            readFully(m_in, value);
            // With implicit VR, vr is null, so the value is returned as text whatever its type.
            return toText(vr, value);
        }

        // Skips the items of a sequence (or encapsulated data) of undefined length up to its end.
        private void skipUndefined() throws IOException
        {
            while (true)
            {
                long t = readTag();
                // Delimiters also carry a 4-byte length (zero), which is read before the tag is
                // checked.
                long length = read32();
                if (t == SEQUENCE_END)
                    return;
                // Only items and the sequence delimiter may appear at this level.
                if (t != ITEM)
                    throw new IOException("unexpected tag in sequence");
                if (length != UNDEFINED_LENGTH)
                {
                    skipFully(m_in, length);
                    continue;
                }
                long e;
                // An item of undefined length holds elements up to its item delimiter; nested
                // sequences recurse through readValueOrSkip.
                while ((e = readTag()) != ITEM_END)
                    readValueOrSkip(e, false);
                // This is the item delimiter's length.
                read32();
            }
        }

        private String toText(String vr, byte[] value)
        {
            // Bytes per number for the binary VRs; 0 means the value is text.
            int size = ("US".equals(vr) || "SS".equals(vr)) ? 2
                : ("UL".equals(vr) || "SL".equals(vr) || "FL".equals(vr)) ? 4 : "FD".equals(vr) ? 8 : 0;
            if (size == 0)
            {
                int end = value.length;
                // Drops the space or NUL padding to even length; trim then also removes leading
                // blanks.
                while (end > 0 && (value[end-1] == ' ' || value[end-1] == 0))
                    --end;
                return new String(value, 0, end, StandardCharsets.ISO_8859_1).trim();
            }
            ByteBuffer bb = ByteBuffer.wrap(value).order(m_bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            StringBuilder sb = new StringBuilder();
            // Values are joined with '\', e.g. little-endian US bytes 01 00 02 00 give 1\2.
            // Leftover bytes short of a whole value are ignored.
            while (bb.remaining() >= size)
            {
                if (sb.length() > 0)
                    sb.append('\\');
                // US and UL are unsigned, hence the masks: FF FF gives 65535, not -1.
                if ("US".equals(vr))
                    sb.append(bb.getShort() & 0xFFFF);
                else if ("SS".equals(vr))
                    sb.append(bb.getShort());
                else if ("UL".equals(vr))
                    sb.append(bb.getInt() & 0xFFFFFFFFL);
                else if ("SL".equals(vr))
                    sb.append(bb.getInt());
                else if ("FL".equals(vr))
                    sb.append(bb.getFloat());
                else
                    sb.append(bb.getDouble());
            }
            return sb.toString();
        }
    }
}
