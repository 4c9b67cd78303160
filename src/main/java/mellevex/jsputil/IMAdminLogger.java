package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.flag.IMTypeur;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

/** 
 * This class enables writing to the operations log which keeps track of user/group
 * operations in the admin module. <BR>
 * It can be used to log modifications (creation/deletion/change) of users and groups.
 */
public class IMAdminLogger
{

	/** Identifier of the modifying user */
	private final String m_modifyingUser;
	/** Identifier of the modified user/group (group name without leading '#' if group) */
	private String m_modifiedUser;
    
    //boolean "true" means that object still exists and here, this means its data still exists
    private boolean m_wasExisting		= true;
    private boolean m_isExisting		= true;	
	
	
	/** 
	  *	old rows values 
	  */
	private Properties m_oldState;

	/** 
	  *	new rows values 
	  */
	private Properties m_newState;
	
	/** modified object is a group or user */
	private final boolean m_isGroup;
	
	private final String[] USERCOLUMNS = { "ID", "PASSWD", "USERNAME", "EMAIL", "ADDRESS", "PHONE1", "PHONE2", "AGROUP", "RIGHTS" };
	private final String[] GROUPCOLUMNS = { "ID", "RIGHTS" };
	
	/** The table to use on queries (either ACCESSTBL or GROUPSTBL)*/
	private String m_table;
	
	/** The columns to use on queries (either USERCOLUMNS or GROUPCOLUMNS) */ 
	private String[] m_columns;
	
