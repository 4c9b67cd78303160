package mellevex.imtables;

import mellevex.filters.IMFilter;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * base class for filtering and sorting on text file basis
 */
public abstract class TextFileResult extends Result implements Comparator<String[]> {

	/**
	 * array of result content (null on creation)
	 * - first index: row
	 * - second: column
	 */
	protected String[][] m_content;

	/**
	 * unique id for reference
	 */
	protected String m_resultID;

	/**
	 * fields that are in the order of  m_content
	 */
	protected String[] m_fields;

	/**
	 * Hash table for the field index
	 */
	protected Hashtable<String,Integer> m_field_index;

	/**
	 * search filters
	 */
	protected Properties m_filters;

	/**
	 * search filter array
	 */
	protected IMFilter[] m_filter_machine;

	/**
	 * meta data (fields, filters, sorts) of the text file
	 */
	protected TextFileMeta m_metaData;

	/**
	 * Sort type codes held in m_sortType; only equality with _NUM is tested, anything else sorts
	 * as text.
	 */
	static final int _NUM = 0;
	static final int _STR = 4;

	/**
	 * SortType of sorting rules
	 * indicating type of sort criteria
	 */
	protected int[] m_sortType; // _NUM or _STR

	/**
	 * index of sorting row
	 */
	protected int[] m_sortIndex;

	/**
	 * sort direction of sorting rules
	 */
	protected boolean[] m_isDescending;

	/**
	 * how many sorting rules on m_result ?
	 */
	protected int m_sortDepth;

	/**
	 * current position on result
	 */
	int m_currentRow;

	/**
	 * first row on this result page
	 */
	int m_firstRow;

	/**
	 * end row (exclusive) on this result page
	 */
	int m_endRow;

	/**
	 * remove text files?
	 */
	boolean m_cleanupOnClose = false;

	/**
	 * get hidden fields
	 * those fields which are in the filters, but not in the fields
	 */
	protected List<String> getHiddenFields() {
		List<String> ret = new Vector<String>();
		// Hidden fields are filter keys missing from the displayed fields; they are added as extra
		// columns so rows can still be filtered on them.
		if ( m_filters == null || m_filters.isEmpty() )  {
			return ret;
		}

		for ( Enumeration enumfilters = m_filters.propertyNames(); enumfilters.hasMoreElements(); ) {
			String fld = (String) enumfilters.nextElement();
			if ( ! m_field_index.containsKey( fld ) ) {
				ret.add( fld );
			}
		}
		return ret;
	}

	/**
	 * init object and load meta data
	 */
	protected void objectInit() {
		m_content = null;
		m_sortType = null;
		m_sortIndex = null;
		m_isDescending = null;
		m_sortDepth = 0;
		m_firstRow = 0;
		m_currentRow = 0;
		m_endRow = -1;
		
		m_filters = m_tableParams.getFilters();

		m_fields = this.getFields(m_tableParams.getFields());
		{
			Set<String> field_set = new HashSet<String>();
			m_field_index = new Hashtable<String,Integer>();
			// field_set is filled but never read afterwards.
			for (String f : m_fields) {
				if ( ! m_field_index.containsKey( f ) ) {
					field_set.add( f );
				}
			}
			// A duplicated field name keeps the index of its last occurrence.
			for ( int i = 0; i < m_fields.length; i++ ) {
				m_field_index.put( m_fields[i], new Integer( i ) );
			}

			// add hidden fields to m_fields and m_field_index
			List<String> hidlist = this.getHiddenFields();
			if ( ! hidlist.isEmpty() ) {
				// findex = index of free field in m_fields
				int findex = m_fields.length;
				String[] fs = new String[ m_fields.length + hidlist.size() ];
				for ( int i = 0; i < m_fields.length; i++ ) {
					fs[i] = m_fields[i];
				}
				while ( ! hidlist.isEmpty() ) {
					String h = hidlist.remove(0);
					fs[findex] = h;
					m_field_index.put( h, new Integer( findex ) );
					findex++;
				}
				m_fields = fs;

			}

		}

		m_resultID = m_tableParams.getResultID();
		// An ID holding path separators or a NUL is dropped, so the file name under TMP cannot
		// leave that folder.
		if ( ! isPlainResultID( m_resultID ) ) {
			m_resultID = null;
		}
		m_metaData = new TextFileMeta( m_resultID );
		m_metaData.load();
		this.DEBUG( m_metaData.getDebug() );

		this.DEBUG( "TextFileResult::objectInit() ResultID="+m_resultID );

		// If no usable content file matches, a new ID from the current time and a counter is used,
		// and written back to the table params so later requests reuse it.
		if ( ! this.checkTextFile() ) {
			// create a new result --> recreate file events
			m_resultID = System.currentTimeMillis() + "." + Helper.getCounter();
			// throw away all meta data info
			m_metaData = new TextFileMeta( m_resultID );
			m_tableParams.setResultID( m_resultID );

			this.DEBUG( "TextFileResult::objectInit() new ResultID="+m_resultID );
		} 

	}		

