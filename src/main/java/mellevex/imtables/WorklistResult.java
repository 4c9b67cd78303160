/*
 * Builds a paged, optionally row-limited study worklist over the "pacsStudy" data source by
 * adapting the base SQL result's select, where, group-by, order and limit clauses to the worklist
 * parameters. The constructors read the WorklistTableParams into fields once. After that,
 * generateResult builds the query, runs it and counts its rows, and nextRow, reset and findRowByID
 * walk the same result set. In updating mode, only the required and refreshing fields of the
 * studies posted as "id_" request parameters are selected. The changedFirst ordering adds a
 * leading sort key and a matching incremental clause, and expandRow loads the relevant or prior
 * studies of the current row.
 */
package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.ExpandableResult;
import mellevex.tables.Limited;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;
import mellevex.util.IMMultiValProperties;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Create the worklist result.
 *
 * <p>The result is built over the study table. Records with a negative
 * status value are translated into the "not-yet-clickable" state.</p>
 *
 */
public class WorklistResult extends DBLDSWrapperNatSqlResult implements ExpandableResult, Limited {

    /**
     * Column ids that replace the list's own fields in expandRow when prefetch mode is on.
     */
    private static final String[] PREFETCH_COLIDS = { "SYUI", "PNAM", "N___", "MODY" };
	/**
	 * Starting value copied into m_rowCounter after runQuery and on reset. With the default 0 and
	 * a row limit of 10, nextRow lets rows through while the counter is 0..9.
	 */
	int m_firstRow;
	int m_countRows;
	/**
	 * Counts the rows handed out by nextRow; it is compared against m_rowLimit.
	 */
	int m_rowCounter;
	/**
	 * Any value below 1 means no limit in countAll and nextRow, while isComplete treats only -1 as
	 * unlimited.
	 */
	int m_rowLimit = -1;

	/** Do we use the PREFETCH worklist? Default no.
	 */
	boolean m_prefetch;
	/**
	 * When true and the params enable extra ordering, changed studies with a positive status sort
	 * first, and incremental paging follows the same key.
	 */
	boolean m_changedFirst;
	/**
	 * Restricts the list to studies loaded on this workstation; prefetch mode overrides it in the
	 * where clause.
	 */
	boolean m_bLocalOnly;
	boolean m_listWholeTable;		// don't slice the result, return the rowlimited, but whole table!

	/** these are the required fields for Worklist. */
	static final String[] wlrRequiredFields = { "PANM", "DATE", "SYUI", "SSUI", "STAT", "PRST", "NIMG", "NIST", "CHGD", "NSRC", "SONR", "STDE" };
    /**
     * When true, createWhereClauseQP adds no FOLDER condition.
     */
    private boolean isGlobal = false;

    public void setGlobal(boolean isGlobal) {
        this.isGlobal = isGlobal;
    }

    /** Ignore the initialization of the required fields. */
	public void ignoreRequiredFields() {
		// With an empty array, the updating select uses only m_refreshingFields. Call this after
		// construction, because initWorklistResult assigns the default list.
		m_requiredFields = new String[] {};
	}

	/**
	 * Copies the worklist parameters into fields once. The cast throws ClassCastException unless
	 * m_tableParams is a WorklistTableParams. "LOCAL" becomes the RSRC value for expanded rows
	 * that carry none.
	 */
	private void initWorklistResult(boolean listWholeTable) {
        m_requiredFields = wlrRequiredFields;
	    m_expMode = m_tableParams.getExpMode();
		WorklistTableParams tableParams = (WorklistTableParams) m_tableParams;
		m_prefetch = tableParams.isPrefetch();
		m_changedFirst = tableParams.isChangedFirst();
		m_bLocalOnly = tableParams.isLocalOnly();
		m_rowLimit = tableParams.getRowLimit();
		m_listWholeTable = listWholeTable;
		m_recordSource = "LOCAL";
	}

