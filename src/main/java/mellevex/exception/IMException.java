package mellevex.exception;

/** The product's general checked exception; the message is shown to the user or logged. */

public class IMException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * No cause is kept, so callers copy the cause's message into the text.
     */
    public IMException( String message ) {
        super( message );
    }
}
