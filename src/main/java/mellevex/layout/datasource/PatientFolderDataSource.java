/*
 * Exposes the studies related to one base study to layouts as a read-only source whose rows are
 * reached by position. The constructor chooses between a one-row result that holds only the base
 * study and a prior result over all fields of the study table. It also records which studies the
 * retrieve manager marks for auto retrieval and remembers the row of the base study. Readers move
 * one shared row pointer with setRepeatPointer and then read values from the current row.
 * getBaseValue and setToBase reach the base row through that same pointer.
 */
package mellevex.layout.datasource;

import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.FieldValueProvider;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A layout datasource interface with access to all studies of one patient.
 */
public class PatientFolderDataSource extends LayoutDataSource implements FieldValueProvider {
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	/// FIELDS
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private final Result m_result;
	/**
	 * Row index of the base study found by the constructor scan, and 0 for the one-row result.
	 */
	private final int m_basePos;
	/**
	 * UIDs of studies marked for auto retrieval. It stays empty when only local studies are read
	 * and holds just the base study in the one-row case.
	 */
	private final Set<String> m_relevStudySet;
	/**
	 * Tracks the current row of the result and is changed only by setRepeatPointer after
	 * setCurrentRow succeeds.
	 */
	private int m_iPointer;
	private final String m_baseStudy;
	private final boolean m_isShortcut;
	private final boolean m_localOnly;

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	/// FUNCTIONS
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	//TODO Kapsel so verändern, dass Shortcut studies gar nicht am Konstruktor übergeben werden.
	public PatientFolderDataSource(String baseStudy, IMSession session, boolean isLocalOnly) throws SQLException, IMException {
		super(session);
		// Set when the source study lookup returns null or throws; any Throwable counts.
		boolean isShortcut = false;
		try {
			if(StudyToolbox.getSourceStudyDB(baseStudy, true) == null)
				isShortcut = true;
		} catch (Throwable e) {
			isShortcut = true;
		}
		m_baseStudy = baseStudy;
		m_isShortcut = !isShortcut && !baseStudy.equals(StudyToolbox.getSourceStudy(baseStudy));
		// isLocalOnly is kept only when neither flag is set; otherwise all priors are read.
		m_localOnly = m_isShortcut || isShortcut ? false: isLocalOnly;
		m_relevStudySet = new HashSet<String>();
		
		if(m_isShortcut) {
			m_result = StudyToolbox.getSingleStudyResult(session, baseStudy);
			// Moves onto the only row so getValue can read it at once; setRepeatPointer ignores
			// every request in this mode.
			m_result.next();
			m_relevStudySet.add(baseStudy);
			m_basePos = 0;
			m_iPointer = 0;
		} else {
			TableParams params = PriorToolbox.createTableParams(session);
			params.setCalcOnDemand();
			params.setPageSize(-1);
			// m_isShortcut is false inside this branch, so the DRVD filter depends only on
			// isShortcut.
			if(!isShortcut && !m_isShortcut) {
				Properties props = new Properties();
				props.setProperty("DRVD", "!\"shortcut\"");
		        params.setFilters(props);
			}
			params.setFields(IMBaseFieldManager.getColidSet(DBLayoutFactory.studyTable).toArray(new String[0]));

			m_result = PriorToolbox.getPriorResult(session, baseStudy, params, m_localOnly ? RelevantResult.MODE_LOCALONLY : 0, null, false);
			
			if(!m_localOnly) {
				PriorRetrieveConfig retrieveConfig = (PriorRetrieveConfig)PriorToolbox.m_retrieveConfigReader.getConfiguration();
				PriorRetrieveManager retrieveManager = new PriorRetrieveManager(retrieveConfig,baseStudy);
				retrieveManager.process((RelevantResult)m_result,session);
				// A full pass over the rows, which is why the result is reset before the
				// base-position scan below.
				while(m_result.next()) {
					String studyUID = m_result.getValue("SYUI");
					if(retrieveManager.isAutoRetrieveStudy(studyUID))
						m_relevStudySet.add(studyUID);
				}
				m_result.reset();
			}

			// Counts rows up to the match: rows A, B, C with base B give 1. Without a match it
			// ends at the last index, or at -1 for an empty result.
			int basePos = -1;
			while(m_result.next()) {
				basePos++;
				if(m_baseStudy.equals(m_result.getValue("SYUI")))
					break;
			}
			m_basePos = basePos;
			((RelevantResult)m_result).setCurrentRow(0);
			
			m_iPointer = 0;
		}
	}