	/**
	 * Every worklist reads the session's default layout for the "pacsStudy" table.
	 */
	private static DBLayoutDataSource createDataSource(IMSession session) {
		return DBLayoutFactory.getDefaultDBLDS(session, "pacsStudy");
	}

	/** Constructor. */
	public WorklistResult(IMSession session, TableDescriptor tableDescriptor) {
        // Passes the descriptor's updating flag as listWholeTable, so an updating list is never
        // sliced into pages, and asks for the global condition.
        this(session, tableDescriptor, tableDescriptor.isUpdating(), true);
    }

    /**
     * Wraps the params in a descriptor for the "/cases/index.jsp" page.
     */
    private static TableDescriptor createDefaultTableDescriptor(WorklistTableParams tableParams) {
        TableDescriptor tableDescr = new TableDescriptor("/cases/index.jsp");
        tableDescr.setTableParams(tableParams);
        return tableDescr;
    }

    public WorklistResult(IMSession session, WorklistTableParams tableParams) {
        this(session, createDefaultTableDescriptor(tableParams));
    }

    public WorklistResult(IMSession session, WorklistTableParams tableParams, boolean listWholeTable, boolean addIsGlobalCondition) {
        this(session, createDefaultTableDescriptor(tableParams), listWholeTable, addIsGlobalCondition);
    }

	public WorklistResult(IMSession session, TableDescriptor tableDescriptor, boolean listWholeTable, boolean addIsGlobalCondition) {
		// The base constructor gets 2 for an updating descriptor and 1 otherwise.
		// initWorklistResult must run after super, since it reads m_tableParams.
		super(tableDescriptor, createDataSource(session),
		        tableDescriptor.isUpdating() ? 2 : 1, true, addIsGlobalCondition);
	    initWorklistResult(listWholeTable);
	}





	/** Returns the number of rows, capped by the row limit if one is set.
     */
	public int countAll() {
		// For example, a limit of 50 over 120 matching rows returns 50, and a limit of 0 or -1
		// returns the full count of 120.
		if (m_rowLimit < 1)
			return super.countAll();
		else
			return Math.min(m_rowLimit, super.countAll());
	}




	/** Depending on the actual state of this result
     * this method chooses the columns to select.
     */
    protected QueryPart createSelectClause() {
        // Prefetch selects fixed study-table columns with NUMOFIMG aliased as N;
        // createGroupByClause then collapses the rows to one per STYIUID.
        if (m_prefetch) {
            Set neededTables = new HashSet();
            neededTables.add(DBLayoutFactory.studyTable);
            return new QueryPart("STYIUID, SRCSTUDY,PNAME,MODALITY,NUMOFIMG as N" , neededTables);
        }

        // An updating select takes the union of the required and refreshing fields. The HashSet
        // keeps each column once but gives no fixed column order.
        if (m_descriptor.isUpdating()) {
           Set neededTables = new HashSet();
           StringBuilder sb = new StringBuilder();
           Helper.DEBUG("refreshingFields="+m_refreshingFields);
           Set<String> fieldSet = new HashSet<String>();
           fieldSet.addAll(Arrays.asList(m_requiredFields));
           fieldSet.addAll(m_refreshingFields);
           for (String colid: fieldSet) {
               // A calculated field needs the table of every column it depends on and contributes
               // its own select expression.
               if (IMBaseFieldManager.staticIsCalculated(colid)) {
                   Iterator iter = IMBaseFieldManager.staticGetDependingColids(colid).iterator();
                   while (iter.hasNext()) {
                       neededTables.add(m_dataSource.getTableFor((String)iter.next()));
                   }
                   sb.append(getCalcSelClausePart(colid));
               } else {
                    neededTables.add(m_dataSource.getTableFor(colid));
                    // Plain fields add ",<dbname>", so the parts join with commas.
                    sb.append( ","+ IMBaseFieldManager.DEFAULTFIELDMANAGER.getDbName(colid));
               }
           }
           // Drops the leading comma, so ",A,B" becomes "A,B".
           return new QueryPart(sb.substring(1), neededTables);
        } else {
            return super.createSelectClause();
        }
    }

