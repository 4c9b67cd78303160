package mellevex.layout.datasource;

import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.Element;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.input.GenericDBInputMacro;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Layout data source of one study's record (study edit pages): the values of the study table's
 * fields, editable unless the field is the study id, calculated or marked readonly in the field
 * data; save stores the values a submitted edit form holds.
 */
public class StudyDataSource extends DBLayoutDataSource {

    /** field data option marking a field that the edit page only shows */
    public static final String READONLY = "readonly";

    private final String m_studyUID;

    /** the study's values by field id */
    private final Properties m_values = new Properties();

    /**
     * Reads the study's row.
     * @throws IMContextException when no study id is given or no study has it
     */
    public StudyDataSource(IMSession session, String studyUID) throws IMContextException, SQLException {
        // This is always the study edit layout type over the study table, with records identified
        // by SYUI.
        super(session, LayoutPart.STUDYEDITLAYOUT, DBLayoutFactory.studyTable, "SYUI");
        // A null or empty study id is refused before any query runs.
        if (studyUID == null || studyUID.length() == 0)
            throw new IMContextException(session, "No study selected", "cases/index.jsp", "/cases/index.jsp");
        m_studyUID = studyUID;
        if (!load())
            throw new IMContextException(session, "Unknown study " + studyUID, "cases/index.jsp", "/cases/index.jsp");
    }

    /** Parameters for the input fields of the study besides the macros' own: the study id. */
    public Map getExtraPars() {
        Map<String,String> pars = new LinkedHashMap<String,String>();
        pars.put("study", m_studyUID);
        return pars;
    }

    public String getStudyUID() {
        return m_studyUID;
    }

    protected String getValue_(FieldPointer fPoint) {
        // Fields of other tables give null, even if a value is stored under the same id.
        if (!isStudyField(fPoint)) return null;
        return m_values.getProperty(fPoint.m_sfieldID);
    }

    public boolean isEditable(FieldPointer fPoint) {
        String colid = fPoint.m_sfieldID;
        // The ID field is never editable, so save cannot change the value its WHERE clause matches
        // on.
        return isStudyField(fPoint) && !colid.equals(getIDColid())
               && !IMBaseFieldManager.staticIsCalculated(colid)
               && !"true".equals(IMType.getFieldConfProperty(colid, READONLY));
    }

    private boolean isStudyField(FieldPointer fPoint) {
        String table = fPoint.getTableName();
        // A pointer with no table counts as the main table's. The field data must also place the
        // field in the main table.
        return (table == null || table.equals(getMainTable()))
               && getMainTable().equals(IMBaseFieldManager.staticGetTable(fPoint.m_sfieldID));
    }

    /** Reads the study's row, an empty text as no value; false when there is none. */
    private boolean load() throws SQLException {
        Set<String> colids = IMBaseFieldManager.getColidSet(getMainTable());
        // Table and column names come from the field data. Only the study id is bound as a
        // parameter.
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + getMainTable() + " WHERE "
                                                        + IMBaseFieldManager.staticGetDbName(getIDColid()) + "=?")) {
            ps.setString(1, m_studyUID);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return false;
                // The values are cleared only after a row is found, so a reload that finds no row
                // keeps the old values.
                m_values.clear();
                for (String colid : colids) {
                    if (IMBaseFieldManager.staticIsCalculated(colid)) continue;
                    String value = rs.getString(IMBaseFieldManager.staticGetDbName(colid));
                    // Empty strings are dropped, so an empty column and NULL both read as no
                    // value.
                    if (value != null && value.length() > 0) m_values.setProperty(colid, value);
                }
                return true;
            }
        }
    }

    /**
     * Stores the values the edit form of the layout submitted: for each editable field of its
     * input macros the submitted input, converted through the field's type; an empty text is
     * stored as '', an empty number as NULL. Nothing is stored when a value is rejected.
     * @return the messages of the rejected values (empty when the study was stored)
     */
    public List<String> save(LayoutPart layout, HttpServletRequest request) throws SQLException {
        List<String> errors = new ArrayList<String>();
        // A LinkedHashMap keeps insertion order, so the SET placeholders built below match the
        // values bound after them.
        Map<String,String> changes = new LinkedHashMap<String,String>();
        for (FieldPointer field : getInputFields(layout, new ArrayList<FieldPointer>())) {
            // A field used by several macros is handled once, at its first editable occurrence.
            if (!isEditable(field) || changes.containsKey(field.m_sfieldID)) continue;
            String inputName = getFormInputName(field);
            try {
                IMType type = IMType.getTypeForColid(field.m_sfieldID);
                String value;
                if (type instanceof IMTypeDA) {
                    // the date input is three fields (<name>_mo, _dy, _yr)
                    if (request.getParameter(inputName + "_yr") == null) continue;
                    value = ((IMTypeDA)type).convertNewValue(request, inputName);
                } else {
                    // A non-date input is posted as "qe_" plus its form name, e.g. "qe__FFP_T.F".
                    value = request.getParameter("qe_" + inputName);
                    if (value == null) continue;
                }
                // A missing value compares as "", so an empty input for an unset field is no
                // change.
                String old = m_values.getProperty(field.m_sfieldID, "");
                if (!value.equals(old)) changes.put(field.m_sfieldID, value);
            } catch (IMException ime) {
                errors.add(IMBaseFieldManager.staticGetUiName(field.m_sfieldID) + ": " + ime.getMessage());
            }
        }
        // Saving is all or nothing: any rejected value stores nothing. With no change no statement
        // runs, and the empty list is returned.
        if (!errors.isEmpty() || changes.isEmpty()) return errors;
        StringBuffer sql = new StringBuffer("UPDATE " + getMainTable() + " SET ");
        String separator = "";
        for (String colid : changes.keySet()) {
            sql.append(separator + IMBaseFieldManager.staticGetDbName(colid) + "=?");
            separator = ", ";
        }
        sql.append(" WHERE " + IMBaseFieldManager.staticGetDbName(getIDColid()) + "=?");
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql.toString())) {
            int index = 1;
            // an emptied number has no value (NULL), as an absent one; an emptied text is ''
            for (Map.Entry<String,String> change : changes.entrySet()) {
                // Only an exact "VARCHAR" type counts as text, and every other type stores an
                // empty value as NULL.
                boolean text = "VARCHAR".equals(IMBaseFieldManager.DEFAULTFIELDMANAGER.getDbType(change.getKey()));
                if (change.getValue().length() == 0 && !text) ps.setNull(index++, Types.NULL);
                else ps.setString(index++, change.getValue());
            }
            // index is now one past the last SET value, which is the WHERE placeholder.
            ps.setString(index, m_studyUID);
            ps.executeUpdate();
        }
        // The row is reloaded so later values show what the table now holds.
        load();
        return errors;
    }

    /** The fields of the input macros in the part and below it. */
    private static List<FieldPointer> getInputFields(LayoutPart part, List<FieldPointer> fields) {
        // Only Element macros are collected. The recursion covers all descendants, parents before
        // their children.
        if (part instanceof Element) {
            for (Macro macro : ((Element)part).getMacros())
                if (macro instanceof GenericDBInputMacro) fields.add(((GenericDBInputMacro)macro).getFieldPointer());
        }
        for (LayoutPart child : part.getChildren()) getInputFields(child, fields);
        return fields;
    }
}