	public boolean isLocalOnly() {
		return m_localOnly;
	}
	public String getValue_(FieldPointer fPoint) {
		return m_result.getValue(fPoint.m_sfieldID);
	}
	public String getValue(String id) {
		return m_result.getValue(id);
	}
	public String getBaseValue(String id) {
		if(m_isShortcut)
			return getValue(id);
		// Saves and restores the pointer so a caller walking the rows keeps its place. If the
		// result rejects the base row, setRepeatPointer throws before the restore.
		int pos = getRepeatPointer(null);
		setRepeatPointer(null,m_basePos);
		String result = m_result.getValue(id);
		setRepeatPointer(null,pos);
		return result;
	}

	public boolean isRelevant(String stUID) {
		return m_relevStudySet.contains(stUID);
	}
	/**
	 * @see mellevex.layout.datasource.LayoutDataSource#getFormInputName(mellevex.layout.datasource.pointer.FieldPointer)
	 */
	@Override
	public String getFormInputName(FieldPointer fPoint) {
		// means is never editable
		return null;
	}
	@Override
	public boolean isEditable(FieldPointer fPoint) {
		// usually this is not an editable record source
		return false;
	}
	/**
	 * @see mellevex.layout.datasource.LayoutDataSource#isEditable(mellevex.layout.datasource.pointer.SourcePointer)
	 */
	public boolean isEditable(SourcePointer sPoint) {
		return false;
	}

	/**
	 * @see mellevex.layout.datasource.LayoutDataSource#getRecordSource()
	 */
	public String getRecordSource() {
		return m_result.getRecordSource();
	}

	/**
	 * @see mellevex.layout.datasource.LayoutDataSource#getRepeatCount(mellevex.layout.datasource.pointer.SourcePointer)
	 */
	public int getRepeatCount(SourcePointer sPoint) {
		return m_result.countAll();//this doesn't cause SQL because of calcOnDemand!
	}
	/**
	 * @see mellevex.layout.datasource.LayoutDataSource#getRepeatPointer(mellevex.layout.datasource.pointer.SourcePointer)
	 */
	public int getRepeatPointer(SourcePointer sPoint) {
		return m_iPointer;
	}
	/**
	 * @see mellevex.layout.datasource.LayoutDataSource#setRepeatPointer(mellevex.layout.datasource.pointer.SourcePointer, int)
	 */
	public void setRepeatPointer(SourcePointer sPoint, int iPointer) {
		// The one-row result stays on its only row, so the pointer stays 0.
		if(m_isShortcut)
			return;
		if(((RelevantResult)m_result).setCurrentRow(iPointer))
			m_iPointer = iPointer;
		else
			throw new RuntimeException("RepeatPointerIndex out of range.");
	}
	public String getBaseStudy() {
		return m_baseStudy;
	}
	public void setToBase() {
		// Linear scan that leaves the pointer on the first row whose SYUI equals the base study.
		// Unlike getBaseValue, it does not restore the previous position.
		for(int i = 0; i < getRepeatCount(null); i++) {
			setRepeatPointer(null,i);
			if(m_baseStudy.equals(getValue("SYUI"))) {
				return;
			}
		}
		throw new RuntimeException("Base study not found in "+getClass().getName());
	}
}
