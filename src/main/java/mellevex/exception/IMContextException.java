package mellevex.exception;

import mellevex.imsession.IMSession;
import mellevex.util.LocalizedMessage;

import java.text.Format;

/**
	An exception used for pages which require the session context to be set,
	but which was not found to be set.
*/

public class IMContextException extends IMGeneralException {

	/**
	 * Fixed serial version so the serialized form stays stable across builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	private boolean m_printHeader = true;
	/**
	* Constructor. The page which appears after this warning is resolved
	* is the cases index page.
	*/
	public IMContextException( String msg ) {
		// Defaults the return target to the cases index, given both as page name and as URL.
		this( null, msg, "cases/index.jsp", "/cases/index.jsp" );
	}
	/** Constructor used with only a return URL; no header is printed.
	*/
	public IMContextException( String msg, String retUrl ) {
		// With no page name, only the return URL is passed on to the base exception.
		this( null, msg, null, retUrl );
		// Set after the delegated constructor runs, so only this constructor turns the header off.
		m_printHeader = false;
	}
	/**
	* Constructor used when there is no good IMSession to work with.
	* pageName and pageUrl should contain the name of the page which
	* should appear after this warning is resolved, and the complete URL to that page.
	*/
	public IMContextException( String msg, String pageName, String pageUrl ) {
		this( null, msg, pageName, pageUrl );
	}

	/** Most generic exception, used when the IMSession is given its
	* full information.
	*/

	public IMContextException(
		IMSession imSession,
		String message,
		String returnPage,
		String returnUrl
	) {
		// The message is wrapped in closing then reopening font and h3 tags, so the surrounding
		// page markup stays balanced; a null message adds no H3 block.
		super(
			imSession,
	        "</font></h3><center>" + (message == null ? "" :
	             "<H3>" + message + "</H3><BR>"
	        ) +
	        LocalizedMessage.getCompoundMessage(
	            "EXCEPTION_CONTEXT_MISSING_TIP",
	            new Format [] { null },
	            new Object [] {
	                LocalizedMessage.getSimpleMessage(
	                    "BUTTON_BACK_TITLE" )
	            },
                false ) + "</center><h3><font COLOR=red>",
	        returnPage,
	        LocalizedMessage.getSimpleMessage( "PAGE_EXPIRED_TITLE" ),
	        returnUrl
	    	);
	}

	/**
	 * True unless the exception was built with the message and return URL constructor.
	 */
	public boolean printHeader() {
		return m_printHeader;
	}
}