	/**
	 * check if we already have a valid text file
	 * @return true if yes, false otherwise
	 */
	protected boolean checkTextFile() {
		this.DEBUG( "TextFileResult::createTextFile()" );
		if ( m_resultID == null || ! isPlainResultID( m_resultID ) ) {
			this.DEBUG( "TextFileResult::createTextFile() m_resultID is null -> false" );
			return false;
		}
		// Content files are named TMP/txt.<resultID>.content; cleanup, readContent and
		// writeContent build the same name.
		String fname = IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + ".content";
		if ( ! new File( fname ).exists() ) {
			this.DEBUG( "TextFileResult::createTextFile() CONTENT file (" + fname + ") does not exist -> false" );
			return false;
		}
		if ( m_metaData == null ) {
			this.DEBUG( "TextFileResult::createTextFile() Meta Data is null -> false" );
			return false;
		}
		if ( m_fields == null ) {
			m_fields = m_tableParams.getFields();
		}
		String[] rfields = this.getFields( m_fields );
		String[] mfields = m_metaData.getFields();
		HashSet<String> resultFieldSet = new HashSet<String>();
		if ( rfields != null ) {
			for ( int i = 0; i < rfields.length; i++ ) {
				resultFieldSet.add( rfields[i] );
			}
		}
		HashSet<String> metaFieldSet = new HashSet<String>();
		if ( mfields != null ) {
			for ( int i = 0; i < mfields.length; i++ ) {
				metaFieldSet.add( mfields[i] );
			}
		}
		this.DEBUG( "TextFileResult::createTextFile() resultFieldSet: " + resultFieldSet.toString() );
		this.DEBUG( "TextFileResult::createTextFile() metaFieldSet: " + metaFieldSet.toString() );
		this.DEBUG( "TextFileResult::createTextFile() Does metaFieldSet contain all field from resultFieldSet? "
				+ metaFieldSet.containsAll( resultFieldSet ) );
		// A cached file is reusable only if its meta data lists every requested field (extra
		// stored fields do not matter) and it holds all rows, or those of the requested filters.
		return metaFieldSet.containsAll( resultFieldSet )
			&& ( m_metaData.getFilters().isEmpty() || this.isFilteredCorrectly() );
	}

	/**
	 * create text file
	 */
	protected abstract boolean createTextFile();
		
	/**
	 * if generated text files should be removed on close
	 */
	public void setCleanupOnClose( boolean b ) {
		m_cleanupOnClose = b;
	}

	/**
	 * remove temporary text file
	 */
	public void cleanup() {
		String dir = IMEnvBase.getEnv("TMP");
		if ( isPlainResultID( m_resultID ) ) {
			// remove content file
			String fname = dir + "/txt." + m_resultID + ".content";
			// The delete result is ignored; a missing file is not an error.
			new File( fname ).delete();
		}
		m_metaData.cleanup();
	}

	/**
	 * close session, cleanup temporary text files
	 */
	public void close() {
		if ( m_cleanupOnClose ) {
			this.cleanup();
		}
		super.close();
	}


	/**
	 * create a sorting result
	 */
	public int compare(String[] one, String[] two) {

		int res = 0;
		String str1;
		String str2;
		double dbl1;
		double dbl2;
		double resDbl;

		for (int n = 0; n < m_sortDepth; ++n) {

			str1 = null;
			try {
				// An index of -1 for an unknown sort field throws and is treated as a null value.
				str1 = one[m_sortIndex[n]];
			} catch (Throwable t) {
			}
			str2 = null;
			try {
				str2 = two[m_sortIndex[n]];
			} catch (Throwable t) {
			}

			if (m_sortType[n] == _NUM) { // _NUMERIC
				dbl1 = 0;
				dbl2 = 0;
				try {
					// Empty or non-numeric values sort as 0.
					dbl1 = Double.parseDouble(str1);
				} catch (Throwable t) {
				}
				try {
					dbl2 = Double.parseDouble(str2);
				} catch (Throwable t) {
				}

				resDbl = m_isDescending[n] ? (dbl2 - dbl1) : (dbl1 - dbl2);
				// The difference is rounded away from zero so that gaps below 1, such as 0.3,
				// still give a nonzero result instead of truncating to 0.
				res =
					(int) (0.0 < resDbl ? Math.ceil(resDbl)
							: Math.floor(resDbl));
			} else {
				// When only one side is present, the present value sorts after null ascending and
				// before it descending.
				if (str1 != null && str2 != null)
					res =
						m_isDescending[n] ? str2.compareToIgnoreCase(str1)
							: str1.compareToIgnoreCase(str2);
				else if (str1 != null)
					res = m_isDescending[n] ? -1 : 1;
				else if (str2 != null)
					res = m_isDescending[n] ? 1 : -1;
				else
					res = 0;
			}
			// Later sort rules only decide ties of the earlier ones.
			if (res != 0)
				break;
		}

		return res;
	}

