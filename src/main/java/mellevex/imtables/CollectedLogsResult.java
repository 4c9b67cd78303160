package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.TableDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text-file result over collected log lines: each non-empty line of the files in the logs folder
 * (setting COLLECTED_LOGS_DIR; plain files, by name) is a row.
 *
 * <p>A syslog line "Mmm dd hh:mm:ss host program: message" (an optional "&lt;PRI&gt;" before it)
 * is split into its fields, the time shown as "MM-dd hh:mm:ss" so that it sorts; of another line
 * the whole text is the message. TextFileResult caches, filters, sorts and pages the rows.</p>
 */
public class CollectedLogsResult extends TextFileResult {

    /** the log file's name */
    public static final String FILE = "LGFI";
    /** the line's number in its file, from 1 */
    public static final String LINE = "LGLN";
    public static final String TIME = "LGTI";
    public static final String HOST = "LGHO";
    public static final String PROGRAM = "LGPR";
    public static final String MESSAGE = "LGMS";

    /** all fields of a row */
    public static final String[] FIELDS = { FILE, LINE, TIME, HOST, PROGRAM, MESSAGE };

    /**
     * The day may be padded with a space ("Mar  4"). The program runs up to the first colon and
     * cannot contain blanks, so "cron[42]" keeps its bracket. For "<13>Mar  4 09:15:02 host1
     * cron[42]: done", the time is "03-04 09:15:02", the host "host1", the program "cron[42]" and
     * the message "done".
     */
    private static final Pattern SYSLOG_LINE =
        Pattern.compile("^(?:<\\d{1,3}>)?([A-Z][a-z]{2} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d) (\\S+) ([^\\s:]+): ?(.*)$");

    /**
     * The result of the descriptor's table params (fields, filters, sort, page, result id); the
     * cached content of the result id is reused when it holds the fields.
     */
    public CollectedLogsResult(TableDescriptor descriptor) {
        super(descriptor);
        // objectInit runs only when the descriptor has table params; without them the result stays
        // unbuilt.
        m_fieldManager = new IMBaseFieldManager();
        if (m_tableParams != null)
            objectInit();
    }

    /** Reads the log lines into the content file of m_resultID, in the order of m_fields. */
    protected boolean createTextFile() {
        List<String[]> rows = new ArrayList<String[]>();
        File[] files = new File(IMEnvBase.getEnv("COLLECTED_LOGS_DIR")).listFiles();
        // listFiles gives null when the folder is missing, is not a folder or cannot be listed.
        // The result is then empty rather than failing.
        if (files == null) {
            DEBUG("CollectedLogsResult::createTextFile() no logs folder " + IMEnvBase.getEnv("COLLECTED_LOGS_DIR"));
            files = new File[0];
        }
        // listFiles returns files in no fixed order; sorting makes rows follow file names.
        Arrays.sort(files);
        for (File f : files) {
            // Hidden files and subfolders are skipped; subfolders are not descended into.
            if (!f.isFile() || f.getName().startsWith("."))
                continue;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
                String line;
                // n also counts blank lines, so LINE is the line's real number in its file.
                for (int n = 1; (line = br.readLine()) != null; n++) {
                    if (line.trim().length() > 0)
                        rows.add(toRow(f.getName(), n, line));
                }
            } catch (IOException e) {
                // An unreadable file is skipped, but the lines read from it before the error are
                // kept.
                DEBUG("CollectedLogsResult::createTextFile() cannot read " + f + ": " + e);
            }
        }
        m_content = rows.toArray(new String[0][]);
        // The metadata records the field order of the rows, so cached content can be matched
        // against the fields asked for.
        m_metaData.m_fields = m_fields;
        writeContent();
        return true;
    }

    /** The values of m_fields for one line. */
    private String[] toRow(String file, int lineNo, String line) {
        String time = null, host = null, program = null, message = line;
        Matcher m = SYSLOG_LINE.matcher(line);
        if (m.matches()) {
            time = toSortableTime(m.group(1));
            host = m.group(2);
            program = m.group(3);
            message = m.group(4);
        }
        String[] row = new String[m_fields.length];
        for (int i = 0; i < m_fields.length; i++) {
            String f = m_fields[i];
            // A field that is not one of FIELDS gets null. TIME, HOST and PROGRAM are also null
            // for a line that is not syslog.
            row[i] = FILE.equals(f) ? file : LINE.equals(f) ? String.valueOf(lineNo) : TIME.equals(f) ? time
                : HOST.equals(f) ? host : PROGRAM.equals(f) ? program : MESSAGE.equals(f) ? message : null;
        }
        return row;
    }

    /**
     * "Mmm dd hh:mm:ss" as "MM-dd hh:mm:ss", read in a leap year so that Feb 29 is a date; the text
     * as it is when it is no such time.
     */
    private static String toSortableTime(String stamp) {
        try {
            // With lenient parsing off, an impossible date such as "Feb 30" throws, and the stamp
            // is returned unchanged.
            SimpleDateFormat in = new SimpleDateFormat("yyyy MMM d HH:mm:ss", Locale.ENGLISH);
            in.setLenient(false);
            // Runs of blanks are collapsed, so "Mar  4 09:15:02" parses as "2000 Mar 4 09:15:02"
            // and gives "03-04 09:15:02". The formats are made on each call because
            // SimpleDateFormat is not thread-safe. Month names are read in English whatever the
            // default locale.
            return new SimpleDateFormat("MM-dd HH:mm:ss").format(in.parse("2000 " + stamp.replaceAll(" +", " ")));
        } catch (ParseException e) {
            return stamp;
        }
    }
}
