package mellevex.jsputil;

import mellevex.dicom.DicomMediaSession;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.MessageBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.Format;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class CDBurnToolbox
{
	/**
	 * Rotational indicator.
	 */
	private static final String[] INDICATORS = {"-", "\\\\", "|", "/"};

	/**
	 * Position of the actual indicator.
	 */
	private static int INDICATOR_POS = 0;

	/**
	 * Constant marker string.
	 */
	public static final String CHS = "fn34pot8h20thcc34u1c1wui";

	/**
	 * Gives the next indicator in the rotational list.
	 * @return the next indicator
	 */
	public static synchronized String getNextIndicator()
	{
		if (INDICATOR_POS == INDICATORS.length)
			{
				INDICATOR_POS = 0;
			}

		// Hands out the current entry and advances the position; it wraps to 0 once it reaches the
		// end. The method is synchronized because the position is shared by all callers.
		return INDICATORS[INDICATOR_POS++];
	}


	/**
	 * Show a progress bar on the burning page. It is depending on the value and maxValue (as percent).
	 * @param value current position
	 * @param maxValue maximal position
	 * @param session IMSession
	 * @return table which depicts the current progress position
	 */
	public static String writeProgress(double value, double maxValue, IMSession session)
	{
		// Percentage truncated toward zero. For example, value 30 and maxValue 120 give 25, and
		// value 29.9 gives 24. A value above maxValue gives more than 100.
		long progressTmp = (long) ((value * 100) / maxValue);

		String rc = "";
		rc += "<table border=1 width=60% cellspacing=0 cellpadding=0><tr><td>";
		rc += "\t<table border=0 cellspacing=0 cellpadding=0 width=\"100%\">";
		rc += "\t\t<tr style=\"height:10px\">";
		// The two cells are sized as progressTmp% and (100 - progressTmp)%, so together they
		// always add up to 100.
		rc += "\t\t\t<td id='progress1' class=BgSort1 style=\"width: " + progressTmp + "%;\"/>";
		rc += "\t\t\t<td id='progress2' style=\"width: " + (100 - progressTmp) + "%;\"/>";
		rc += "\t\t</tr>";
		rc += "\t</table></td></tr>";
		rc += "</table>";
		return rc;
	}

	/**
	 * Writes the JavaScript function setProgress(id, progress) which updates a progress bar with the given id.
	 * html example:
	 * <pre><table border=1 width=60% cellspacing=0 cellpadding=0>
	 * <tr><td>
	 * <table border=0 cellspacing=0 cellpadding=0 width=\"100%\">
	 * <tr style="height:10px">
	 * <td id="progressC1" class=BgSort1 style="width: 0%;"/>
	 * <td id="progressC2" style="width: 100%;"/>
	 * </tr>
	 * </table></td></tr>
	 * </table></pre>
	 * @param out Writer
	 * @throws IOException in case of problems with Writer
	 * @see #printProgressBar(Writer,String)
	 */
	public static void printProgressJS(Writer out) throws IOException
	{
		out.write("function setProgress( id, progress ) {\n");
		// Element ids are 'progress' + id + '1' and '2'. They must match the ids written by
		// printProgressBar.
		out.write("\tvar progr1 = document.getElementById( 'progress' + id + '1' );\n");
		out.write("\tvar progr2 = document.getElementById( 'progress' + id + '2' );\n");
		out.write("\tprogr1.style.width = progress + '%';\n");
		out.write("\tprogr2.style.width = (100 - progress) + '%';\n");
		out.write(" }\n");
	}	// printProgressJS()

	/**
	 * Html prints a progress bar with the given idprefix.
	 * In order to use it with JavaScript {@link #printProgressJS(Writer)} must be called previously.
	 * html example:
	 * <pre><table border=1 width=60% cellspacing=0 cellpadding=0>
	 * <tr><td>
	 * <table border=0 cellspacing=0 cellpadding=0 width=\"100%\">
	 * <tr style="height:10px">
	 * <td id="progressC1" class=BgSort1 style="width: 0%;"/>
	 * <td id="progressC2" style="width: 100%;"/>
	 * </tr>
	 * </table></td></tr>
	 * </table></pre>
	 * @param body Writer
	 * @param idPrefix prefix of the id
	 * @throws IOException in case of problems with Writer
	 * @see #printProgressJS(Writer)
	 */
	public static void printProgressBar(Writer body, String idPrefix) throws IOException
	{
		body.write("<table border=1 width=60% cellspacing=0 cellpadding=0><tr><td>\n");
		body.write(" <table border=0 cellspacing=0 cellpadding=0 width=\"100%\">\n");
		body.write("  <tr style=\"height:10px\">\n");
		// Starts at 0% filled. setProgress changes both cells through these ids.
		body.write("   <td id=\"progress" + idPrefix + "1\" class=BgSort1 style=\"width: 0%;\"/>\n");
		body.write("   <td id=\"progress" + idPrefix + "2\" style=\"width: 100%;\"/>\n");
		body.write("  </tr>\n");
		body.write(" </table></td></tr>\n");
		body.write("</table>\n");
	}	// printProgressBar()

	/**
	 * Prepares a burning. Detects if burn is possible, if not, gives the problem and correcting options back.
	 * @param session IMSession
	 * @param id ID
	 * @param cBack2 cBack2
	 * @return true if ready to burn, false otherwise
	 * @throws Exception in case of problems with the component or Writer
	 */
	public static boolean prepareBurn(IMSession session, String id, String cBack2) throws Exception
	{
		// check if the cdimage.iso exists
		if (!new File(IMEnvBase.getEnv("TMP") + "/mediasession_" + id + "/content/cdimage.iso").exists())
			{
				MessageBox mbox = new MessageBox("Burn error", "25%");
				mbox.setMessage("ISO file not found.");
				mbox.addButton(new Button(cBack2, "BUTTON_CANCEL", "BUTTON_NULL"));
				session.out.println( "<body><center>" );
				mbox.print(session.out);
				session.out.println( "</center>" );
				return false;
			}

		// be sure we have no leftover --> remove log now
		File detectLog = new File(IMEnvBase.getEnv("TMP") + "/mediasession_" + id + "/cddetect.log");
		// The old log is removed first, so finding the file after the script has run proves this
		// run wrote it.
		if (detectLog.exists())
			{
				detectLog.delete();
			}

		String[] cmd 	= new String[2];
		cmd[0]			= IMEnvBase.getEnv( "HOME" ) + "/component/cd/cddetect.sh";
		cmd[1]			= id;
		String envTMP[]	= new String[1]; // each element is a "XXX=yyyy"
		envTMP[0]		= "HOME=" + IMEnvBase.getEnv( "HOME" );

		Process p 			= Runtime.getRuntime().exec( cmd );
		InputStream iStream = p.getInputStream();
		InputStream eStream = p.getErrorStream();

		p.waitFor();				// wait until finished

		File fDLOG = new File( detectLog.getPath() );
		// A missing log means detection produced nothing. The exception carries whatever output
		// was still buffered and the exit code.
		if( !fDLOG.exists() )
			{
				String stdout = "";
				while (iStream.available() > 0) stdout += (char) iStream.read();
				String error = "";
				while (eStream.available() > 0) error += (char) eStream.read();

				/** @todo i40n */
				throw new IMException( "CD detection (" + cmd[0] + " " + cmd[1] + ") seems to fail without a word, \nor writing the logfile failed!" +
					"<br> input=\"" + stdout + "\"" +
					"<br> error=\"" + error + "\"" +
					"<br> exitCode=" + p.exitValue() );

			}

		// The process is destroyed only after its output and the log were checked.
		p.destroy(); // destroy all streams now
		boolean erasable = false;
		int freeBlocks = 0;
		long minutes = -1;
		BufferedReader reader = null;
		try
			{
				// The log was shown to exist just above, so the swallowed FileNotFoundException is
				// not expected here.
				reader = new BufferedReader( new FileReader( fDLOG ) );
			}
		catch( FileNotFoundException fnf )
			{
			}

		String line = reader.readLine();
		// Lines are read until one starts with "done." or the file ends.
		while( line != null && !line.startsWith( "done." ) )
			{
				// The test is > 0, not > -1, so "erasable" at the very start of a line is not
				// counted.
				if( line.indexOf( "erasable" ) > 0 )
					{
						erasable = true;
					}
				else if( line.indexOf( "first:" ) > -1 )
					{
						// Example: "first: 100 last 200" leaves "100 last 200". The text before
						// "last" parses as 100 and the text after it as 200, so freeBlocks = 200 -
						// 100 + 1 = 101.
						int pos = line.indexOf( "first:" );									 // find the start position behind relevant block information
						// Skips the six characters of "first:".
						pos += 6;
						String residual = line.substring( pos ).trim();						 // get block information and remove whitespaces
						pos = residual.indexOf( "last" );									 // find the position of the last block number
						int first = 0;
						int last = 0;
						try
							{
								first = Integer.parseInt( residual.substring( 0, pos - 1 ).trim() ); // read first blocknumber (start)
								// If parsing "last" fails, last equals first, so freeBlocks
								// becomes 1. If "first" fails too, both stay 0 and freeBlocks is
								// still 1. Any "first:" line therefore marks the medium as not
								// empty.
								last = first;

								last = Integer.parseInt( residual.substring( pos + 4 ).trim() ); // read last blocknumber (end)
							}
						catch( Exception ex )
							{
							}

						freeBlocks = last - first + 1;
					}
				else if( line.indexOf( "ATIP start" ) > -1 )
					{
						// convert the ATIP start time (mm:ss)
						String m = line.substring( line.indexOf( "(" ) + 1, line.indexOf( "/" ) );
						// Worked example for an ATIP value of "(79:59/...": 79 * 70 = 5530, (59 *
						// 70) / 60 = 68 with integer division, and (5530 + 68) / 8 = 699. Only the
						// sign of minutes is checked later, so any parsed ATIP line marks a medium
						// as present.
						minutes = Long.parseLong( m.substring( 0, m.indexOf( ":" ) ) ) * 70;
						minutes += ( Long.parseLong( m.substring( m.indexOf( ":" ) + 1 ) ) * 70 ) / 60;
						minutes = minutes / 8;
					}

				line = reader.readLine();
			}
		reader.close();

		// A medium counts as ready only when no "first:" line was seen (freeBlocks stays 0) and an
		// ATIP line was parsed (minutes >= 0).
		if( freeBlocks > 0 || minutes < 0 )
			{
				// Not empty or problems at all
				MessageBox problemBox = new MessageBox( LocalizedMessage.getSimpleMessage("GENERAL_BURNING_PROBLEM"), "25%" );

				// Neither an ATIP line nor a "first:" line in the log is reported as no medium in
				// the drive.
				if( minutes < 0 && freeBlocks == 0 )
					{
						problemBox.setMessage( LocalizedMessage.getSimpleMessage("EXCEPTION_CDBURNTOOLBOX_NO_MEDIUM_FOUND_IN_DRIVE") );
					}
				else if( erasable )
					{
						problemBox.setMessage( LocalizedMessage.getSimpleMessage("EXCEPTION_CDBURNTOOLBOX_NEMPTY_RW_MEDIUM") );
					}
				else
					{
						problemBox.setMessage( LocalizedMessage.getSimpleMessage("EXCEPTION_CDBURNTOOLBOX_NEMPTY_NON_RW_MEDIUM") );
					}

				// Reloading the page runs the whole detection again.
				problemBox.addButton( new Button("javascript:location.reload();", "BUTTON_RETRY", "BUTTON_NULL") );

				if( erasable )
					{
						// The leading #\" ends the link target, so the rest becomes an onClick
						// handler, provided the button writes its link inside a double-quoted
						// attribute.
						problemBox.addButton( new Button("#\" onClick=\"javascript:window.open('erase.jsp', '', popupArgs);", "BUTTON_ERASE_MEDIUM", "BUTTON_NULL") );
					}

				problemBox.addButton( new Button("javascript:self.history.back();", "BUTTON_BACK", "BUTTON_NULL") );

				session.out.println( "<body><center>" );
				problemBox.print(session.out);
				session.out.println( "</center>" );
				return false;
			}
		else
			{
				// Empty
				return true;
			}
	}

	/**
	 * Calls doBurn.sh component.
	 * @param dirID ID
	 * @param patched boolean
	 * @throws Exception if an Exception occurred
	 */
	public static void doBurn(String dirID, boolean patched) throws Exception
	{
		String[] cmd	= new String[2];
		cmd[0]		= null;
		cmd[1]		= dirID;

		if( patched )
			{
				cmd[0] = "/home/devuser/bin/doBurn.sh";
			}
		else
			{
				cmd[0]		= IMEnvBase.getEnv( "HOME" ) + "/component/cd/doBurn.sh"; 	// command + parameter
			}
		/**
		 * @todo Sanity check for the command to execute! Is it in the $HOME/components directory
		 * of all components. Check fails than the component could not be executed (insecure system call)?
		 */
		Process p 			= Runtime.getRuntime().exec( cmd );
		InputStream iStream = p.getInputStream();
		InputStream eStream = p.getErrorStream();

		String stdout = "";
		while (iStream.available() > 0) stdout += (char) iStream.read();

		String error = "";
		while (eStream.available() > 0) error += (char) eStream.read();

		try
		{
			// Gives the script one second to fail early before its state is checked.
			Thread.sleep( 1000 );
		}
		catch( InterruptedException ignore )
		{
		}

		try
		{
			// exitValue() returns only if the script has already ended. Any exit within the first
			// second, including exit code 0, is reported as a failure.
			p.exitValue();
			String command = cmd[0];
			for (int i = 1; i < cmd.length; i++) command += " " + cmd[i];
			throw new IMException( "CD burning (" + command + ") seems to fail without a word, " +
				"<br>or writing the logfile failed!!!" +
				"<br> input=\"" + stdout + "\"" +
				"<br> error=\"" + error + "\"" +
				"<br> exitCode=" + p.exitValue() );
		}
		catch( IllegalThreadStateException still_running )
		{
			// still running: burning is in progress
		}
	}

	/**
	 * Ask the user if he really wants to erase the medium. Offer two possibilities: fast erase and a full erase (scanning).
	 * @param session IMSession
	 * @throws IOException in case of problems with Writer
	 */
	public static void confirmErase(IMSession session) throws IOException
	{
		String content		= "<center>"
			+ "<form>\n";
		session.out.println( content );
		content		= "<H2>WARNING: All data will be unrecoverably erased from this rewritable medium!</H2>"
			+ "<input type=\"radio\" name=\"cType\" value=\"fast\" CHECKED>Fast erase&nbsp;&nbsp;&nbsp;&nbsp;\n"
			+ "<input type=\"radio\" name=\"cType\" value=\"full\">Full erase<br>\n";
		MessageBox mbox = new MessageBox("Erase medium confirmation", "100%");

		mbox.setMessage(content);
		mbox.addButton(new Button(JSHelper.getJsInputLocalizedButton(session, "BUTTON_ERASE_MEDIUM", "cConfirm", "confirmed")));
		mbox.addButton(new Button("javascript:window.close()", "BUTTON_CANCEL", "BUTTON_NULL"));
		mbox.print(session.out);
		session.out.println( "</form></center>" );
	}

	/**
	 * Executes the erasing of the medium as an external process (component doErase.sh)
	 * and prints a "we are working" feedback until it has finished.
	 * @param session IMSession
	 * @throws IOException in case of problems with Writer
	 */
	public static void doErase(IMSession session) throws IOException
	{
		String cType 	= session.request.getParameter( "cType" );
		// Only the two listed values are accepted. This keeps the script argument and the echoed
		// text to known values.
		if( !"fast".equals( cType ) && !"full".equals( cType ) )
			{
				throw new IOException( "Unsupported erase type, expected 'fast' or 'full'." );
			}
		String content	= "<center>Erasing (" + escapeHtml( cType ) + ") of medium started, this may take a long time.<BR>";

		String[] cmd	= new String[2];
		cmd[0]		= IMEnvBase.getEnv( "HOME" ) + "/component/cd/doErase.sh"; 	// command + parameter
		cmd[1]		= cType;

		session.out.println( content );

		Process p 			= Runtime.getRuntime().exec( cmd );

		session.out.println( "</center>" );

		// todo: call a monitor thread to count the time for the message out.println()
		while( !isFinished(p) )
			{
				session.out.print( " >" );			// fake monitor
				session.out.flush();				// be sure to write to network

				try
					{
						Thread.sleep( 1000 );		// fake monitor
					}
				catch( InterruptedException sleeping )
					{
					}
			}

		p.destroy();

		session.out.println( "<br><center><h2>Finished.</h2>" );
		// Reloads the opener page so it can detect the erased medium, then closes this popup after
		// a one-second pause.
		session.out.println( "<script language=\"JavaScript\">window.opener.location.reload();</script>" );
		session.out.flush(); // send

		try
			{
				Thread.sleep( 1000 );  // wait a second until the message reaches the client
			}
		catch( InterruptedException sleeping )
			{
			}

		session.out.println( "<script language=\"JavaScript\">window.close();</script>" );
		session.out.flush();  // send
	}

	/**
	 * Is the Process p finished.
	 * @param p process
	 * @return true if finished, false otherwise
	 */
	private static boolean isFinished(Process p)
	{
		// exitValue() throws IllegalThreadStateException while the process is still running, so an
		// exception here means not finished.
		boolean rc = false;
		try
		{
			p.exitValue();
			rc = true;
		}
		catch( IllegalThreadStateException still_running )
		{
		}
		return rc;
	}

	/**
	 * Ask the user if he really wants to burn an empty medium. The medium is empty if cddetect.sh component found it that way.
	 * @param session IMSession
	 * @param cBack2 cBack2
	 * @throws IOException in case of problems with Writer
	 */
	public static void confirmBurn(IMSession session, String cBack2) throws IOException
	{
		session.out.println( "<center><form method=\"post\">" );
		Enumeration parameterNames = session.request.getParameterNames();

		// Every request parameter is re-posted as an escaped hidden field, so confirming resubmits
		// the same request plus cBurn.
		while( parameterNames.hasMoreElements() )
			{
				String name = (String) parameterNames.nextElement();
				String value = session.request.getParameter( name );
				session.out.println( "<input type=\"hidden\" name=\"" + escapeHtml( name ) + "\" value=\"" + escapeHtml( value ) + "\">" );
			}

		String content = "<H2>Empty medium found, You can start the burning now.</H2>";
		MessageBox mbox = new MessageBox("Burning confirmation", "30%");

		mbox.setMessage(content);
		mbox.addButton(new Button(JSHelper.getJsInputLocalizedButton(session, "BUTTON_OK", "cBurn", "confirmed")));
		mbox.addButton(new Button(cBack2, "BUTTON_CANCEL", "BUTTON_NULL"));
		mbox.print(session.out);
		session.out.println( "</form></center>" );
	}

	/**
	 * Escapes text for use in HTML content and attribute values.
	 * @param text the text, may be null
	 * @return the escaped text
	 */
	private static String escapeHtml( String text )
	{
		// Null becomes the text "null", the same result as string concatenation. The & is replaced
		// first so that the entities added afterwards are not escaped again.
		if( text == null ) return "null";
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
			.replace( "\"", "&quot;" ).replace( "'", "&#39;" );
	}

	/**
	 * This function looks for a cdlog file of the MediaID
	 * and returns a string containing the important parameters.
	 * @param mediaID the ID
	 * @return the parameters, or null if not found
	 * @throws IOException in case of problems with a stream
	 */
	public static String getCompilationParams( String mediaID ) throws IOException
	{
		// look for section
		FilterCdImageNames cdlogFilter = new FilterCdImageNames( "cdlog" );
		File tmpDir = new File( IMEnvBase.getEnv( "TMP" ) );

		File[]cdlogs = tmpDir.listFiles( cdlogFilter );
		String fileName = null;
		for( int i = 0; i < cdlogs.length; i++ )
		{
			fileName = cdlogs[i].getName();
			// Drops the first five characters (the length of "cdlog") and the last four. For
			// example, "cdlogX1Y2.txt" gives "X1Y2".
			String nameField = fileName.substring( 5, fileName.length() - 4 );
			if( mediaID.equals( nameField ) )
			{
				// correct mediaID exists, try to extract the parameters here
				String returnValue = getCompilationParams( new File( IMEnvBase.getEnv( "TMP" ) + "/" + fileName ) );
				// A matching file with no usable first line does not end the search; the next
				// match is tried.
				if( returnValue != null ) return returnValue;
			}
		}
		return null; // no returnValue found in all files --> mediaID not found at all
	}

	public static String getCompilationParams( File infile ) throws IOException
	{
		FileInputStream fis = null;
		byte[]buffer = new byte[ 1024 ];
		String infileContent = null;
		fis = new FileInputStream( infile );

		int len = 0;
		int offset = 0;
		StringBuffer content = new StringBuffer();

		// Reading stops after the first chunk that contains a newline, because only the first line
		// is used.
		while( -1 != ( len = fis.read( buffer ) ) )
		{
			String part = new String( buffer, offset, len );
			content.append( part );
			if( part.indexOf( '\n' ) > -1 )
			{
				break;
			}
		}
		infileContent = content.toString();
		content = null;
		fis.close();

		if( infileContent != null )
		{
			int pos = infileContent.indexOf( "\n" ); // look for end of line
			if( pos != -1 )
			{
				// Returns the first line without its first 16 characters. A file with no newline
				// gives null.
				return infileContent.substring( 16, pos );
			}
		}

		return null;
	}

	/**
	 * Gen a media ID. Form like "selfId_timeStamp_counter" (base 36), cut to the last 16 characters, upper case.
	 * @return mediaID
	 */
	public static String genMediaID()
	{
		String id = DotcomConfig.selfId();
		String tstamp = Long.toString( System.currentTimeMillis(), 36 );
		String counter = Integer.toString( Helper.getCounter(), 36 );

		// Keeps only the last four base-36 digits of the counter.
		if( counter.length() > 4 ) counter = counter.substring( counter.length() - 4 );

		// Every non-alphanumeric character of the selfId becomes an underscore.
		String outID = id.replaceAll( "[^\\p{Alnum}]", "_" ) + "_" + tstamp + "_" + counter;
		// Keeps the last 16 characters, so the timestamp and counter survive and the selfId is cut
		// from the left. With an 8-digit timestamp and a 4-digit counter, the tail
		// "_tttttttt_cccc" is 14 characters, leaving 2 characters of selfId.
		if( outID.length() > 16 ) outID = outID.substring( outID.length() - 16 );

		// Upper-casing also turns the lowercase base-36 letters into capitals.
		return outID.toUpperCase();
	}

	/**
	 * Print JavaScripts for the list of media (refresh-method, abort-function etc..)
	 * @param session IMSession
	 * @param thisJspName this JSP name
	 * @throws IOException in case of problems with Writer
	 */
	public static void printMediaListScripts( IMSession session, String thisJspName ) throws IOException
	{
		session.out.println( "<SCRIPT language=\"JavaScript\">" );
		session.out.println( "function jump(url) {" );
		session.out.println( "\tdocument.location=url;" );
		session.out.println( "}" );
		session.out.println( "" );
		session.out.println( "var shouldRefresh = true;" );
		session.out.println( "" );
		session.out.println( "function abort(id, thisPage) {" );
		// Refreshing is held off while the confirm dialog is open. doRefresh then reschedules
		// itself every 5000 ms instead of navigating away.
		session.out.println( "\tshouldRefresh = false;" );
		session.out.println( "\tif (confirm(\"" + LocalizedMessage.getSimpleMessage("CD_BURNCD_ABORT_SESSION_CONFIRM") + "\")) {" );
		session.out.println( "\t\tjump(\"deldir.jsp?id=\"+escape(id)+\"&cBack=\"+escape(thisPage));" );
		session.out.println( "\t}" );

		session.out.println( "\tshouldRefresh = true;" );
		session.out.println( "}" );
		session.out.println( "" );
		session.out.println( "function doRefresh(url) {" );
		session.out.println( "\tif (shouldRefresh) {" );
		session.out.println( "\t\tjump(url);" );
		session.out.println( "\t}" );
		session.out.println( "\telse {" );
		session.out.println( "\t\tsetTimeout(\"doRefresh('\"+url+\"')\", 5000);" );
		session.out.println( "\t}" );
		session.out.println( "}" );
		session.out.println( "setTimeout(\"doRefresh('" + thisJspName + "')\", 5000);" );
		session.out.println( "</SCRIPT>" );
	}

	/**
	 * Print the list of media sessions.
	 * An abort link is shown depending on the config file.
	 * @param session IMSession
	 * @param thisJspName String
	 * @param backJspName String
	 * @throws IOException in case of problems with Writer
	 */
	public static void printMediaListTable( IMSession session, String thisJspName, String backJspName ) throws IOException
	{
		Vector sessions = DicomMediaSession.getSessions();

		// With no session list, nothing is printed at all, not even the heading.
		if( sessions == null ) return; // no sessions to output

		session.out.print( "<B>" );
		session.out.print( LocalizedMessage.getSimpleMessage("CD_BURNCD_SESSIONS_DETECTED") );
		session.out.println( "</B><BR/><BR/>" );

		for( Iterator iter = sessions.iterator(); iter.hasNext(); )
		{
			DicomMediaSession mediaSession = (DicomMediaSession) iter.next();
			String tmpUser 	= mediaSession.getUser();
			String tmpDate	= mediaSession.getDateTime();
			String tmpID	= mediaSession.getId();

			session.out.println( LocalizedMessage.getCompoundMessage("CD_BURNCD_EXPORT_SESSION_STARTED_BY",
				new Format[]
				{
					null
				},
				new Object[]
				{
					tmpUser, tmpDate
				},
				true) );

			// Non-admins can see own jobs
			if( session.regID.equals( tmpUser ) || session.hasRight( "A" ) )
			{
				// Owner or admin gets a check link
				session.out.print( " <A href=\"#\" " );
				session.out.print( "onClick=\"window.open(" );
				session.out.print( "'burncd.jsp?cNoHeader=yes&id=" );
				session.out.print( tmpID );
				session.out.print( "&cBack=close.html&cBack2=" );
				session.out.print( backJspName );
				session.out.print( "','Session_" );
				session.out.print( tmpID );
				session.out.println( "','width=600,height=200,toolbars=no,resizeable=yes')\">[Check]</A> " );
			}

			// The abort link appears only for completed sessions, and only when
			// UserAbortsCDSession is "true" (the default is "false"). Sessions still running get
			// the in-progress text instead.
			if( mediaSession.isCompleted() )
			{
				// Abort job allowed?
				if( "true".equals( IMEnv.getConfigProperty( IMEnv.GUI_CONF, "UserAbortsCDSession", "false" ) ) )
				{
					session.out.print( " <A href=\"#\" " );
					session.out.print( "onClick=\"abort('" );
					session.out.print( tmpID );
					session.out.print( "', '" );
					session.out.print( thisJspName );
					session.out.println( "')\">[Abort]</A> " );
				}
			}
			else
			{
				session.out.println( LocalizedMessage.getSimpleMessage("CD_BURNCD_SESSION_IN_PROGRESS") );
			}
			session.out.println( "<BR/>" );
		}
	}

}
