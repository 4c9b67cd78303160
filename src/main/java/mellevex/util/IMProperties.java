package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Properties that can be read and written in a format where each value is
 * enclosed in a quote character of its own (key=&quot;value&quot;), besides
 * the standard Java properties format.
 */

public class IMProperties extends Properties {

    static final long   serialVersionUID = 0;

    public static final int   DEFMODE_IMPB       = 0;
    public static final int   DEFMODE_JAVA       = 1;
    public static final int   DEFMODE_JAVA_QUOTES = 2;
    private static final int  DELIMITER_FIRST = (int)'!';
    private static final int  DELIMITER_LAST  = (int)'@';
    private static final int  DELIMITER_NUM   = ( DELIMITER_LAST - DELIMITER_FIRST + 1 );

    boolean m_isReadFromFile =  false;

    /** false once a load failed partway: the properties hold only part of their source */
    boolean m_isComplete = true;
    
    private final static String UTF8_HEADER = "# ENCODING=UTF-8";
    
    protected void debug( String message ) {
        IMEnv.debugLog( "IMProperties: " + message );
    }

    // ----------------------------------------------------------------------------
    public IMProperties() {
    }

    // ----------------------------------------------------------------------------
    public IMProperties( Properties props ) {
        super( props );
    }

    // ----------------------------------------------------------------------------
    public void recLoad( InputStream inStream ) {
        recLoad( inStream, DEFMODE_IMPB );
    }

    // ----------------------------------------------------------------------------
    public void recLoad( InputStream inStream, int mode ) {
        try {
            if( mode == DEFMODE_JAVA ) {
                super.load( inStream );
            } else if( mode == DEFMODE_JAVA_QUOTES ) {
                super.load( inStream );
                Enumeration keys = propertyNames();
                while( keys.hasMoreElements() ) {
                    String key = (String)keys.nextElement();
                    String value = getProperty( key );
                    if( value != null ) {
                        if( value.length() >= 2 ) {
                            if( ( value.startsWith( "\"" ) && value.endsWith( "\"" ) )
                                    || ( value.startsWith( "'" ) && value.endsWith( "'" ) ) ) {
                                setProperty( key, value.substring( 1, value.length() - 1 ) );
                            }
                        }
                    }
                }
            } else {
                IMLoad( inStream );
            }
        } catch( IOException e ) {
            m_isComplete = false;
            debug( "IOException " + e.getMessage() );
        }
    }
    
    // ----------------------------------------------------------------------------
    // a missing file is silently ignored
    public void recRead( String propertyFile, int mode ) {
        
        m_isReadFromFile = true;
        try( InputStream inFile = new FileInputStream( propertyFile ) ) {
            recLoad( inFile, mode );
        } catch( FileNotFoundException e ) {
        } catch( IOException e ) {
            debug( "IOException " + e.getMessage() );
        }
        m_isReadFromFile = false;
    }

    // ----------------------------------------------------------------------------
    public void recRead( String propertyFile ) {
        recRead( propertyFile, DEFMODE_IMPB );
    }

    // ----------------------------------------------------------------------------
    private void IMLoad( InputStream is ) throws IOException {

        char[] buf = new char[2048];
        int bytesRead = (-1);
        char currentChar;
        char quoteChar = '"';

        // 0: between properties, 1: in key, 2: reading the quote character,
        // 3: in value, 4: skipping to the end of the line
        int state = 0;

        StringBuffer key = new StringBuffer();
        StringBuffer value = new StringBuffer();
        BufferedInputStream stream = new BufferedInputStream( is );
        InputStreamReader cs = null;
        if( m_isReadFromFile ) 
        {
            stream.mark(stream.available());
            
            BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8" ));
            String firstLine = br.readLine();
            stream.reset();
            
            if( UTF8_HEADER.equals(firstLine)) {
                cs = new InputStreamReader( stream, "UTF-8" );
            } else {
                cs = new InputStreamReader( stream, "ISO-8859-1" );
            }
            
        } else {
            // recSave writes UTF-8
            cs = new InputStreamReader( stream, "UTF-8" );
        }
        while( (-1) != ( bytesRead = cs.read( buf ) ) ) {

            for( int i = 0; i < bytesRead; i++ ) {
                currentChar = buf[i];
                switch( state ) {
                case 0:
                    // We are in the whitespace zone where 
                    // no key-value pair has started yet
                    if( currentChar == '#' )
                        state = 4;
                    else if( !Character.isWhitespace( currentChar ) ) {
                        // We have to go back in the buffer by one character, 
                        // so that the key state reads it
                        state = 1;
                        i--;
                    }
                    break;
                case 1:
                    if( currentChar == '=' ) {
                        // key is finished, the next character is the quote
                        state = 2;
                    } else {
                        key.append( currentChar );
                    }
                    break;
                case 2:
                    quoteChar = currentChar;
                    state = 3;
                    break;
                case 3:
                    if( currentChar == quoteChar ) {
                        setProperty( key.toString(), value.toString() );
                        // remove the content in the buffers
                        key.delete( 0, key.length() );
                        value.delete( 0, value.length() );
                        // the rest of the line is ignored
                        state = 4;
                    } else {
                        value.append( currentChar );
                    }
                    break;
                case 4:
                    if( currentChar == '\n' )
                        state = 0;
                    break;
                default:
                    break;
                }
            }
        }

        return;

    }