	/**
	 * generate content
	 */
	protected void generateContent()  {
		/**
		 * - if file doesn't exit, create the damn thing
		 * - otherwise, if new field are needed, recreate
		 * - otherwise skip this step
		 */
		{
			if ( ! this.checkTextFile() ) {
				// recreate file
				if ( ! this.createTextFile() ) {
					return;
				}
			} else {
				// just refresh field_index
				String[] f = m_metaData.m_fields;
				for ( int i = 0; i < f.length; i++ ) {
					// The stored file's column order overrides the indexes built in objectInit,
					// because reading splits each line in that order.
					m_field_index.put( f[i], new Integer( i ) );
				}
				// reading and filtering take the columns of the stored file as well
				m_fields = f;
			}
		}


		/*******************
		 * read and process content
		 * - read content from text file
		 * - filter it, if necessary
		 * - sort it, if necessary
		 */
		this.readContent();


		// The file is rewritten only when filtering or sorting changed the content, so a cached
		// correct file is not rewritten.
		boolean serialize = false;

		// filter content, if necessary
		if ( ! this.isFilteredCorrectly() ) {
			this.filterContent();
			serialize = true;
		}

		// sort content
		if ( ! this.isSortedCorrectly() ) {
			this.sortContent();
			serialize = true;
		}

		// write final content
		if ( serialize ) {
			this.writeContent();
		}
	
	}

	/**
	 * read content from text file
	 */
	protected void readContent() {
		String line;

		try {
			if ( m_resultID == null || ! isPlainResultID( m_resultID ) ) {
				throw new Throwable();
			}

			Vector vline = new Vector();
			Object[] oline;

			String dir = IMEnvBase.getEnv("TMP");
			// read data
			BufferedReader br = null;
			{
				String fname = dir + "/txt." + m_resultID + ".content";
				br =
					new BufferedReader(
														 new FileReader(
																						new File(fname)));
			}
			while ( null != ( line = br.readLine() ) ) {
				// Rows get one slot per field; missing trailing tokens stay null and extra tokens
				// are ignored.
				String[] tmp = new String[ m_fields.length ];
				IMStringTokenizer it = new IMStringTokenizer(line, ' ');
				for ( int i = 0; i < tmp.length && it.hasMoreTokens(); i++ ) {
					tmp[i] = Helper.URLDecodeUTF8(it.nextToken());
					// The "\t.\t" marker written for empty values turns back into an empty string.
					if("\t.\t".equals(tmp[i])) {
						tmp[i] = "";
					}
				}
				vline.add( tmp );
			}
			br.close();

			m_content = (String[][])vline.toArray(new String[0][]);

		} catch ( Throwable t ) {
			m_content = null;
		}
	}

	/**
	 * write file
	 */
	protected void writeContent() {
		if ( m_resultID == null || m_content == null || ! isPlainResultID( m_resultID ) ) {
			return;
		}
		StringBuffer buf = new StringBuffer();
		for ( int i = 0; i < m_content.length; i++ ) {
			if ( m_content[i] == null ) {
				continue;
			}
			for ( int j = 0; j < m_content[i].length; j++ ) {
				String s = m_content[i][j];
				if(s == null||"".equals(s)) {
					// Null and empty values are written as an encoded marker so that every column
					// keeps a token on the space-separated line.
					buf.append(Helper.URLEncodeUTF8("\t.\t"));
				} else {
					buf.append(Helper.URLEncodeUTF8(s));
				}
				// Values are separated by single spaces with none after the last one; the URL
				// encoding keeps values from containing a raw space.
				if ( j < m_content[i].length - 1 ) {
					buf.append( ' ' );
				}
			}
			buf.append( '\n' );
		}
		Helper.writeTextFile(
												 IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + ".content",
												 buf.toString() );

		// Meta data is saved after the content, so it records the filters and sorts applied to
		// what was written.
		this.writeContentMeta();
	}
	
