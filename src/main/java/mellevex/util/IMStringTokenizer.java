package mellevex.util;

/**
 * Splits a string on one separator character. Unlike java.util.StringTokenizer, empty tokens
 * between consecutive separators (and before a leading or after a trailing one) are returned as
 * ""; an empty or null string has no tokens.
 */

public class IMStringTokenizer {

    private final String m_str;
    private final char m_separator;
    private int m_pos;

    public IMStringTokenizer( String str, char separator ) {
        m_str = str == null ? "" : str;
        m_separator = separator;
        // -1 marks the end, so an empty string yields no token rather than one empty token.
        m_pos = m_str.length() == 0 ? -1 : 0;
    }

    public boolean hasMoreTokens() {
        return m_pos >= 0;
    }

    public String nextToken() {
        if( m_pos < 0 )
            throw new java.util.NoSuchElementException();
        int end = m_str.indexOf( m_separator, m_pos );
        String token;
        if( end < 0 ) {
            token = m_str.substring( m_pos );
            m_pos = -1;
        } else {
            token = m_str.substring( m_pos, end );
            // After a trailing separator m_pos equals the length, so "a;" yields "a" and then "".
            m_pos = end + 1;
        }
        return token;
    }
}