    // ----------------------------------------------------------------------------
    private static char findSeparator( String str ) {
        int[] separator = new int[DELIMITER_NUM];
        for( int i = 0; i < DELIMITER_NUM; i++ )
            separator[i] = 0;

        for( int i = 0; i < str.length(); i++ ) {
            char chr = str.charAt( i );
            if( (int)chr >= DELIMITER_FIRST && (int)chr <= DELIMITER_LAST ) {
                separator[(int)chr - DELIMITER_FIRST] = 1;
            }
        }

        if( separator[( (int)'"' - DELIMITER_FIRST )] == 0 )
            return ( '"' );
        else if( separator[( (int)'\'' - DELIMITER_FIRST )] == 0 ) {
            return ( '\'' );
        } else {
            int i = 0;
            while( i < DELIMITER_NUM && separator[i] == 1 ) {
                i++;
            }
            if( i < DELIMITER_NUM ) {
                // here we use the knowledge that
                // the first printable ascii char is '!'
                return ( (char)( i + DELIMITER_FIRST ) );
            } else {
                return ( (char)0 );
            }
        }
    }

    // ----------------------------------------------------------------------------
    private void IMSave( OutputStream os, String header ) throws IOException {

        // always written using UTF-8 encoding
        char separator;
        OutputStreamWriter osWriter = new OutputStreamWriter( os, "UTF-8" );
        osWriter.write( "# ENCODING=UTF-8\n" ); // notify of encoding
        
        if( header != null ) {
            osWriter.write( header );
            osWriter.write( '\n' );
            osWriter.flush();
        }

        String key;
        String value;

        Enumeration keys = propertyNames();
        while( keys.hasMoreElements() ) {
            key = (String)keys.nextElement();
            value = getProperty( key );
            separator = findSeparator( value );
            osWriter.write( key );
            osWriter.write( '=' );
            osWriter.write( separator );
            osWriter.write( value );
            osWriter.write( separator );
            osWriter.write( '\n' );
            osWriter.flush();
        }

        osWriter.flush();

        return;
    }

    // ------------------------------- saving ---------------------------------------
    public void recSave( OutputStream outStream, String header ) {
        String s = "# THIS IS A GENERATED FILE. DO NOT EDIT !!!\n";
        if( header != null )
            s = s + header;

        try {
            IMSave( outStream, s );
        } catch( IOException ex ) {
            debug( "IOException " + ex.getMessage() );
        }
    }

    // ----------------------------------------------------------------------------
    public void recSave( OutputStream outStream ) {
        recSave( outStream, null );
    }

    // ----------------------------------------------------------------------------
    public void recWrite( String propertyFile, String header ) {
        // properties read only in part are not written back over their file
        if( !m_isComplete )
            return;
        File parentDir = new File( propertyFile ).getParentFile();
        if( parentDir != null && !parentDir.exists() )
            parentDir.mkdirs();

        try {
            OutputStream outFile;
            outFile = new FileOutputStream( propertyFile );
            recSave( outFile, header );
            outFile.close();
        } catch( FileNotFoundException e ) {
            Helper.DEBUG( "IMProperties:recWrite", Helper.throwable2String( e ) );
        } catch( IOException e ) {
            Helper.DEBUG( "IMProperties:recWrite", Helper.throwable2String( e ) );
        }
    }

    // ----------------------------------------------------------------------------
    public void recWrite( String propertyFile ) {
        recWrite( propertyFile, null );
    }

    // -------------------------- tokenize/assemble -----------------------------------
    // --------------------------------------------------------------------------------
    public static String[] tokenize( String s ) {
        return tokenize( s, "\n" );
    }