	protected boolean isFilteredCorrectly() {
		if ( m_resultID == null ) {
			this.DEBUG( "TextFileResult::isFilteredCorrectly() m_resultID is null -> false" );
			return false;
		}
		if ( m_metaData == null ) {
			this.DEBUG( "TextFileResult::isFilteredCorrectly() m_metaData is null -> false" );
			return false;
		}
		Properties mfilter = m_metaData.getFilters();
		if ( m_filters == null && mfilter == null ) {
			this.DEBUG( "TextFileResult::isFilteredCorrectly() both filters are null -> true" );
			return true;
		}
		if ( mfilter == null ) {
			this.DEBUG( "TextFileResult::isFilteredCorrectly() meta filter is null" );
		} else {
			this.DEBUG( "TextFileResult::isFilteredCorrectly() meta filter: "+mfilter.toString() );
		}
		if ( m_filters == null ) {
			this.DEBUG( "TextFileResult::isFilteredCorrectly() result filter is null" );
		} else {
			this.DEBUG( "TextFileResult::isFilteredCorrectly() result filter: "+m_filters.toString() );
		}
		// A null request filter against stored filters counts as unequal, so content is filtered
		// again, which filterContent then skips.
		boolean equal = m_filters != null && m_filters.equals( mfilter );
		this.DEBUG( "TextFileResult::isFilteredCorrectly() Are the filters equal? "+equal );
		return equal;
	}
	

	/**
	 * filter data
	 * - remove all not-conform entries
	 */
	protected void filterContent() {
		if ( m_content == null || m_filters == null
				 || m_filters.isEmpty() ) {
			return;
		}

		Vector vfine = new Vector();

		IMBaseFieldManager fm = (IMBaseFieldManager) m_fieldManager;
		for ( int i = 0; i < m_content.length; i++ ) {
			String[] line = m_content[i];
			if ( line == null ) {
				continue;
			}
			boolean passes = true;
			// A row is kept only if every column passes its filter; checking stops at the first
			// failure.
			for ( int j = 0; passes && j < line.length; j++ ) {
				passes = this.checkValue( fm, m_fields[j], line[j] );
			}
			if ( passes ) {
				// fine
				vfine.add( line );
			}

		}

		m_content = (String[][])vfine.toArray(new String[0][]);

		// The applied filters are stored so the next request with the same filters can skip
		// filtering.
		m_metaData.setFilters( m_filters );

	}
	

	/**
	 * check if result is correctly sorted
	 * if it's not sorted or sorted differently, we need
	 * to resort this.
	 */
	protected boolean isSortedCorrectly() {
		if ( m_resultID == null ) {
			// create only
			return false;
		}

		String[] sort = m_tableParams.getSort();
		// No sort requested counts as correct, even if the file was sorted earlier.
		if ( sort == null || sort.length == 0 ) {
			// no sorting, no need to do anything
			return true;
		}

		// compare with the sorts in m_metaData
		if ( m_metaData == null ) {
			return false;
		}

		return Arrays.equals( sort, m_metaData.getSorts() );
	}
	
	/**
	 * sort result according to conditions
	 */
	protected void sortContent() {
		if ( m_content == null ) {
			return;
		}
		
		String[] sort = m_tableParams.getSort();

		if (sort == null || sort.length == 0) {
			// no need to sort
			return;
		}

		// need to sort // field index
		IMBaseFieldManager fm = (IMBaseFieldManager) m_fieldManager;
		m_sortDepth = sort.length;
		m_sortType = new int[m_sortDepth];
		m_sortIndex = new int[m_sortDepth];
		m_isDescending = new boolean[m_sortDepth];

		for (int n = 0; n < m_sortDepth; ++n) {
			// correct fields
			String colid = sort[n].substring(2);
			String dbType = fm.getDbType(colid);

			m_isDescending[n] = sort[n].startsWith("d_");
			m_sortIndex[n] = this.getIndex( colid );

			// determine sort type
			m_sortType[n] =
				("INT".equals(dbType) || "FLOAT".equals(dbType)) ? _NUM
					: _STR;

		}

		// sort using compare()
		Arrays.sort( m_content, this );

		// preserve sort
		m_metaData.setSorts( sort );
	}
	
	/**
	 * write file with some informations on this result
	 */
	protected void writeContentMeta() {
		if ( m_metaData != null ) {
			m_metaData.save();
		}
	}
	
	/**
	 * constructor
	 */
	public TextFileResult(FieldManager fieldManager,
												TableParams tableParams, String[] requiredFields)
	{
		super(fieldManager, tableParams, requiredFields);
	}
	public TextFileResult(TableDescriptor descriptor) {
		super(descriptor);
	}