	/**
	 * Only prefetch queries are grouped; every other mode returns an empty clause.
	 */
	protected String createGroupByClause() {
		if (m_prefetch) {
			return " group by STYIUID";
		}
		return "";
	}

    /** Escapes a value for use inside a single-quoted SQL literal. */
    private static String escapeSqlLiteral(String value) {
        // Doubles backslashes and single quotes, so O'Brien becomes O''Brien and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /** Generate the restriction part.
     *
     * We have three different approach. The case, when we see only
     * those cases which are marked, The prefetch generation using a slightly
     *  enhanced version of the  super method and the standard version which slightly modifies
     *  the base version.
     */
    protected QueryPart createWhereClauseQP() {
        // In updating mode, request parameters named "id_<uid>" select the studies. For example,
        // id_1.2 and id_3.4 give " AND Dcstudy_D != 'yes' AND STYIUID IN ('1.2', '3.4')", and the
        // base restrictions are not used.
        if(m_descriptor != null && m_descriptor.isUpdating()) {
           IMRequest request = m_tableParams.getRequest();
           StringBuilder sb = new StringBuilder(" AND Dcstudy_D != 'yes' AND STYIUID IN (");
           Enumeration e = request.getParameterNames();
           boolean first = true;
           while (e.hasMoreElements()) {
               String name = (String) e.nextElement();
               if (name.startsWith("id_")) {
                   sb.append( (first ? "" : ", " )+"'"+escapeSqlLiteral(name.substring(3))+"'");
                   first = false;
               }
           }
           // With no "id_" parameters, the always-false condition returns no rows instead of
           // producing an empty IN list.
           if (first) {
               return new QueryPart(" AND 1=2");
           }
           sb.append(")");
           return new QueryPart(sb.toString());
       }

       // Hides the extra where part from the base call and restores it right after, so it is
       // appended last, following the worklist restrictions, and the field keeps its value.
       QueryPart originalAddToWhereClause =   m_addToWhereClause;
       m_addToWhereClause = null;
       QueryPart qp = super.createWhereClauseQP();
       m_addToWhereClause = originalAddToWhereClause;
       StringBuilder sb = new StringBuilder(qp.m_queryPart);
       Set neededTables = new HashSet();
       neededTables.addAll(qp.m_neededTables);

       boolean lclOnly = m_bLocalOnly;

       // Prefetch keeps only studies that have images and always ignores the local-only
       // restriction.
       if (m_prefetch) {
            sb.append(" AND NUMOFIMG>0");
            lclOnly = false;
       }


       if (lclOnly) {
    	   // The LOAD expression yields LOADED only for this workstation's WSID and 0 otherwise,
    	   // so ">0" keeps studies loaded here; it needs the cache table.
    	   sb.append(" AND "+getSqlform("", "LOAD")+">0");
    	   neededTables.add(DBLayoutFactory.cacheTable);
       }

       // global lists are not restricted to a folder
       if (!isGlobal) {
           // The folder name is escaped before it is placed inside quotes.
           String folderName = ((WorklistTableParams)m_tableParams).getFolderName(false);
           sb.append(" AND FOLDER='" + (folderName == null ? null : escapeSqlLiteral(folderName)) + "'");
       }

       // adds the needed tables and the query part of the temporary addToWhereClause
       if (m_addToWhereClause != null) {
           neededTables.addAll(m_addToWhereClause.m_neededTables);
           sb.append(m_addToWhereClause.m_queryPart);
       }



       // Keeps the base clause's error messages with the combined condition.
       return new QueryPart(sb.toString(), neededTables, qp.m_errorMessages);
    }

    protected QueryPart createOrderPart(String[] sort) {
	    String specPart = "";
	    // The key is true for studies whose CHGD is 'true' and whose STAT is above 0. Sorting it
	    // DESC puts those rows first, ahead of the base order part.
	    if (m_changedFirst && m_tableParams.isExtraOrderingEnabled()) {
	        String CHGD = m_sqlFilter.getDbName("CHGD");
	        String STAT = m_sqlFilter.getDbName("STAT");
	        specPart = ",(NOT isnull(" + CHGD + ") AND " + CHGD + "='true' AND " + STAT + ">0) DESC";
	    }
	    QueryPart originalQP = super.createOrderPart(sort);
	    String q = specPart + originalQP.m_queryPart;
	    return new QueryPart(q, originalQP.m_neededTables, originalQP.m_errorMessages);
    }

    /**
     * Builds the "rows after the current one" condition for the changedFirst key and recurses into
     * the following keys. Any other key goes to the base implementation.
     */
    protected String getIncrementalClauseFrom(int ind, IncrementalContext ctx) {
        String colid = ctx.m_order.get(ind);

        if ("changedFirst".equals(colid)) {
            String val = ctx.m_values.getProperty(colid);
            boolean leaf = (ind == ctx.m_order.size() -1);
            String child = "";
            if (!leaf)
                child = getIncrementalClauseFrom(ind+1, ctx);
            // Column names get a table prefix when the field must be qualified, so joined tables
            // stay unambiguous.
            Set qualifieds = getFields2BQualified();
            boolean currentTrue = "true".equals(val);
            String dataSrc = m_sqlFilter.getDbName("CHGD");
            String table = m_dataSource.getTableFor("CHGD");
            if(qualifieds.contains("CHGD")) {
                dataSrc = table+"."+dataSrc;
            }
            String statusDataSrc = m_sqlFilter.getDbName("STAT");
            table = m_dataSource.getTableFor("STAT");
            if(qualifieds.contains("STAT")) {
                statusDataSrc = table+"."+statusDataSrc;
            }
            // Matches rows in the not-changed group, which sorts after the changed group.
            String lastFalseCondition = dataSrc + "!='true' OR " + statusDataSrc + "<=0";
            // On the last key, a current row in the changed group leaves every later row valid (no
            // condition), while a current row in the unchanged group limits the result to that
            // group.
            if (child.length() == 0) {

                return currentTrue ? "" : " AND (" + lastFalseCondition + ")";

            } else {
                // With later keys, a changed current row allows any unchanged row or a match on
                // the later keys. substring(5) strips the child's leading " AND ". An unchanged
                // current row must stay unchanged and also match the later keys.
                if (currentTrue)
                    return " AND (" + lastFalseCondition + " OR "+child.substring(5)+")";
                else
                    return " AND (" + lastFalseCondition + ") "+child;
            }
        } else {
            return super.getIncrementalClauseFrom(ind, ctx);
        }
    }

    public IncrementalContext getIncrementalContext() {
        // Records the current row's changedFirst value as the first key, matching the leading sort
        // key from createOrderPart.
        IncrementalContext ctx = super.getIncrementalContext();
        if (m_changedFirst && m_tableParams.isExtraOrderingEnabled()) {
            boolean isChanged = "true".equals(getValue("CHGD"));
            if (isChanged) {
                try {
                    // A changed row whose STAT is 0 or below counts as unchanged, as it does in
                    // the sort. If STAT is missing or not numeric, the error is logged and the row
                    // stays changed.
                    if (Integer.parseInt(getValue("STAT"))<=0) {
                        isChanged = false;
                    }
                } catch (Throwable t) {
                    Helper.ERRORLOG(Helper.toString(t));
                }
            }
            ctx.addFirst("changedFirst", ""+isChanged);
        }
        return ctx;
    }

    /**
     * The incremental context reads CHGD and STAT from the current row, so both must be fetched.
     */
    protected Set<String> getIncrementalFields() {
        Set<String> ifields = super.getIncrementalFields();
        if (m_changedFirst && m_tableParams.isExtraOrderingEnabled()) {
        	ifields.add("CHGD");
        	ifields.add("STAT");
        }
        return ifields;
    }

	/**
	 * Other colids map to tableid plus the db name, for example "s." + "MODALITY".
	 */
	protected String getSqlform(String tableid, String colid) {
		// table.field  s.MODALITY....
		if ("LOAD".equals(colid)) {
			String wsid = ((WorklistTableParams)m_tableParams).getWorkstationID();
			// Rows from another workstation evaluate to 0, so only this workstation's LOADED value
			// can be positive.
			return "IF(WSID='"+(wsid == null ? null : escapeSqlLiteral(wsid))+"'," + tableid + "LOADED,0)";
		} else {
			return tableid+IMBaseFieldManager.staticGetDbName(colid);
		}

	}

    /** Creates the limit clause. */
    protected String createLimitClause() {
        // Slices only when page and page size are both positive and the list is neither
        // whole-table nor updating.
        int page = m_tableParams.getPage();
        int pageSize = m_tableParams.getPageSize();
        if (page>0 && pageSize>0 && !m_listWholeTable && !m_descriptor.isUpdating())
            return super.createLimitClause();
        else
           return "";
    }

    /**
     * Falls back to 2000 when the config value is missing or not a number. A value of 0 or below
     * turns the size logging off.
     */
    private static long getSizeLogThreshold() {
        long threshold = 2000L;
        try {
            threshold = Long.valueOf(IMEnv.getConfigProperty(RESULTLOGCFGFILE, "sizeThreshold"));
        } catch (Throwable t) {
        }
        return threshold;
    }

    /**
     * The order is createQuery, runQuery, then runCountQuery. m_numOfResult is reset to -1 first,
     * so a failed run leaves no stale count.
     */
    public boolean generateResult() {
    	createQuery();
        m_numOfResult = -1;

        if (m_selectQuery == null)
        	return false;

       try {

       	runQuery();
       	// Restarts the row limit counter for the new result set.
       	m_rowCounter = m_firstRow;

       } catch (SQLException e) {
           	Helper.DEBUG("WorklistResult.generateResult", "the query "+m_selectQuery+" throwed " + Helper.throwable2String(e));
       		return false;
       }


		if (runCountQuery()) {
            long sizeLogThreshold = getSizeLogThreshold();

            // For example, with the threshold at 2000, a result of 2500 records is logged with the
            // user, caller page, list name, compound lists and the query.
            if (sizeLogThreshold > 0 && m_numOfResult > sizeLogThreshold) {
                WorklistTableParams tp = (WorklistTableParams) m_tableParams;
                String user = tp.m_user;
                // Compound lists are logged with their first two characters dropped, URL-decoded,
                // and newlines replaced by "+".
                boolean isCompound = tp.getCompoundListsAsParams().length() > 0;
                String listName = tp.getListName(false);
                String msg = "The user \"" + user + "\" requested a WorklistResult with " + m_numOfResult + " records"
                        + " at page: " + Helper.getCallerJsp() +
                        (listName.length() > 0 ? ", ListName=" + listName : "")
                        + (isCompound ? ", "
                                + Helper.replace(Helper.URLDecode(tp.getCompoundListsAsParams().substring(2)), "\n", "+")
                                : "") + ", Query was: " + m_selectQuery;
                Syslog syslog = new Syslog("WorklistResult.java", 0, IMEnvBase
                        .getEnv("LOG_FACILITY"));
                syslog.syslog(Syslog.LOG_INFO, msg);
            }
            m_hasResult = true;
            return true;
		} else {
        	return false;
		}
    }

    protected boolean nextRow() {
    	// A row limit below 1 means no limit. With a limit of 10 and m_firstRow 0, rows continue
    	// while the counter is 0..9.
    	return super.nextRow() && (m_rowLimit < 1 || m_rowCounter++ < m_rowLimit);
    }
    /**
     * The counter restarts only when the base reset succeeds.
     */
    public boolean reset() {
		boolean reset = super.reset();
		if (reset)
			m_rowCounter = m_firstRow;
		return reset;
	}

    /** Finds the row by the given STYIUID in the worklist result.
    * <p>If the given SYIUID was found the this method SIDE EFFECT:</p>
    * <p>this method position the internal counter by theset of the Result to this row.</p>
    * <p>Returns null if the given SYIUID does not point
    * to any of the rows of this Worklist result or the result is [null] and
    * an array of (size=2) where cell[0] is the previous STYIUID
    * and cell[1] is the succeeding STYIUID in the result.
    * </p>
    *
    * @param styiuid the STYIUID to find.
    * @return as described above.
    */
    public String[] findRowByID(String styiuid) {
        // Scans from the first row, keeping the last ID seen before the match in [0] and the first
        // ID after it in [1]. For rows A, B, C, searching B gives [A, C], searching A gives [null,
        // B], and searching D gives null. The scan leaves the cursor after the match.
        if (m_rs == null)
            return null;
        reset();
        String[] result = new String[2];
        result[0] = null;
        result[1] = null;
        try {
            boolean found = false;
        	while (m_rs.next()) {
        		String srow = m_rs.getString("STYIUID");
        		if (styiuid.equals(srow)) {
        			found = true;
        		} else if (found) {
        			result[1] = srow;
        			break;
        		} else {
        			result[0] = srow;
        		}
        	}
        	if (!found) return null;
        } catch (SQLException e) {
        }
        fillRecord(Arrays.asList(new String[]{styiuid}), false);
        return result;
    }

    /**
     * Joins several values with backslashes, so ["A", "B"] gives "A\B". An empty array gives "",
     * and a null array gives the default.
     */
    protected String getFieldValue(String colId, String defaultValue) {
    	String[] vals = getFieldValues(colId);
    	if (vals == null) {
    		return defaultValue;
    	}

        StringBuilder sb = new StringBuilder();
        for (int i=0; i<vals.length; i++) {
            sb.append("\\" + vals[i]);
        }
        if (sb.length() > 0) {
            return sb.substring(1);
        } else {
            return "";
        }
    }

	/**
	 * Gets the field value in case of PREFETCH STUDY
	 */
    public String getPrefetchFieldValue(String colId, String defaultValue) {
    	// Reads the raw column of the current result-set row. A null value or an SQLException
    	// gives the default.
    	if (m_rs == null)
    		return defaultValue;
    	String result = null;
        try {
        	result = m_rs.getString(colId);
        } catch (SQLException e) {
        }
        return result == null ? defaultValue : result;
    }
    public String getPrefetchFieldValue(String colId) {
        return getPrefetchFieldValue(colId, null);
    }


	/**
     * Returns true when the study with the given STYIUID passes the global restriction.
     */
    public boolean isInAccessList(String styiuid) {
    	// The ID is bound as a prepared-statement parameter, and the global restriction for the
    	// session's regID is appended. The result is true when at least one row matches.
    	if (styiuid == null)
    		return false;
	    StringBuilder sql = new StringBuilder(" WHERE STYIUID=?");
		ArrayList nTables = new ArrayList();
		addTable(nTables, DBLayoutFactory.studyTable);
		QueryPart qpGlobRestrClause = createGlobRestrClause(0, m_dataSource.getSession().regID);
		addTables(nTables, qpGlobRestrClause.m_neededTables);
		sql.append(qpGlobRestrClause.m_queryPart);
		String query = "SELECT STYIUID from "+ createFromClause(nTables)+sql;
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(query)) {
           ps.setString(1, styiuid);
           ResultSet rs = ps.executeQuery();
           if (!rs.next())
           	return false;
		   rs.close();
		   return true;
		} catch (SQLException e) {
			Helper.DEBUG("query "+query+" caused "+Helper.throwable2String(e));
			return false;
		}
	}