    // ----------------------------------------------------------------------------
    public static String[] tokenize( String s, String delim ) {
        StringTokenizer strTokenizer = new StringTokenizer( s, delim );
        List tokenList = new ArrayList();
        String tok;
        while( strTokenizer.hasMoreTokens() ) {

            tok = strTokenizer.nextToken();
            if( tok.endsWith( "\r" ) )
                tok = tok.substring( 0, tok.length() - 1 );

            tokenList.add( tok );
        }

        return ( (String[])tokenList.toArray( new String[0] ) );
    }

    // ----------------------------------------------------------------------------
    public static String assemble( String[] ta ) {
        return assemble( ta, "\n" );
    }

    // ----------------------------------------------------------------------------
    public static String assemble( String[] ta, String delim ) {
        StringBuffer sb = new StringBuffer();
        String s;

        for( int i = 0; i < ta.length; i++ ) {
            s = ta[i];
            sb.append( delim + s );
        }

        s = sb.toString();
        if( sb.length() > 0 )
            s = sb.substring( delim.length() );

        return s;
    }

    // -------------------------------------------------------------------------------
    // ------------------- file value operations -------------------------------------
    public static String readValueFromFile( String fileName, String key ) {
        return ( readValueFromFile( fileName, key, DEFMODE_IMPB ) );
    }

    // ----------------------------------------------------------------------------
    public static String readValueFromFile( String fileName, String key, String defaultVal ) {
        return ( readValueFromFile( fileName, key, DEFMODE_IMPB, defaultVal ) );
    }

    // ----------------------------------------------------------------------------
    public static String[] readValuesFromFile( String fileName, String key ) {
        return ( readValuesFromFile( fileName, key, DEFMODE_IMPB ) );
    }

    // ----------------------------------------------------------------------------
    public static String readValueFromFile( String fileName, String key, int mode ) {
        return readValueFromFile( fileName, key, mode, "" );
    }

    // ----------------------------------------------------------------------------
    public static String readValueFromFile( String fileName, String key, int mode, String defaultValue ) {
        IMProperties props = new IMProperties();
        props.recRead( fileName, mode );
        return props.getProperty( key, defaultValue );
    }

    // ----------------------------------------------------------------------------
    public static String[] readValuesFromFile( String fileName, String key, int mode, String[] defaultValue ) {
        return ( tokenize( readValueFromFile( fileName, key, mode, assemble( defaultValue ) ) ) );
    }

    // ----------------------------------------------------------------------------
    public static String[] readValuesFromFile( String fileName, String key, String[] defaultValue ) {
        return ( tokenize( readValueFromFile( fileName, key, DEFMODE_IMPB, assemble( defaultValue ) ) ) );
    }

    // ----------------------------------------------------------------------------
    public static String[] readValuesFromFile( String fileName, String key, int mode ) {
        return ( tokenize( readValueFromFile( fileName, key, mode ) ) );
    }

    // ----------------------------------------------------------------------------
    public static void setValueInFile( String fileName, String key, String value ) {
        IMProperties props = new IMProperties();
        props.recRead( fileName );
        props.setProperty( key, value );
        props.recWrite( fileName );
    }

    // ----------------------------------------------------------------------------
    public static void setValuesInFile( String fileName, String key, String[] values ) {

        StringBuffer sb = new StringBuffer();
        String delim = "\n";

        for( int i = 0; i < values.length; i++ ) {
            sb.append( delim + values[i] );
        }

        String ss = sb.toString();
        if( sb.length() > 0 )
            ss = sb.substring( delim.length() );

        IMProperties props = new IMProperties();
        props.recRead( fileName );
        props.setProperty( key, ss );
        props.recWrite( fileName );
    }

    // ----------------------------------------------------------------------------
    public static void removeValueFromFile( String fileName, String key ) {
        IMProperties props = new IMProperties();
        props.recRead( fileName );
        props.remove( key );
        props.recWrite( fileName );
    }

    // ----------------------------------------------------------------------------
    // read value for a key and return its result set
    public Set<String> getValueSet( String key ) {
        Set<String> resultSet = new HashSet<String>();
        String property = getProperty( key );
        if( property == null ) {
            return resultSet;
        }
        resultSet.addAll( Arrays.asList( tokenize( property ) ) );
        return resultSet;
    }

    @Override
    public String toString() {
        String tmp = super.toString() + ":";
        Enumeration e = keys();
        while( e.hasMoreElements() ) {
            String key = (String)e.nextElement();
            tmp += "\n  " + key + " -> " + getProperty( key );
        }
        return tmp;
    }
}
