package mellevex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry of the operations log: a level, an action and named fields, written as a single line
 * `level=ADMIN action=userMODIFY USER="..." ...` through a Syslog.
 */

public class OperLogEntry {

    public enum LEVEL { OTHER, ADMIN, OBJECT, STUDY }

    public enum FIELD {
        USER, MESSAGE, USER_GROUP_OR_USER, USER_MODIFIED_USER, USER_CURRENT_RIGHTS, USER_MODIFIED,
        USER_OLDVALUE, USER_NEWVALUE, USER_LISTTYPE, USER_FILENAME, USER_SUBACTION, USER_SOURCEUSER,
        USER_NEWFILENAME, FNAME, STUDY, PNAME, MODALITY, HOST
    }

    private LEVEL m_level;
    private final String m_action;
    /**
     * LinkedHashMap keeps first-insertion order, and put on an existing key keeps its position;
     * this gives the field order setField describes.
     */
    private final Map<FIELD,String> m_fields = new LinkedHashMap<FIELD,String>();

    public OperLogEntry( LEVEL level, String action ) {
        m_level = level;
        m_action = action;
    }

    /**
     * Fields are written in the order they were first set; setting a field again replaces its
     * value in place, and a null value removes the field.
     */
    public void setField( FIELD field, String value ) {
        if( value == null )
            m_fields.remove( field );
        else
            m_fields.put( field, value );
    }

    public void setLevel( LEVEL level ) {
        m_level = level;
    }

    public void log( Syslog syslog, int priority ) {
        // The priority goes to Syslog, which keeps only its low three bits as the severity.
        syslog.syslog( priority, toLine() );
    }

    String toLine() {
        StringBuilder sb = new StringBuilder( 128 );
        // Level and action are neither quoted nor escaped, so a space in the action would split it
        // on the log line.
        sb.append( "level=" ).append( m_level ).append( " action=" ).append( m_action );
        for( Map.Entry<FIELD,String> e : m_fields.entrySet() ) {
            // Field names are the enum constant names, e.g. USER_OLDVALUE="...".
            sb.append( ' ' ).append( e.getKey().name() ).append( "=\"" );
            escape( sb, e.getValue() );
            sb.append( '"' );
        }
        return sb.toString();
    }

    // Quotes and backslashes get a backslash; line breaks become \n and \r so the entry stays one line.
    private static void escape( StringBuilder sb, String value ) {
        for( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            // Example: say "hi" followed by a newline is written as say \"hi\"\n inside the
            // quotes.
            if( c == '"' || c == '\\' )
                sb.append( '\\' ).append( c );
            else if( c == '\n' )
                sb.append( "\\n" );
            else if( c == '\r' )
                sb.append( "\\r" );
            else
                sb.append( c );
        }
    }
}