	/**
	 * count total results
	 */
	public int countAll() {
		if ( m_content == null ) {
			return 0;
		}
		return m_content.length;
	}

	/**
	 * rewind result
	 */
	public boolean generateResult() {
		this.DEBUG( "TextFileResult::generateResult()" );


		if ( m_content == null ) {
			this.generateContent();
		}
		if ( m_content == null ) {
			this.DEBUG( "TextFileResult::generateResult() returns false" );
			return false;
		}


		int page = m_tableParams.getPage();
		int pageSize = m_tableParams.getPageSize();

		if (pageSize == -1 || page == -1) {
			//unlimited
			m_firstRow = 0;
			m_endRow = m_content.length;
		} else {
			//show the required page
			m_firstRow = ((page - 1) * pageSize);
			m_endRow = Math.min(m_content.length, m_firstRow + pageSize);
		}

		// -1 means before the first row, so the first nextRow jumps to m_firstRow.
		m_currentRow = -1;
		return true;
	}

	/**
     * return the value
     */
	 protected String getFieldValue(String fieldWithSuffix, String def) {
		 String result = null;
		 try {
			 // An unknown field or row out of range throws and returns def.
			 result = m_content[ m_currentRow ][ this.getIndex( fieldWithSuffix ) ];
		 } catch ( Throwable t ) {
		 }
		 return ( null == result ) ? def : result;
	 }

	/**
     * return the value array
     * one element array
     */
	 protected String[] getFieldValues(String fieldWithSuffix) {
		 String d = this.getFieldValue( fieldWithSuffix, null );
		 if ( d == null ) {
			 return null;
		 }
		 String[] result = new String[1];
		 result[0] = d;
		 return result;
	 }

	/**
     * go to next row
     */
	 protected boolean nextRow() {
		 // check initialisation?
		 if (m_content == null) {
			 return false;
		 }
		 if ( m_currentRow == -1 ) {
			 m_currentRow = m_firstRow;
		 } else {
			 m_currentRow++;
		 }
		
		 return ( m_currentRow < m_endRow );
	 }

	/**
     * search for the row with such key
	 * @param key to be find
     * @return two adjacent row keys OR nulls
     */
	protected String[] findRowByID(String key) {
		
		if (m_content == null || key == null) {
			return null;
		}
			String[] result = new String[2];
			result[0] = null;
			result[1] = null;
			
			boolean foundRow = false;
		
			// The search only covers rows of the current page.
			m_currentRow = -1;
	
			String currentKey;

			while ( this.nextRow() ) {
				currentKey = this.getRowID();
				if ( key.equals( currentKey ) ) {
					foundRow = true;
				} else {
					if ( foundRow ) {
						// result[0] is the row before the match and result[1] the row after;
						// either is null at a page edge.
						result[1] = currentKey;
						break;
					}
					result[0] = currentKey;
				}			
			}

			if ( ! foundRow ) {
				return null;
			}
			
			// Steps back so that the cursor rests on the row after the match, or on the last page
			// row when the match ends the page.
			this.prevRow();
			
			return result;
		}
	
	
	/**
     * go to previous row
     */
	protected boolean prevRow() {
		if ( m_content == null ) {
			return false;
		}
		if ( m_currentRow == -1 ) {
			m_currentRow = m_endRow - 1;
		} else {
			m_currentRow--;
		}
		return ( m_currentRow >= m_firstRow );
	}

	/**
	 * a result id must be a plain name part, so that the text files
	 * derived from it stay inside the TMP folder
	 */
	private static boolean isPlainResultID( String id ) {
		// A null ID counts as plain; callers test for null on their own.
		return id == null
			|| ( id.indexOf( '/' ) < 0 && id.indexOf( '\\' ) < 0
				 && id.indexOf( File.separatorChar ) < 0 && id.indexOf( '\0' ) < 0 );
	}

	private int getIndex(String key) {
		try {
			return m_field_index.get( key ).intValue();
		} catch ( Throwable t ) {
			// unknown field
		}
		// -1 marks an unknown field; callers index with it and rely on the resulting exception.
		return -1;
	}
	


	/**
	 * accessor to unique result id
	 */
	public String getResultID() {
		return m_resultID;
	}

	/**
	 * check one value
	 */
	protected boolean checkValue( IMBaseFieldManager fm, String fieldname, String value ) {
		String f = m_filters.getProperty( fieldname );
		// A field with no filter or an empty filter passes every value.
		if ( f == null || "".equals( f ) ) {
			return true;
		}
		return fm.isMatching( fieldname, f, value, true );
	}
}