    /**
     * A negative STAT marks a study that is not yet clickable. A missing STAT falls back to "--",
     * which also counts as not openable.
     */
    public boolean isOpenable() {
    	String stat = getValue("STAT", "--");
    	return !stat.startsWith("-");
    }

    /**
     * Params of any other type are never treated as a folder.
     */
    public boolean isFolder() {
        if (m_tableParams instanceof WorklistTableParams) {
            return ((WorklistTableParams) m_tableParams).isFolder();
        }
        return false;
    }


    /**
     * Ascending DATE and SYUI act as tie breakers, so neighbour searches get a total order. The
     * "a_" prefix is what getOrderFilterPart reads as ascending.
     */
    public String[] getExtraSorts() {
        return new String[] { "a_DATE", "a_SYUI" };
    }

    /**
     * Builds a keyset condition for rows at or beyond the given values. For ascending sort
     * [a_DATE, a_SYUI] with db names D and S and values d and s, it gives " AND (D>'d' OR D='d'
     * AND S>='s')". ascending=false flips every comparison.
     */
    private QueryPart getOrderFilterPart(String[] sort, Properties values, int index, boolean ascending) {
        String criterion = sort[index];
        boolean colAsc = criterion.startsWith("a");
        if (!ascending) {
            colAsc = !colAsc;
        }
        String colid = criterion.substring(2);
        String dbnameTerm = ((IMBaseFieldManager) m_fieldManager).getDbName(colid);
        int ci = dbnameTerm.indexOf(",");
        // a column made of two db columns is compared as "left_right"
        if (ci != -1) {
            String left = dbnameTerm.substring(0, ci);
            String right = dbnameTerm.substring(ci + 1);
            // A term such as "a,b" becomes CONCAT(a, '_', b), so the comparison value must use the
            // same "left_right" form.
            dbnameTerm = "CONCAT(" + left + ", '_', " + right + ")";
        }
        String dbVal = values.getProperty(colid);
        if (dbVal != null) {
            dbVal = escapeSqlLiteral(dbVal);
        }
        StringBuilder filterTerm = new StringBuilder();
        Set tableNames = new HashSet();
        String tn = m_dataSource.getTableFor(colid);
        tableNames.add(tn);

        if (index < sort.length - 1) {
            QueryPart nextClause = getOrderFilterPart(sort, values, index + 1, ascending);
            tableNames.addAll(nextClause.m_neededTables);
            filterTerm.append(" AND (").append(dbnameTerm).append((colAsc) ? ">'" : "<'").append(dbVal).append(
                    "' OR ").append(dbnameTerm).append("='").append(dbVal).append("'").append(nextClause.m_queryPart)
                    .append(")");
        } else {
            filterTerm.append(" AND ").append(dbnameTerm).append((colAsc) ? ">='" : "<='").append(dbVal).append("'");
        }
        return new QueryPart(filterTerm.toString(), tableNames);
    }

