/*
 * Renders and reads back a person-name search filter made of five part boxes (prefix, first,
 * middle, last, suffix) plus a strictness/negation control, optionally beside a select list of
 * preset options. input() builds the HTML table row, with personNameBox prefilling the boxes from
 * a stored name-filter string, and process() turns the posted fields back into a filter string
 * through IMFilterPNString. Both hand off to a legacy filter when the stored value or the posted
 * form is not in person-name form. The two id lists give the display order and the database order
 * of the same parts.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;
import mellevex.util.LocalizedMessage;
import mellevex.util.ValTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IMFilterPersonName extends IMFilter {

	private final IMFilter m_legacyFilter;	// filter prior to interface fix
	/**
	 * True only when the UsePersonNameFilter setting is exactly "false", which is also its
	 * default.
	 */
	private final boolean m_buseLegacy; 	// whether or not to use the former filter interface, without name filters
	/**
	 * True only when UsePersonNameFilter is exactly "true"; any other value leaves both flags
	 * false.
	 */
	private final boolean m_buseFullForm;	// whether or not to automatically place full forms of name filters in the boxes.
	
	/**
	 * Filled by the constructor, so the static name lookups below rely on an instance having been
	 * built first.
	 */
	private static Properties ID2NAME_MAP;

	/**
	 * Display order of the parts; the database order below swaps positions 0 and 3 (prefix and
	 * last name) and keeps the rest.
	 */
	private static String [] PART_ID_LIST = {"pr", "fr", "mi", "la", "su"};
	private static String [] DBPART_ID_LIST = {"la", "fr", "mi", "pr", "su"};
	
	public static String getNamePartId(int i) {
		if ( i >= PART_ID_LIST.length || i < 0 ) {
			throw new RuntimeException("IMFilterPersonName.getNamePartId called with invalid parameter: " + i);
		}
		return PART_ID_LIST[i];
	}
	
	public static String getNamePartIdDB(int i) {
		if ( i >= DBPART_ID_LIST.length || i < 0 ) {
			throw new RuntimeException("IMFilterPersonName.getNamePartIdDB called with invalid parameter: " + i);
		}
		return DBPART_ID_LIST[i];
	}
	
	public static String getNamePartName(int i) {
		return ID2NAME_MAP.getProperty(getNamePartId(i));
	}
	
	public static String getNamePartNameDB(int i) {
		return ID2NAME_MAP.getProperty(getNamePartIdDB(i));
	}
	
	/** constructor */
	public IMFilterPersonName(int filterMode) {
		super(filterMode);
		// Uses the filter of the type registered for the empty name as the fallback for
		// non-person-name values.
		m_legacyFilter = IMType.getTypeFor("").getFilter(filterMode);
		m_buseLegacy = "false".equals( IMEnv.getConfigProperty( IMEnv.GUI_CONF, "UsePersonNameFilter", "false" ) );
		m_buseFullForm = "true".equals( IMEnv.getConfigProperty( IMEnv.GUI_CONF, "UsePersonNameFilter", "false" ) );
		
		ID2NAME_MAP = new Properties();
		ID2NAME_MAP.put("pr", LocalizedMessage.getSimpleMessage("PN_PREFIX"));
		ID2NAME_MAP.put("fr", LocalizedMessage.getSimpleMessage("PN_FIRSTNAME"));
		ID2NAME_MAP.put("mi", LocalizedMessage.getSimpleMessage("PN_MIDDLENAME"));
		ID2NAME_MAP.put("la", LocalizedMessage.getSimpleMessage("PN_LASTNAME"));
		ID2NAME_MAP.put("su", LocalizedMessage.getSimpleMessage("PN_SUFIX"));
	}

	/** sets up text boxes */
	private String personNameBox(String boxName, String filterString, int filterMode) {
		if ( filterString == null ) {
			filterString = "";
		}
		IMFilterPNString theFilter = new IMFilterPNString();
		try {
			// If the string does not parse, it is retried as one quoted term; if that fails too,
			// the boxes are left empty.
			theFilter.parseFilterString( filterString );
		} catch ( IMException e ) {
			try {
				theFilter.parseFilterString( "\"" + filterString + "\"" );
			} catch ( IMException e2 ) {
				// Do nothing: we don't want to die for a malformed filter, just not populate.
			}
		}
		String cbAction = " onFocus='activatedFilter(\"" + boxName + "\", true)'";
		StringBuffer result = new StringBuffer(4096);
		result.append("<table border=0>\n");
		result.append("<tr><td nowrap>\n");
		// Strictness is -1 for a string not in person-name form, and is shifted up by 3 when the
		// filter is negated, so 1 negated becomes 4; process() undoes this shift.
		int gStrictness = theFilter.m_globalStrictness;
		if ( !IMFilterPNString.isFilterPNStyle( filterString ) ) {
			gStrictness = -1;
		} else {
			if ( theFilter.m_isGloballyNegated ) {
				gStrictness += 3;
			}
		}
		result.append(getCBPart("src", boxName, gStrictness));
		boolean largeMode = m_buseFullForm;
		// Indices 2, 3 and 4 in database order are middle, prefix and suffix, the same parts that
		// are hidden in compact mode, so a restriction on any of them forces all boxes to be
		// shown.
		if ( theFilter.isRestrictive(2)
			|| theFilter.isRestrictive(3)
			|| theFilter.isRestrictive(4) ) {
			largeMode = true;
		}
		for(int i = 0; i < PART_ID_LIST.length; i ++) {
			result.append("</td><td nowrap>");
			String partName = ID2NAME_MAP.getProperty(PART_ID_LIST[i]);
			// Prefix, middle name and suffix are the small parts in display order.
			boolean isSmall = (i == 0 || i == 2 || i == 4);
			StringBuffer partValue = new StringBuffer("");
			int dbId = i;
			// Maps display index to database index: 0 becomes 3 and 3 becomes 0, so display prefix
			// reads database "pr".
			if ( dbId == 0 || dbId == 3 ) {
				dbId = 3 - dbId;
			}
			IMFilterStringPart [] partArray = theFilter.getFilterStringParts( dbId );
			// Several terms for one part are joined with ";", the same delimiter process() splits
			// on.
			for(int j = 0; j < partArray.length; j ++) {
				if ( partValue.length() > 0 ) {
					partValue.append(";");
				}
				partValue.append(partArray[j].getContent( false, false ));
			}
			String value = Helper.htmlEncode(partValue.toString());
			if ( isSmall && !largeMode ) {
				// In compact mode a small part is posted as a hidden field holding "*" instead of
				// being shown.
				result.append("<INPUT type=hidden name=\"f" + boxName + "pn" 
						+ PART_ID_LIST[i] + "\" " + "value=\"*\">&nbsp;\n");
			} else {
				String widthSpec = " size=\"12\"";
				if ( isSmall ) {
					widthSpec = " size=\"3\"";
				}
				result.append(partName + ":<br>"
						+ "<INPUT type=text name=\"f" + boxName + "pn" 
							+ PART_ID_LIST[i] + "\" " + "value=\""+value+"\"" 
							+ cbAction + widthSpec + ">&nbsp;\n");
			}
		}
		result.append("</td></tr></table>\n");
		return result.toString();
	}
	
	/**
	 * Null old values follow the configuration; otherwise a value counts as legacy only if it is
	 * not person-name style but is plain search style.
	 */
	public boolean isLegacy(String oldStringValue) {
		return (
			oldStringValue == null
			&& m_buseLegacy
		)
		|| (
			oldStringValue != null
			&& !IMFilterPNString.isFilterPNStyle(oldStringValue)
			&& IMFilterString.isFilterSearchStyle(oldStringValue)
		);
	}
	
	/**  builds HTML for the filter
	 *    @param n name of quest attribute (i.e. "givenName" or "age");
	 *    @param val an HTML encoded string value, value of n for current subject
	 *            (for subdata, this is really values of n separated by the delimiter);
	 *    @param oldStringValue last value used in this filter box
	 */
	@Override
	public String input(String n, String val, String oldStringValue, Properties remConf) {
		if ( isLegacy(oldStringValue) ) {
			return m_legacyFilter.input(n, val, oldStringValue, remConf);
		}
		String label	= Helper.htmlEncode(remConf.getProperty( "UIName" ), true );
		StringBuffer rowContent = new StringBuffer("\n<TR>\n");
		rowContent.append("<TD class=BgContrast>&nbsp;&nbsp;"+label+" </TD>\n  ");
		boolean hasSelect = remConf.containsKey( "OptionsCounter" );
		String tdWidthSpec = hasSelect ? "" : "colspan=3 ";
		rowContent.append("<TD class=BgShadow "
				+ tdWidthSpec
				+ "nowrap>\n  "
		      + getRegisterFilterScript( n ) );
		// Only a person-name style string is used to prefill the boxes; anything else starts them
		// empty.
		String storedPNFilter = IMFilterPNString.isFilterPNStyle(oldStringValue) ? oldStringValue : null;
		rowContent.append( personNameBox( n, storedPNFilter, m_filterMode ) + "</TD>\n" );

      	if ( hasSelect ) {
      		rowContent.append("<td align=\"center\" class=BgLight width=\"20\"><i>"
      				+ LocalizedMessage.getSimpleMessage( "termOR" )
					+ "</i></td>\n");
			// build list of selected state
			List rememberList = null;
			// A non person-name old value is turned into the list of options to mark selected; a
			// negated filter puts "!" on the first entry only.
			if ( (null != oldStringValue)
			&& !IMFilterPNString.isFilterPNStyle(oldStringValue) )
			{
				rememberList = new ArrayList();
				IMFilterString fs = new IMFilterString();
				try {
					fs.parseFilterString(oldStringValue);
					IMFilterStringPart [] partList = fs.getFilterStringParts();
					if ( partList.length > 0 ) {
						rememberList.add((fs.isNegated() ? "!" : "") 
							+ partList[0].getContent(true, false));
						for(int i = 1; i < partList.length; i++) {
							rememberList.add(partList[i].getContent(true, false));
						}
					}
				} catch ( IMException e ) {
					// When the old value does not parse as a search string, it is split on ";"
					// instead.
					IMStringTokenizer imst = new IMStringTokenizer( oldStringValue, ';' );
					while ( imst.hasMoreTokens() ) {
						rememberList.add( imst.nextToken() );
					}
				}
			}
			// put down select box
			int optionsCount = 0;
			String optionCounter = remConf.getProperty( "OptionsCounter" );
			// A missing or non-numeric OptionsCounter gives zero options.
			try {
				optionsCount = Integer.parseInt( optionCounter );
			} catch (Throwable t) {
				optionsCount = 0;
			}
			String [] options = new String[optionsCount];
			for(int i = 0; i< optionsCount; i ++) {
				options[i] = remConf.getProperty( "Option_"+String.valueOf(i), "" );
			}
			rowContent.append(
	        	"<td class=BgShadow>"
	            + IMFilterSelect.selectBox(n, val, options, rememberList )
	            + "</td>" );
    
         }
      rowContent.append("</TR>\n");
      return rowContent.toString();
    }

    
	/***  actual filtering process
	*    @param name, same as in input
	*    @param request, standard request
	*    @param remConf, same as in input
	*/
	@Override
	public String process(String name, Map<String, String[]> request, Properties remConf) {
		// The last-name field ("la") marks that the person-name boxes were posted; without it the
		// legacy filter handles the request.
		if ( !request.containsKey("f" + name + "pn" + DBPART_ID_LIST[0]) ) {
			return m_legacyFilter.process(name, request, remConf);
		}
		int cbState = -1;
		// The first checkbox name found in the request decides the state; none found means the
		// select list was used.
		for(int i = 0; i < CBNAMES.length; i ++) {
			String cbn = getCBName("src", name, i);
			if ( request.containsKey(cbn) ) {
				cbState = i;
				break;
			}
		}
		if ( cbState == -1 ) {
			Helper.DEBUG("IMFilterPersonName.process", "select style, redirecting to IMFilterSelect");
			String selectFilter = IMFilterSelect.processSelect(name, request, remConf);
			Helper.DEBUG("IMFilterPersonName.process", "returning " + selectFilter);
			return selectFilter;
		}
		Helper.DEBUG("IMFilterPersonName.process", "search style");
		IMFilterPNString theFilter = new IMFilterPNString();
		// Reverses the shift made in personNameBox, so a state of 4 gives a negated filter with
		// strictness 1.
		boolean isNegated = cbState > 2;
		theFilter.setNegated( isNegated );
		theFilter.setStrict( isNegated ? cbState - 3: cbState );
		for(int i = 0; i < PART_ID_LIST.length; i ++) {
			// Field names are read in database order, so part index i here is a database index,
			// matching getFilterStringParts(dbId) in personNameBox.
			String [] value = request.get("f" + name + "pn" + DBPART_ID_LIST[i]);
			ValTokenizer vt = new ValTokenizer(value[0], ';', false);
			while ( vt.hasMoreTokens() ) {
				IMFilterStringPart isp = new IMFilterStringPart(theFilter);
				isp.setContent(vt.nextToken());
				theFilter.addFilterStringPart(i, isp);
			}
		}
		// The result is the filter string built from the negation flag, the strictness and every
		// collected part.
		return theFilter.generateFilterString();
	}

}