    /** local copy of operations syslog */
    private final Syslog operLogger;
	/** Operations syslog */	
	public static Syslog s_operLogger = new Syslog("IMAdminLogger", 
			0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));


	/**
	 * Constructor 
	 * 
	 * @param modifyingUser identifier of the modifying user
	 * @param modifiedUser identifier of the modified user/group
	 * @param isGroup specifies if modified items are group or user (necessary to execute queries to find
	 *    current values and to log to proper files)
	 */
	public IMAdminLogger(String modifyingUser, String modifiedUser, boolean isGroup)
	{
		m_modifyingUser = modifyingUser;
		m_modifiedUser = modifiedUser;
		// A leading '#' marks a group name. It is removed because the tables store the bare ID,
		// and writeLog adds it back for groups.
		if ( m_modifiedUser.startsWith("#") )
			m_modifiedUser = m_modifiedUser.substring(1);
		// The old state starts out empty rather than null, so writeLog logs nothing per field if
		// setOldState is never called.
		m_oldState = new Properties();
		m_isGroup = isGroup;
		if ( m_isGroup )
		{
			m_table = IMEnvBase.getEnv("GROUPSTBL");
			m_columns = GROUPCOLUMNS;
		}
		else
		{
			m_table = IMEnvBase.getEnv("ACCESSTBL");
			m_columns = USERCOLUMNS;
		}
		operLogger = new Syslog("IMAdminLogger",
	  		  	0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
	}


	/**
	 * Constructor 
	 * 
	 * @param modifyingUser identifier of the modifying user
	 * @param modifiedUser identifier of the modified user
	 */
	public IMAdminLogger(String modifyingUser, String modifiedUser)
	{
		m_modifyingUser = modifyingUser;
		m_modifiedUser = modifiedUser;
		if ( m_modifiedUser.startsWith("#") )
			m_modifiedUser = m_modifiedUser.substring(1);
		m_oldState = new Properties();
		m_isGroup = false;
		m_table = IMEnvBase.getEnv("ACCESSTBL");
		m_columns = USERCOLUMNS;
		operLogger = new Syslog("IMAdminLogger",
	  		  	0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
	}
	
	/**
	 * Reads the current state from the db for the row being modified (a user or a group).
	 * 
	 * @param newState specifies if you want field values for the current object or the
	 *    new object (same as current except that lack of current row is acceptable)
	 * @return Properties that contains the relevant field names as keys and values as values (as strings),
	 *    or null if the query failed
	 */
	private Properties readCurrentState(boolean newState)
	{
	    Properties properties = new Properties();
        try 
        {
            // This builds a comma-separated column list, for example "ID, RIGHTS" for a group. It
            // needs at least one column, because substring(2) on an empty string would throw.
            String fields = "";
            for (int i = 0; i < m_columns.length; i++ )
                fields += ", " + m_columns[i];
            fields = fields.substring(2);       // remove comma and space from front of string
			String query = 
				"SELECT " + fields + " " +
				"FROM " + m_table + " " +
				"WHERE ID=?";
			
			PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
			stmt.setString(1, m_modifiedUser);
            
            ResultSet rs = stmt.executeQuery();        
            if ( rs.next() )
			{
            	for (int i = 0; i < m_columns.length; i++)
            	{
                    String value = rs.getString( m_columns[i] );
                    // SQL NULL is stored as the marker "NULL_value", because a Properties value
                    // cannot be null.
                    if ( value == null )
                        value = "NULL_value";
                    properties.setProperty(m_columns[i], value);
            	}
			}
            else
            	if (newState) {
                    m_isExisting 	= false;
                }
                else {
                    m_wasExisting 	= false;
                }
            stmt.close();
           
		}
        catch (SQLException e)
        {
			// A null result tells the setOldState and setNewState wrappers that the read failed,
			// which is distinct from an empty result for a missing row.
			return null;
        }
        return properties; 
    }

	
	/** Sets the old state to the state specified. 
	 * @return Returns true for consistency with setNewState, last element in the series
	 */
	public boolean setOldState(Properties state)
	{
		m_oldState = state;
		return true;
	}


	/** 
	 * Reads the current state from the DB and sets the old state accordingly.
	 * 
	 * @return Returns false if the state could not be read from the DB
	 */
	public boolean setOldState()
	{
		// Call this before the change is made, and setNewState() after it, so that the two reads
		// bracket the modification.
		m_oldState = readCurrentState(false);
		if (m_oldState == null)
			return false;
		return true;
	}

	/** Sets the new state to the state specified.
	 * @return Returns true for consistency with setOldState, last element in the series
	 */
	public boolean setNewState(Properties state)
	{
		m_newState = state;
		return true;
	}

	/** Reads the current state from the DB and sets the new state accordingly.
	 * @return Returns false if the state could not be read from the DB
	 */
	public boolean setNewState()
	{
		m_newState = readCurrentState(true);
		if (m_newState == null)
			return false;
		return true;
	}
	
	
    /** 
     * Writes to log file the old/new values pairs if available. If existence of object is
     * different, only text to that category is reported.
     * @throws SQLException if problem accessing db
     */
     public void writeLog() throws SQLException
     {
        // Only keys present in the old state are compared, so a field set only in the new state is
        // never logged. If setOldState() failed and left the old state null, this line throws
        // before anything is logged.
        Enumeration oldKeys = m_oldState.propertyNames();
        String command = "MODIFY";
        int existenceChanged = 0;
        // A change in existence wins over field comparison. When the row vanished or appeared
        // between the two reads, one DELETE or CREATE entry is logged and no per-field values are
        // written.
        if ( m_wasExisting && !m_isExisting )
        {
            command = "DELETE";
            existenceChanged = 1;
        }
        if ( !m_wasExisting && m_isExisting )
        {
            command = "CREATE";
            existenceChanged = 1;
        }
        
        // The action name is built by prefix, giving "userMODIFY", "userDELETE" or "userCREATE".
        OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "user" + command);
        entry.setField(OperLogEntry.FIELD.USER, m_modifyingUser);
        entry.setField(OperLogEntry.FIELD.USER_GROUP_OR_USER, m_isGroup?"GROUP":"USER");
        // The group prefix removed in the constructor is put back here, so a group "staff" is
        // logged as "#staff".
        entry.setField(OperLogEntry.FIELD.USER_MODIFIED_USER, (m_isGroup?"#":"")+m_modifiedUser);
        
        // log current rights
        String query = "SELECT RIGHTS FROM " + m_table + " WHERE ID=?";
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
        stmt.setString(1, m_modifiedUser);
        ResultSet rs = stmt.executeQuery();
        if (rs.next())
        {
            String rightsStr = IMTypeur.applyForcedRights(rs.getString("RIGHTS"));
            entry.setField(OperLogEntry.FIELD.USER_CURRENT_RIGHTS, rightsStr);
        }
        stmt.close();
        if (existenceChanged!=0)
            entry.log(operLogger, Syslog.LOG_INFO);
        else
        {
            while (oldKeys.hasMoreElements()) 
            {
                String key = (String)oldKeys.nextElement();
                // A key missing from the new state counts as "-empty-", so a removed field is
                // logged against its old value rather than skipped.
                String newValue = m_newState.getProperty(key);
    
                if ( newValue == null )    
                	newValue = "-empty-";  
                String oldValue = m_oldState.getProperty(key);
                // Unchanged fields are skipped. Because readCurrentState stores SQL NULL as
                // "NULL_value", a column that stays NULL compares equal and is not logged.
                if ( newValue.equals(oldValue) )
                {
                    continue;   
                }
                // env may make the user be able to view password, so avoid it...
                if ("PASSWD".equals(key))
                    newValue=oldValue="******";
                // The same entry object is reused for each changed field, so each log call carries
                // the shared header fields plus the latest key and its old and new values.
                entry.setField(OperLogEntry.FIELD.USER_MODIFIED, key);
                entry.setField(OperLogEntry.FIELD.USER_OLDVALUE, oldValue);
                entry.setField(OperLogEntry.FIELD.USER_NEWVALUE, newValue);
                
                entry.log(operLogger, Syslog.LOG_INFO);
            }
        }
    }

    /**
     * Log information about a deleted user.
     * Does NOT guarantee the user has been deleted.
     */
    public static void logDeletion(IMSession session, String user, boolean isGroup) throws SQLException
    {
        // The caller passes the bare name. Only the logged name gets the '#' prefix for groups.
        String table = isGroup?IMEnvBase.getEnv("GROUPSTBL") : IMEnvBase.getEnv("ACCESSTBL");

        OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "userDELETE");
        entry.setField(OperLogEntry.FIELD.USER, session.regID);
        entry.setField(OperLogEntry.FIELD.USER_GROUP_OR_USER, isGroup?"GROUP":"USER");
        entry.setField(OperLogEntry.FIELD.USER_MODIFIED_USER, isGroup ? "#" + user : user);

        // log current rights
        String query = "SELECT RIGHTS FROM " + table + " WHERE ID=?";
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
        stmt.setString(1, user);
        ResultSet rs = stmt.executeQuery();        
        // Call this before the row is removed, since the current rights can only be read while the
        // row still exists.
        if (rs.next())
        {
            String rights = IMTypeur.applyForcedRights(rs.getString("RIGHTS"));
            entry.setField(OperLogEntry.FIELD.USER_CURRENT_RIGHTS, rights);
        }
        stmt.close();
        entry.log(s_operLogger, Syslog.LOG_INFO);
    }

    /**
     * Log the fact that a file has been added or deleted in a case list.
     * @param session the session of the acting user
     * @param user the user or group affected.
     * @param listType the short type of list involved
     *        NULL means file - for logging uploads
     * @param fileName the file or folder name affected
     * @param subAction <code>NULL</code> means no subaction, <code>CACHE</code> means cache activity
     * @param sourceUser user name from which a copy of this file is being made (NULL means unknown or N/A)
     */
    public static void logFileAction(IMSession session, String user, 
    		String listType, String fileName, 
    		String subAction, String sourceUser)
    {
    	// null is unknown name
    	logFileAction(session, user, listType, fileName, subAction, sourceUser, null);
    }

    /**
     * Log the fact that a file has been added or deleted in a case list.
     * @param session the session of the acting user
     * @param user the user or group affected.
     * @param listType the short type of list involved
     *        NULL means file - for logging uploads
     * @param fileName the file or folder name affected
     * @param subAction <code>NULL</code> means no subaction, <code>CACHE</code> means cache activity
     * @param sourceUser user name from which a copy of this file is being made (NULL means unknown or N/A)
     * @param newName is the new name to which the entry will be renamed (only for moving entries)
     */
    public static void logFileAction(IMSession session, String user, 
    		String listType, String fileName, 
    		String subAction, String sourceUser,
    		String newName)
    {
    	boolean isGroup = false;
    	// If the name is found in neither table, or the lookup fails, the entry is logged as a
    	// USER with rights " -".
    	String rights = " -";
    	
    	// strip the '#' group prefix; the tables decide whether it is a user or a group
    	if (user.startsWith("#"))
    		user = user.substring(1);

    	try
    	{
    		PreparedStatement stmt; 
    		ResultSet rs;
            // The users table is searched first, so a name that exists in both tables is logged as
            // a user.
            stmt = IMEnv.getDB().prepareStatement("SELECT RIGHTS FROM " +
                     IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?");
            stmt.setString(1, user);
            rs = stmt.executeQuery();
            if (rs.next())
            {
            	isGroup = false;
            	rights = IMTypeur.applyForcedRights(rs.getString("RIGHTS"));
                rs.close();
            }
            else	// not a user, so look it up in the groups table
            {
                stmt.close();
            	stmt = IMEnv.getDB().prepareStatement("SELECT RIGHTS FROM " +
                       IMEnvBase.getEnv("GROUPSTBL") + " WHERE ID=?");
            	stmt.setString(1, user);
                rs = stmt.executeQuery();
                if (rs.next())
                {
                	isGroup = true;
                	rights = IMTypeur.applyForcedRights(rs.getString("RIGHTS"));
                    rs.close();
                }
            }
            stmt.close();
    	}
    	catch (Exception e)
    	{
    		// just continue with default settings...
    	}
    		
    	
        OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "userMODIFY");
        entry.setField(OperLogEntry.FIELD.USER, session.regID);
        entry.setField(OperLogEntry.FIELD.USER_GROUP_OR_USER, isGroup?"GROUP":"USER");
        entry.setField(OperLogEntry.FIELD.USER_MODIFIED_USER, (isGroup?"#":"") + user);
        entry.setField(OperLogEntry.FIELD.USER_CURRENT_RIGHTS, rights);
    	// if listType NULL, assume an uploaded file for this modification
        entry.setField(OperLogEntry.FIELD.USER_MODIFIED, listType==null?"FILE":"LIST");
        entry.setField(OperLogEntry.FIELD.USER_LISTTYPE, listType);
        entry.setField(OperLogEntry.FIELD.USER_FILENAME, fileName);
        entry.setField(OperLogEntry.FIELD.USER_SUBACTION, subAction);
        entry.setField(OperLogEntry.FIELD.USER_SOURCEUSER, sourceUser);
        entry.setField(OperLogEntry.FIELD.USER_NEWFILENAME, newName);
        entry.log(s_operLogger, Syslog.LOG_INFO);
    }
    
    
    /**
     * Log bulk copy actions to list of user(s) in list 
     *  
     * @param session the session of the acting user
     * @param userList the users or group to which files were copied.
     * @param listType the short type of list involved
     *        NULL means file - for logging uploads
     * @param fileName the file or folder names affected (NULL means unknown or N/A)
     * @param sourceUser the source user of this copy action (NULL means unknown or N/A) 
     * @param negativeList the elements that are excluded from logging (null for none)
     */
    public static void logCopyAction(IMSession session, String[] userList, 
    		String listType, String fileName, 
    		String sourceUser, Set<String> negativeList)
    {
    	// skip the user/groups contained in the negative list
    	for (int i=0; i < userList.length; ++i)
    	{
    		// Exclusion is tested against the name as given, before any text ahead of '#' is
    		// removed.
    		if ( (negativeList==null) || (!negativeList.contains(userList[i])) )
    		{
    			int groupMarkPos; 

    			// keep only the part starting at '#'
    			if ( (groupMarkPos = userList[i].indexOf("#")) != -1)
    				userList[i] = userList[i].substring(groupMarkPos);

    			logFileAction(session, userList[i], listType, fileName, "COPY", sourceUser);
    		}
    	}
    }
    
    
    
}