    /**
     * Returns the previous and next SYUI in the whole table.
     *
     * @param values
     * @throws SQLException
     * @return the previous and the next rows
     */
    public String[] getNeighbourRowsByValues(Properties values) throws SQLException {
        // Runs two queries. The first row of the forward filter is the next row, and the last row
        // of the reversed filter is the previous row. Each query goes through addToWhereClause and
        // createQuery, so its where part ends up in m_selectQuery.
        String[] result = new String[2];
        result[0] = null;
        result[1] = null;
        String[] sort = getSortWithExtras(m_tableParams.getSort());
        QueryPart qp;
        qp = getOrderFilterPart(sort, values, 0, true);
        String idCol = ((IMBaseFieldManager)m_fieldManager).getDbName("SYUI");
        String myID = values.getProperty("SYUI");
        if (myID != null) {
            myID = escapeSqlLiteral(myID);
        }
        // The last key uses >= or <=, which also matches the current row, so its own SYUI is
        // excluded.
        addToWhereClause(new QueryPart(qp.m_queryPart +  " AND "+idCol+"!='"+myID+"'", qp.m_neededTables));
        createQuery();
        String sql = m_selectQuery;
        Helper.DEBUG("WorklistResult.getNeighbourRowsByValues", "next query=" + sql);
        Statement st = IMEnv.getDB().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = st.executeQuery(sql);
        // rs.first and rs.last need the scroll-insensitive statement created above.
        if (rs.first())
            result[1] = rs.getString(idCol);
        st.close();
        qp = getOrderFilterPart(sort, values, 0, false);
        addToWhereClause(new QueryPart(qp.m_queryPart +  " AND "+idCol+"!='"+myID+"'", qp.m_neededTables));
        createQuery();
        sql = m_selectQuery;
        Helper.DEBUG("WorklistResult.getNeighbourRowsByValues", "prev query=" + sql);
        st = IMEnv.getDB().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        rs = st.executeQuery(sql);
        if (rs.last())
        	result[0] = rs.getString(idCol);
        st.close();
        return result;
    }

