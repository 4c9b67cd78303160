package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/** A file name filter; mode 1 (PREFIX) accepts the names that start with the given text. */

public class FilterNames implements FilenameFilter {

    private static final int PREFIX = 1;

    private final String m_text;
    private final int m_mode;

    public FilterNames( String text, int mode ) {
        // Unknown modes are rejected here, so accept only ever sees PREFIX.
        if( mode != PREFIX )
            throw new IllegalArgumentException( "unknown FilterNames mode " + mode );
        m_text = text;
        m_mode = mode;
    }

    @Override
    public boolean accept( File dir, String name ) {
        // The match is case-sensitive; an empty text accepts every name.
        return m_mode == PREFIX && name.startsWith( m_text );
    }
}
