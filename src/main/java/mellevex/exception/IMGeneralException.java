package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * An exception that carries what an error page needs: the session, an HTML message, a title and
 * the page (name and URL) to return to.
 */

public class IMGeneralException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Being transient, the session is not serialized; after deserialization getSession returns
     * null.
     */
    private final transient IMSession m_session;
    private final String m_returnPage;
    private final String m_title;
    private final String m_returnUrl;

    /**
     * message is the HTML message; the other three describe the error page and the way back.
     */
    public IMGeneralException( IMSession imSession, String message, String returnPage, String title, String returnUrl ) {
        super( message );
        m_session = imSession;
        m_returnPage = returnPage;
        m_title = title;
        m_returnUrl = returnUrl;
    }

    public IMSession getSession() {
        return m_session;
    }

    public String getReturnPage() {
        return m_returnPage;
    }

    public String getTitle() {
        return m_title;
    }

    public String getReturnUrl() {
        return m_returnUrl;
    }
}
