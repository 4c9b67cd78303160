package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Macro generating the correct input field by means of IMTypes.
 */
public class GenericDBInputMacro extends InputMacro {

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	/// CONSTANT
    /** CONFIGURATION: the number of rows, by defalt, a text area should be shown */
    public static final String ROWS = "rows";
    /** CONFIGURATION: the number of columns, by defalt, a text area should be shown */
    public static final String COLS = "cols";
	/** CONFIGURATION: the length of a normal text input field */
    public static final String INPUTLENGTH = "inputLength";
    /** CONFIGURATION: the max length of a value */
    public static final String MAXVALUELENGTH = "maxValueLength";

    		/** CONFIGURATION: The macro to be used for the field.
    		 <b>default: ""</b> */
    		public static final String MACROTYPE = "genericMacro";
    /** properties that should not be copied from the outer to the inner macro */
    private static final Set<String> DONTMERGEPROPS = new HashSet<String>();
    static {
        // many property shouldn't be copied because they are not indented for sub-macros...
        DONTMERGEPROPS.add("content");
        // These describe the outer field's type and content; copying them would override what the
        // signature already set on the slave macro.
        DONTMERGEPROPS.add("VR");
        DONTMERGEPROPS.add("type");
        DONTMERGEPROPS.add("subtype");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
	/// FIELDS
    /** the field this input is part of */
    protected FieldPointer m_field;
    /** the type of the field inputted */
    protected IMType m_colType;
    /** indicates whether an additional refresh onChange parameter should be added */
    protected boolean m_bshouldRefresh = false;
    
    /** inner macro from the master/slave macro mechanism */
    private InputMacro m_mSlaveMacro = null;

    /** signature of the last macro */
    private String m_sMacroSignature = "";

    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////
	/// FUNCTIONS
    
    /**
     * @return the signature of the macro that should be created
     */
    private String getMacroSignature() {
        // With enforceValueList the field is always rendered as a select fed by the field's own
        // value list, ignoring any configured genericMacro.
        if("true".equals(IMType.getFieldConfProperty(m_field.m_sfieldID,"enforceValueList"))) {
            return "<macro type=input subtype=select range=\"FILE:\" content="+m_field.m_sfieldID+">";
        } else {
            return IMType.getFieldConfProperty(m_field.m_sfieldID,MACROTYPE,"");
        }
    }
    
    /**
     * Checks whether the signature of the currently enforced macro has changed,
     * in the case re-initializes...
     */
    private synchronized void syncMacro() throws IMException {
        // TODO use all these nice caching mechanism to do this cheaply
        if(m_parent instanceof Macro) {
            // avoid infinite recursion...
            m_mSlaveMacro = null; 
        } else {
            // Rebuilding the slave is skipped when the signature is unchanged, so config edits
            // take effect on the next check or render.
            String macroSignature = getMacroSignature();
            // This branch is empty and has no effect.
            if(macroSignature.length() > 0) {
            }
            if(m_sMacroSignature.equals(macroSignature))
                // signature didn't change
                return;
            m_sMacroSignature = macroSignature; 
            // An empty signature means this macro renders the field itself through its IMType.
            if("".equals(macroSignature)) {
                // use this instance as base in order to prevent infinite recursion...
                m_mSlaveMacro = null;
            } else {
                List macros = new ArrayList();
                try {
                    // Macro.getMacro fills the list; the first entry is taken as the slave and
                    // must be an InputMacro, or the cast fails.
                    Macro.getMacro(macroSignature, macros, this);
                } catch(IMException E) {
                    throw new IMException("The configuration for colid "+m_field.m_sfieldID
                            +" generated the macro \""
                            +macroSignature+"\" causing: "+E.getMessage());
                }
                m_mSlaveMacro = (InputMacro)macros.get(0);
                // The outer macro's properties are copied to the slave except the DONTMERGEPROPS
                // keys, so layout settings such as size or refresh reach it.
                Enumeration enumeration = m_properties.keys();
                while(enumeration.hasMoreElements()) {
                    String propName = (String)enumeration.nextElement();
                    if(!DONTMERGEPROPS.contains(propName))
                        m_mSlaveMacro.setProperty(propName,getProperty(propName));
                }
            }
        }
    }
	public GenericDBInputMacro(LayoutPart part) {
		super(part);
	}

	/**
	 * @see mellevex.layout.macro.Macro#checkProperties()
	 */
	@Override
	public void checkProperties() throws IMException {
		String id = getID();
		// Only used to name the macro in the error message; an empty string when there is no ID.
		if(id == null) id = "";
		else id = " "+id;
		
		m_bshouldRefresh = "true".equals(getProperty("refresh"));
		
		String content = getProperty("content");
		if(content == null) throw new IMException("Required property \"content\" missing in "
				+getClass().getName()+id+"!");
		
		m_field = new FieldPointer(this,content);
		
		String VR = getProperty("VR");
		if(VR != null) {
			// An explicit VR property takes priority over the type configured for the colid.
			m_colType = IMType.getTypeFor(VR);
		} else {
			m_colType = IMType.getTypeForColid(m_field.m_sfieldID);
		}

		// The slave is created from the field ID and must exist before its own properties can be
		// checked.
		syncMacro();
		if(m_mSlaveMacro != null)
		    m_mSlaveMacro.checkProperties();
	}
	
	/**
	 * @see mellevex.layout.macro.DatasourceMacro#isReadOnly(mellevex.layout.OperatingMode, mellevex.layout.datasource.LayoutDataSource)
	 */
	public boolean isReadOnly(OperatingMode operatingMode, LayoutDataSource source) {
		// Editable only in EDITING mode and when the data source allows the field.
		return !operatingMode.equals(EDITING) || !source.isEditable(m_field);
	}
	
	protected Properties getExtraPar(String parentID) {

		Properties extraPar = new Properties();
		if(m_bshouldRefresh) {
			extraPar.setProperty("onChangeUrl","isRefreshing=true; javascript:refresh(self.document.saveForm, this);");
			extraPar.setProperty("refresh","true");
		}

			if(m_properties.containsKey(INPUTLENGTH)) {
				extraPar.setProperty("inputLength",getProperty(INPUTLENGTH));
			}
			if(m_properties.containsKey(ROWS)) {
				extraPar.setProperty("rows",getProperty(ROWS));
			}
			if(m_properties.containsKey(COLS)) {
				extraPar.setProperty("cols",getProperty(COLS));
			}
			if(m_properties.containsKey(MAXVALUELENGTH)) {
				extraPar.setProperty("maxValueLength",getProperty(MAXVALUELENGTH));
			}
		
		// A new record gets EmptyInit so the input starts empty.
		if(getRenderStuff(parentID).containsKey("isNew")) {
			extraPar.setProperty("EmptyInit","true");
		}
		return extraPar;
	}

	/**
	 * @see mellevex.layout.macro.Macro#getHtml(java.lang.String, mellevex.layout.OperatingMode, mellevex.layout.datasource.LayoutDataSource, java.lang.String)
	 */
	@Override
	public String getHtml(String id, OperatingMode operatingMode,
			LayoutDataSource source, String parentID) {
	    try {
	        // Checked again at render time so a changed field configuration is picked up; a new
	        // slave is checked as in checkProperties.
	        InputMacro slave = m_mSlaveMacro;
	        syncMacro();
	        if(m_mSlaveMacro != null && m_mSlaveMacro != slave)
	            m_mSlaveMacro.checkProperties();
	    } catch(IMException E) {
	        // TODO refactor....
	        throw new RuntimeException(E.getMessage());
	    }
	    if(m_mSlaveMacro == null) {
		    String value = getValue(source);
			String controlName = source.getFormInputName(m_field);
			if(isReadOnly(operatingMode,source))
				return m_colType.displayText(value);
			
			try {
				Properties extraPar;
				// Data-source parameters go in first so this macro's own settings win on key
				// clashes.
				if(source instanceof StudyDataSource) {
					extraPar = new Properties();
					extraPar.putAll(((StudyDataSource) source).getExtraPars());
					extraPar.putAll(getExtraPar(parentID));
				} else
					extraPar = getExtraPar(parentID);
				return m_colType.inputField(controlName, value, extraPar,IMBaseFieldManager.DEFAULTFIELDMANAGER,false,source.getSession());
			} catch(IOException E) {
				// An IO failure is rendered as the error text in place of the field.
				return Helper.throwable2String(E);
			}
	    } else {
	        return m_mSlaveMacro.getHtml(id, operatingMode, source, parentID);
	    }
	}
	/**
	 * @see mellevex.layout.macro.Macro#init()
	 */
	@Override
	public void init() throws IMException {
	    // do nothing here...
	}
	
	/**
	 * @see mellevex.layout.macro.Macro#getStyleClass(mellevex.layout.OperatingMode)
	 */
	@Override
	public String getStyleClass(OperatingMode operatingMode) {
		String styleClass = super.getStyleClass(operatingMode);
		// An explicit style class wins; otherwise the default input class is used.
		if(styleClass.length() > 0) return styleClass;
		return "LayoutInput";
	}
	
	protected String getFieldName() {
		return getFieldUIName(m_field.m_sfieldID);
	}
	
	protected String getValue(LayoutDataSource source) {
		return source.getValue(m_field);
	}
	public FieldPointer getFieldPointer() {
		// A copy is returned so callers cannot change this macro's pointer.
		return new FieldPointer(m_field);
	}
	/**
	 * @see mellevex.layout.macro.Macro#getFocusID(mellevex.layout.datasource.DBLayoutDataSource)
	 */
	@Override
	public String getFocusID(DBLayoutDataSource source) {
		
		// Order matters: read-only fields never take focus, then the slave decides, then the type.
		if(isReadOnly(EDITING, source)) {
			Helper.DEBUG("GenericDBInputMacro.getFocusID", "read-only");
			return null;
		}
		if(m_mSlaveMacro != null) {
			Helper.DEBUG("GenericDBInputMacro.getFocusID", "calling slave macro "+m_mSlaveMacro.getClass().getName());
			return m_mSlaveMacro.getFocusID(source);
		}
		if(m_colType != null) {
			Helper.DEBUG("GenericDBInputMacro.getFocusID", "calling type "+m_colType.getClass().getName());
			return m_colType.getInputFocusID(source.getFormInputName(m_field));
		}
		Helper.DEBUG("GenericDBInputMacro.getFocusID", "just returning null");
		return null;
	}
}