    /**
     * Stays -1 until expandRow runs, then holds the number of expanded rows.
     */
    private int m_expRowsCount = -1;
    
    public String getExpMode() {
        return m_expMode;
    }
    
    
	/**
	 * Updating lists never expand; otherwise any mode except "none" counts as expanded.
	 */
	public boolean isExpanded() {
	    if (m_descriptor != null && m_descriptor.isUpdating())
	        return false;
	    else
	        return !"none".equals(m_expMode);
	}

	public String[] getExpandModes() {
	    return new String[] { EXP_RELEV, EXP_PRIOR };
	}



    

    /**
     * Needs the current row's SYUI and one of the two expansion modes, and throws RuntimeException
     * otherwise. Each returned row copies the chosen fields, RSRC and the refreshing fields.
     */
    public SingleRowResult[] expandRow(IMSession session, boolean refreshing) {
		String syiuid = getFieldValue("SYUI", "");
		if (syiuid != null && syiuid.length() != 0) {			
			String[] fields;
			
			fields = getFields(m_tableParams.getFields());
			if (!EXP_PRIOR.equals(m_expMode) && !EXP_RELEV.equals(m_expMode)) {
			    throw new RuntimeException("Unhandled expansion type: " + m_expMode);
			}
			if (m_prefetch) {
				fields = WorklistResult.PREFETCH_COLIDS;
			}

			RelevantTableParams rtParams;
			// RELEVANT or PRIOR
			int priorMode = EXP_RELEV.equals(m_expMode) ? RelevantResult.MODE_RELEVANT : RelevantResult.MODE_PRIORS;
			if (refreshing) {
				// Refreshing requests pass the mode value incremented by one.
				++priorMode;
			}
			rtParams = PriorToolbox.createRelevantTableParams(session);

			RelevantResult rr = PriorToolbox.getPriorResult(session, syiuid, rtParams, priorMode, fields, m_prefetch);


			final String rsrc = m_recordSource;
	        List<SingleRowResult> list = new ArrayList<SingleRowResult>();
			while (rr.next()) {
				// The prior result can include the current study itself, so that row is skipped.
				if (syiuid.equals(rr.getFieldValue("SYUI", null))) { // leave out the current row!
					continue;
				}
                IMMultiValProperties imProps = new IMMultiValProperties();
                for (int i=0; i<fields.length; i++) {
                    imProps.setPropertyArray(fields[i], rr.getFieldValues(fields[i]));
                }
                // Uses the related row's RSRC when it has one, and m_recordSource otherwise.
                imProps.setPropertyArray("RSRC", new String[] { rr.getFieldValue("RSRC", rsrc) });
                SingleRowResult sr = new SingleRowResult(rr, imProps, m_rowNum, getIDFields());
                sr.setRefreshingFields(m_refreshingFields.toArray(new String[0]));
                list.add(sr);
			}
			m_expRowsCount = list.size();
			return list.toArray(new SingleRowResult[0]);
		} else {
			throw new RuntimeException("Failed to identify primary row.");
		}
	}

    public String[] getIDFields() {
        return new String[] { "SYUI" };
    }

    public int getLimit() {
        return m_rowLimit;
    }

    public boolean isComplete() {
        // Complete when there is no limit or when the limit covers every matching row; for
        // example, a limit of 100 over 80 rows is complete.
        return m_rowLimit == -1 || m_rowLimit >= super.countAll();
    }

    public boolean isPostLimit() {
        return true;
    }

    public int getExpandedRowCount(IMSession session) {
        return m_expRowsCount;
    }


};
