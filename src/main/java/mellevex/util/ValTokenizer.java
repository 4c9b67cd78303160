package mellevex.util;

import java.util.NoSuchElementException;

/**
 * Splits a value list on a separator character, except inside double-quoted sections, so
 * "a;b";c gives two values. The boolean says whether the quote characters stay in the tokens.
 * Empty values are skipped.
 */

public class ValTokenizer {

    private final String m_str;
    private final char m_separator;
    private final boolean m_keepQuotes;
    private int m_pos = 0;
    private String m_next;

    public ValTokenizer( String str, char separator, boolean keepQuotes ) {
        m_str = str == null ? "" : str;
        m_separator = separator;
        m_keepQuotes = keepQuotes;
        // The first token is read ahead so that hasMoreTokens can answer after empty values are
        // skipped.
        m_next = advance();
    }

    public boolean hasMoreTokens() {
        return m_next != null;
    }

    public String nextToken() {
        if( m_next == null )
            throw new NoSuchElementException();
        String token = m_next;
        m_next = advance();
        return token;
    }

    // reads the next non-empty token, null at the end
    private String advance() {
        while( m_pos < m_str.length() ) {
            StringBuilder sb = new StringBuilder();
            boolean quoted = false;
            for( ; m_pos < m_str.length(); m_pos++ ) {
                char c = m_str.charAt( m_pos );
                if( c == '"' ) {
                    // Quotes only switch splitting on and off. With no escape, a value cannot hold
                    // a quote unless keepQuotes is set.
                    quoted = !quoted;
                    if( m_keepQuotes )
                        sb.append( c );
                } else if( c == m_separator && !quoted ) {
                    break;
                } else {
                    sb.append( c );
                }
            }
            // At the end this leaves m_pos at length plus one, which still ends the outer loop.
            m_pos++; // skip the separator
            // Example: "a;;b" gives "a" and "b"; a bare "" is skipped only when quotes are
            // dropped.
            if( sb.length() > 0 )
                return sb.toString();
        }
        return null;
    }
}
