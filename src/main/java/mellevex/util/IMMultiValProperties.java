package mellevex.util;

/** IMProperties whose values may be lists, stored newline-joined as IMProperties.assemble does. */

public class IMMultiValProperties extends IMProperties {

    /**
     * Fixed so that serialized instances stay readable as long as the stored fields do not change.
     */
    static final long serialVersionUID = 0;

    /** Stores values joined by newlines; a null array removes the key. */
    public void setPropertyArray( String key, String[] values ) {
        if( values == null )
            remove( key );
        else
            setProperty( key, assemble( values ) );
    }
}
