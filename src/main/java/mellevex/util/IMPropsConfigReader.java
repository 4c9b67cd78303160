package mellevex.util;

import java.io.File;

/**
 * Keeps one key="value" configuration file (IMProperties.recRead format) loaded and reloads it
 * when it changes (modification time or size).
 */

public class IMPropsConfigReader {

    /** checkAndLoad: the file exists but cannot be read; the previous content is kept. */
    private static final int LOAD_ERROR = 0;
    /** checkAndLoad: the content was (re)loaded now: the file appeared, changed or vanished. */
    private static final int LOADED = 1;
    /** checkAndLoad: nothing changed since the last check (also when the file is still missing). */
    private static final int UNCHANGED = 2;

    private final String m_file;
    private IMPropsConfiguration m_configuration = new IMPropsConfiguration( null );
    private boolean m_present = false;
    private long m_lastModified = -1;
    private long m_length = -1;

    public IMPropsConfigReader( String file ) {
        m_file = file;
    }

    /**
     * Checks the file and reloads it if needed. Returns LOADED (1) when the content was replaced,
     * UNCHANGED (2) when nothing changed, LOAD_ERROR (0) when the file cannot be read.
     * DualPropsConfigReader ranks 0 over 1 over 2, and DicomMediaSession re-reads its settings on 1.
     */
    public synchronized int checkAndLoad() {
        File f = new File( m_file );
        if( !f.exists() ) {
            // A file that is still missing, since the start or since the last check, is UNCHANGED,
            // so callers do not reload an empty configuration on every check.
            if( !m_present )
                return UNCHANGED;
            m_present = false;
            m_lastModified = -1;
            m_length = -1;
            // A new object replaces the old one, so configurations handed out earlier keep their
            // content.
            m_configuration = new IMPropsConfiguration( null );
            return LOADED;
        }
        // A directory or unreadable file keeps the recorded time and size, so it is checked again
        // on every call.
        if( !f.isFile() || !f.canRead() )
            return LOAD_ERROR;
        long modified = f.lastModified();
        long length = f.length();
        // Size is compared as well as time, because a rewrite may keep the same modification time.
        if( m_present && modified == m_lastModified && length == m_length )
            return UNCHANGED;
        IMProperties props = new IMProperties();
        props.recRead( m_file );
        m_configuration = new IMPropsConfiguration( props );
        // State is recorded only after recRead returns, so if the read throws, the old content and
        // timestamps stay.
        m_present = true;
        m_lastModified = modified;
        m_length = length;
        return LOADED;
    }

    /** The content of the last load; empty properties before the first load or for a missing file. */
    public synchronized IMPropsConfiguration getConfiguration() {
        return m_configuration;
    }
}
