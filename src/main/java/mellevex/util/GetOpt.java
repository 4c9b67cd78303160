package mellevex.util;

/**
 * POSIX-style option parsing over an argument array. In the option string a letter followed by
 * ':' takes an argument. Options may be grouped (-fs value) and an argument may be attached
 * (-sVALUE). Parsing stops at the first non-option, at "-" or after "--".
 */

public class GetOpt {

    private static final int ERR_NONE = 0;
    private static final int ERR_UNKNOWN_OPTION = 1;
    private static final int ERR_MISSING_ARGUMENT = 2;

    private final String[] m_args;
    private final String m_optString;
    private int m_index = 0;      // argument being parsed
    private int m_charPos = 0;    // position inside a group of options, 0 = at a new argument
    private String m_argument = null;
    private int m_error = ERR_NONE;

    public GetOpt( String[] args, String optString ) {
        // Null arguments or option string are taken as empty, so parsing ends at once or every
        // option is unknown.
        m_args = args == null ? new String[0] : args;
        m_optString = optString == null ? "" : optString;
    }

    /**
     * The next option letter, or null at the end of the options. After an unknown option or a
     * missing argument getError() is non-zero and null is returned from then on.
     */
    public String getNextOption() {
        // Cleared on each call so getArgument reflects only the option just returned.
        m_argument = null;
        if( m_error != ERR_NONE )
            return null;
        if( m_charPos == 0 ) {
            if( m_index >= m_args.length )
                return null;
            String arg = m_args[m_index];
            // "--" is consumed, so m_index then points at the first operand.
            if( "--".equals( arg ) ) {
                m_index++;
                return null;
            }
            // A null, "-" or non-option argument stops parsing without being consumed.
            if( arg == null || arg.length() < 2 || arg.charAt( 0 ) != '-' )
                return null;
            m_charPos = 1;
        }
        String arg = m_args[m_index];
        char opt = arg.charAt( m_charPos++ );
        // ':' marks arguments in the option string, so it is never an option letter itself.
        int spec = opt == ':' ? -1 : m_optString.indexOf( opt );
        if( spec < 0 ) {
            m_error = ERR_UNKNOWN_OPTION;
            return null;
        }
        boolean takesArgument = spec + 1 < m_optString.length() && m_optString.charAt( spec + 1 ) == ':';
        if( takesArgument ) {
            if( m_charPos < arg.length() ) {
                // The rest of the argument is the value: in "-fsVALUE" the s option gets "VALUE".
                m_argument = arg.substring( m_charPos );
                m_index++;
            } else if( m_index + 1 < m_args.length ) {
                // The next argument is taken even if it starts with '-'.
                m_argument = m_args[m_index + 1];
                m_index += 2;
            } else {
                m_error = ERR_MISSING_ARGUMENT;
                // The argument holding the option is passed over; the error stays set and every
                // later call returns null.
                m_index++;
                m_charPos = 0;
                return null;
            }
            m_charPos = 0;
        } else if( m_charPos >= arg.length() ) {
            m_index++;
            m_charPos = 0;
        }
        return String.valueOf( opt );
    }

    /** The argument of the option last returned, null for an option without one. */
    public String getArgument() {
        return m_argument;
    }

    /** 0 when parsing went fine, else ERR_UNKNOWN_OPTION or ERR_MISSING_ARGUMENT. */
    public int getError() {
        return m_error;
    }
}
