package mellevex.layout;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * @explanation
 *  This class describes each of the elements used in the definition of report layouts. EACH of
 *  the possible building blocks of a report must be specialization of this class or one of its
 *  specializations.<p>
 *  Users of this package should note that report layouts are NOT instantiations of this class,
 *  but rather of one of its specializations. Each of the specializations describe a different
 *  portion of the report layout, like a Text element, a ConditionalAreaGroup, or a table.<p>
 *  The available LayoutPart classes are organized into a simplified object hierarchy like so:<br>
 * 
 *          Object<br>
 *              |<br>
 *          LayoutPart<br>
 *         /           \<br>
 *      AreaGroup     Element<br>
 *      /       \       /          <br>
 *   Layout..    Cond..  Text, Barcode, GridElement, DataSourceNester, ..
 *   Table      AreaGroup   <p>
 *
 * As the table tag in HTML is pretty versatile, many different elements can be realized with that
 * structure. In the case of this class, a table cell is ALWAYS the smallest unit - not only can
 * that be used to implement the actual table, it can also be used to light up an InputElement on
 * demand by clicking on the corresponding cell.
 * @see LayoutTable
 */
public abstract class LayoutPart
{
  private static String [][] BORDERS;
  private static String [][] DARKBORDERS;
  private static String [][] LIGHTBORDERS;

  protected static final int XML_BORDER_WIDTH = 4;

  /**
   * Each table has 5 colours in row 0 and, in row 1, darker shades at the same indexes; the border
   * getters pick the row by sibling parity and the column by depth.
   */
  static
  { String [] borders = new String [5];
    String [] darkBorders = new String [5];
    String [] lightBorders = new String [5];

    String [] bordersShade = new String [5];
    String [] darkBordersShade = new String [5];
    String [] lightBordersShade = new String [5];

    borders[0] = "#2222FF";
    bordersShade[0] = "#11117F";
    darkBorders[0] = "#0000FF";
    darkBordersShade[0] = "#00007F";
    lightBorders[0] = "#4444FF";
    lightBordersShade[0] = "#22227F";

    borders[1] = "#FF0000";
    bordersShade[1] = "#7F0000";
    darkBorders[1] = "#E00000";
    darkBordersShade[1] = "#700000";
    lightBorders[1] = "#FF2222";
    lightBordersShade[1] = "#7F1111";

    borders[2] = "#00FF00";
    bordersShade[2] = "#007F00";
    darkBorders[2] = "#00E000";
    darkBordersShade[2] = "#007000";
    lightBorders[2] = "#22FF22";
    lightBordersShade[2] = "#117F11";

    borders[3] = "#FF00FF";
    bordersShade[3] = "#7F007F";
    darkBorders[3] = "#E000E0";
    darkBordersShade[3] = "#700070";
    lightBorders[3] = "#FF22FF";
    lightBordersShade[3] = "#7F117F";

    borders[4] = "#B0B000";
    bordersShade[4] = "#585800";
    darkBorders[4] = "#A0A000";
    darkBordersShade[4] = "#505000";
    lightBorders[4] = "#B0B022";
    lightBordersShade[4] = "#585811";
    
    BORDERS = new String [][] { borders, bordersShade };
    LIGHTBORDERS = new String [][] { lightBorders, lightBordersShade };
    DARKBORDERS = new String [][] { darkBorders, darkBordersShade };
  }

  protected static final boolean DEBUG = false;

  protected static Syslog m_logger = new Syslog("LayoutPart",0,IMEnvBase.getEnv("LOG_FACILITY"));

  protected static int IDCOUNTER = 0;

  protected static final String FORMPREFIX = "rty_";

  private static final Map<String,Class<?>> CLASS_MAP;
  /**
   * Maps the tag name in a layout file to the class getPart creates; two tag names both create
   * LayoutTable.
   */
  static
  { CLASS_MAP = new HashMap<String,Class<?>> ();
    CLASS_MAP.put("areagroup", AreaGroup.class);
    CLASS_MAP.put("reporttable", LayoutTable.class);
    CLASS_MAP.put("layouttable", LayoutTable.class);
    CLASS_MAP.put("conditionalareagroup", ConditionalAreaGroup.class);
    CLASS_MAP.put("element", Element.class);
    CLASS_MAP.put("radarelement", RadarElement.class);
    CLASS_MAP.put("datasourcenester", DataSourceNester.class);
    CLASS_MAP.put("tabarea", TabArea.class);
    CLASS_MAP.put("tabbar", TabBar.class);
    CLASS_MAP.put("timeline", TimeLine.class);
    CLASS_MAP.put("iframe",Iframe.class);
    CLASS_MAP.put("studyElementIterator", StudyElementIterator.class);
  }

  protected static final String STYLECLASS = "styleClass";
  protected static final String CONTENTSTYLECLASS = "contentStyleClass";
  protected static final String BGCOLOR = "bgcolor";
  protected static final String INNERCOLOR = "innercolor";
  protected static final String PADDING = "padding";
  protected static final String SPACING = "spacing";
  protected static final String HARRANGEMENT = "horizontal_arrangement";
  protected static final String VARRANGEMENT = "vertical_arrangement";
  protected static final String LEFT = "left";
  protected static final String RIGHT = "right";
  protected static final String CENTER = "center";
  protected static final String TOP = "top";
  protected static final String BOTTOM = "bottom";
  protected static final String HORIZONTAL = "horizontal";
  protected static final String VERTICAL = "vertical";
  protected static final String PLACEMENT = "placement";
  protected static final String BORDER = "border";
  protected static final String FONTSIZE = "fontsize";
  protected static final String FONTCOLOR = "fontcolor";
  protected static final String FONTBOLD = "bold";
  protected static final String FONTITALIC = "italic";
  /**
   * use this for connecting an element with a group for a table cell <br>
   * or use this like HTML id in <a href="#someID">blablabla</a> like in help pages
   */
  protected static final String ID = "id";
  protected static final String LAYOUTTYPE = "layouttype";

  public static final String REPORTPARTLAYOUT = "reportPart";
  public static final String REPORTLAYOUT = "report";
  public static final String WVREPORTLAYOUT = "wvreport";
  public static final String REPORTEDITLAYOUT = "report.Edit";
  public static final String PATIENTFOLDERLAYOUT = "patientFolder";
  public static final String STUDYLAYOUT = "pacsStudy";
  public static final String STUDYEDITLAYOUT = "pacsStudyEdit";
  public static final String BATCHSTUDYEDITLAYOUT = "pacsStudyEdit.Batch";
  public static final String ORDERLAYOUT = "pacsStudyEdit.Order";
  public static final String BATCHORDERLAYOUT = "pacsStudyEdit.BatchOrder";
  public static final String NOTIFYLAYOUT = "notify";
  public static final String DEVICECATLAYOUT = "devicecat";
  public static final String JOBLAYOUT = "job";
  public static final String SUBJOBLAYOUT = "subjob";
  public static final String TASKLAYOUT = "task";
  public static final String CALLBACKLAYOUT = "callback";
  public static final String SCHPATIENTLAYOUT = "schPatient";
  public static final String SCHPATIENTCHECKINLAYOUT = "schPatient.CheckIn";
  public static final String SCHORDERLAYOUT = "schOrder";
  public static final String SCHORDERCHECKINLAYOUT = "schOrder.CheckIn";
  public static final String SCHORDERCHECKOUTLAYOUT = "schOrder.CheckOut";
  public static final String SCHORDERCANCELLAYOUT = "schOrder.Cancel";
  public static final String SCHFACILITYLAYOUT = "schFacility";
  public static final String SCHDEVICELAYOUT = "schDevice";
  public static final String SCHPROCEDURELAYOUT = "schProcedure";
  public static final String SCHINSURERLAYOUT = "schInsurer";
  public static final String SCHREFERRERLAYOUT = "schReferrer";
  public static final String SCHLOGLAYOUT = "schLog";
  public static final String SCHLOGARCHIVELAYOUT = "schLog.Archive";
  public static final String SCHICD9LAYOUT = "schICD9";
  public static final String GENERICLAYOUT = "generic";
  public static final String CTRMLAYOUT = "ctrm";
  public static final String SCHPRINTLAYOUT = "schPrint";
  public static final String DOCTYPELAYOUT = "Doctype";
  public static final String SCHDEVPROCLAYOUT = "schDevProc";
  public static final String SCHCOMBPROCLAYOUT = "schCombProc";

  protected static final String PARTTYPE = "parttype";
  public static final String TYPEADDENDUM = "addendum";
  public static final String TYPEEXTERNAL = "external";
  public static final String TYPENORMAL = "normal";
  public static final String TYPESTUDY = "study";

  // the following get types as property values of repeating areas
  public final static String TYPEPATINSURER = IMEnvBase.getEnv("SCHEDULERPATIENTINSURERTBL");
  public final static String TYPEORDERREFERRER = IMEnvBase.getEnv("SCHEDULERORDERREFERRERTBL");
  public final static String TYPEDEVPROC = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
  public final static String TYPEORDERINSURER = IMEnvBase.getEnv("SCHEDULERORDERINSURERTBL");
  public final static String TYPECOMBPROC = IMEnvBase.getEnv("SCHEDULERCOMBPROCTBL");
  public final static String TYPEPROCINTER = IMEnvBase.getEnv("SCHEDULERINTERTBL");
  public final static String TYPEPROCICD9 = IMEnvBase.getEnv("SCHEDULERPROCEDUREICD9TBL");

  // DocType
  public final static String TYPEDOCTYPEGROUP = IMEnvBase.getEnv("DOCTYPEGROUPTBL");
  public final static String TYPEDOCTYPEUSER = IMEnvBase.getEnv("DOCTYPEUSERTBL");

  public static final String TYPEEDITONLY = "editonly";
  public static final String TYPEVIEWONLY = "viewonly";
  protected static final String TYPEPRINTFRIENDLY = "printfriendly";

  public static final OperatingMode VIEWING = new OperatingMode("viewonly");
  public static final OperatingMode PRINTFRIENDLY = new OperatingMode("printfriendly");
  public static final OperatingMode FAXFRIENDLY = 
     new OperatingMode("printfriendly.faxing");
  public static final OperatingMode EDITING = new OperatingMode("editonly");
  public static final OperatingMode XMLEDITING = new OperatingMode("xml editing");
  public static final OperatingMode BATCHAPPROVING = 
     new OperatingMode("editonly.batchApproving");
  public static final OperatingMode VIEWEREDITING = 
     new OperatingMode("editonly.viewerIntegrated");

  public static final String FIRST_LINE_PREFIX = "<?xml version=\"1.0\"";

  protected final static String HTML_INDENT = "  ";
  protected final static String XML_INDENT = "  ";
  
  protected Properties m_properties = new Properties();

  protected static final String COLCOUNT = "colcount";

  protected static final List<LayoutPart> EMPTYCHILDLIST = 
     Collections.unmodifiableList(new Vector<LayoutPart>());

  /** Available layout types. */
  public static final List<String> LAYOUTTYPES;
  /** Localization keys of the names of the layout types, parallel to {@link #LAYOUTTYPES}. */
  public static final List<String> LAYOUTTYPENAMES;
  static {
     LAYOUTTYPES = new ArrayList<String>();
     LAYOUTTYPENAMES = new ArrayList<String>();
     LAYOUTTYPES.add("generic");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_ADMINISTRATIVE_REPORTS");
     // The list of types offered depends on licences checked once, when the class is loaded.
     if (TabBean.hasLicense(8192)) {
        LAYOUTTYPES.add("ctrm");
        LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_RADAR");
     }
     LAYOUTTYPES.add("notify");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_NOTIFICATION_MESSAGE");
     LAYOUTTYPES.add("pacsStudyEdit");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_STUDY_EDIT_PAGE");

     // order pages are only offered where no scheduler is available
     boolean showOrderTypes = true;
     try {
        showOrderTypes = !DotcomConfig.getConfig().hasSchedulerAbove()
                         && !DotcomConfig.selfDevice().hasScheduler();
     } catch (IMException e) {
        Helper.ERRORLOG(e.getMessage());
     }

     if (showOrderTypes) {
        LAYOUTTYPES.add("pacsStudyEdit.Order");
        LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_ORDER_EDIT_PAGE");
        LAYOUTTYPES.add("pacsStudyEdit.BatchOrder");
        LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_ORDER_BATCH_EDIT_PAGE");
     }
     LAYOUTTYPES.add("pacsStudyEdit.Batch");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_STUDY_BATCH_EDIT_PAGE");
     LAYOUTTYPES.add("patientFolder");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_PATIENT_FOLDER_MAIN_STRUCTURE");
     LAYOUTTYPES.add("reportPart");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_PATIENT_FOLDER_REPORT_VIEW");
     LAYOUTTYPES.add("pacsStudy");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_PATIENT_FOLDER_STUDY_DETAILS");
     LAYOUTTYPES.add("report");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_REPORT_VIEW_PAGE");
     LAYOUTTYPES.add("report.Edit");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_REPORT_EDIT_PAGE");
     LAYOUTTYPES.add("schLog");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_LOG_PAGE");
     if (TabBean.hasSchedulerLicense()) {
         LAYOUTTYPES.add("schPatient");
         LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_PATIENT_INFORMATION_PAGE");
         LAYOUTTYPES.add("schPatient.CheckIn");
         LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_PATIENT_CHECKIN_PAGE");
         LAYOUTTYPES.add("schOrder");
         LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_ORDER_INFORMATION_PAGE");
         LAYOUTTYPES.add("schOrder.CheckIn");
         LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_ORDER_CHECKIN_PAGE");
         LAYOUTTYPES.add("schOrder.CheckOut");
         LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_ORDER_CHECKOUT_PAGE");
         LAYOUTTYPES.add("schOrder.Cancel");
         LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_ORDER_CANCEL_PAGE");
         LAYOUTTYPES.add("schFacility");
         LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_FACILITY_PAGE");
         LAYOUTTYPES.add("schDevice");
         LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_DEVICE_PAGE");
         LAYOUTTYPES.add("schProcedure");
         LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_PROCEDURE_PAGE");
         LAYOUTTYPES.add("schInsurer");
         LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_INSURANCE_PROVIDER_PAGE");
         LAYOUTTYPES.add("schReferrer");
         LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_REFERRING_PHYSICIAN_PAGE");
         LAYOUTTYPES.add("schPrint");
         LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_PRINT_LAYOUT");
         LAYOUTTYPES.add("schICD9");
         LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_SCHEDULER_IDC9_PAGE");
     }
     LAYOUTTYPES.add("devicecat");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_DEVICE_CATEGORIES_PAGE");
     LAYOUTTYPES.add("job");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_TASK_JOBS_PAGE");
     LAYOUTTYPES.add("subjob");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_TASK_SUBJOBS_PAGE");
     LAYOUTTYPES.add("task");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_TASK_PAGE");
     LAYOUTTYPES.add("Doctype");
     LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_DOCUMENT_TYPES_PAGE");
     
    LAYOUTTYPES.add("wvreport");
    LAYOUTTYPENAMES.add("IMADMIN_REPORTXML_WEB_VIEWER_REPORT_VIEW");
  }

  /** Layout types for which repeating areas are allowed. */
  protected static final Map<String,Set<String>> REPEATING_TYPES;
  static {
     REPEATING_TYPES = new HashMap<String,Set<String>>();
     // Every offered layout type gets a set, possibly empty, so isRepeatingType does not fail for
     // them.
     for (int i = 0; i < LAYOUTTYPES.size(); i++) {
        REPEATING_TYPES.put(LAYOUTTYPES.get(i), new HashSet<String>());
     }

     REPEATING_TYPES.get("report").add("addendum");
     REPEATING_TYPES.get("report").add("external");

     REPEATING_TYPES.get("report.Edit").add("addendum");
     REPEATING_TYPES.get("report.Edit").add("external");
     
     REPEATING_TYPES.get("wvreport").add("addendum");
     REPEATING_TYPES.get("wvreport").add("external");

     REPEATING_TYPES.get("notify").add("study");

     // These types exist only when licensed; without the license their keys are missing and
     // calling get on them would throw.
     if (TabBean.hasSchedulerLicense()) {
        REPEATING_TYPES.get("schPatient").add(TYPEPATINSURER);
        REPEATING_TYPES.get("schPatient.CheckIn").add(TYPEPATINSURER);

        REPEATING_TYPES.get("schOrder").add(TYPEPATINSURER);
        REPEATING_TYPES.get("schOrder.CheckIn").add(TYPEPATINSURER);
        REPEATING_TYPES.get("schOrder.CheckOut").add(TYPEPATINSURER);
        REPEATING_TYPES.get("schOrder.Cancel").add(TYPEPATINSURER);
        REPEATING_TYPES.get("schPrint").add(TYPEPATINSURER);

        REPEATING_TYPES.get("schOrder").add(TYPEORDERREFERRER);
        REPEATING_TYPES.get("schOrder.CheckIn").add(TYPEORDERREFERRER);
        REPEATING_TYPES.get("schOrder.CheckOut").add(TYPEORDERREFERRER);
        REPEATING_TYPES.get("schOrder.Cancel").add(TYPEORDERREFERRER);
        REPEATING_TYPES.get("schPrint").add(TYPEORDERREFERRER);

        REPEATING_TYPES.get("schOrder").add(TYPEORDERINSURER);
        REPEATING_TYPES.get("schOrder.CheckIn").add(TYPEORDERINSURER);
        REPEATING_TYPES.get("schOrder.CheckOut").add(TYPEORDERINSURER);
        REPEATING_TYPES.get("schOrder.Cancel").add(TYPEORDERINSURER);
        REPEATING_TYPES.get("schPrint").add(TYPEORDERINSURER);

        REPEATING_TYPES.get("schDevice").add(TYPEDEVPROC);
        REPEATING_TYPES.get("schProcedure").add(TYPEDEVPROC);
        REPEATING_TYPES.get("schProcedure").add(TYPECOMBPROC);
        REPEATING_TYPES.get("schProcedure").add(TYPEPROCINTER);
        REPEATING_TYPES.get("schProcedure").add(TYPEPROCICD9);
     }
     // DocType    
     REPEATING_TYPES.get("Doctype").add(TYPEDOCTYPEGROUP);
     REPEATING_TYPES.get("Doctype").add(TYPEDOCTYPEUSER);

     REPEATING_TYPES.get("pacsStudy").add(DBLayoutFactory.objectTable);
     REPEATING_TYPES.get("patientFolder").add("study");
  }

  /** Layout subtypes, i.e. types to be shown in the same docType group. */
  public static final Map<String,Set<String>> SUBTYPEMAP;
  static {
     SUBTYPEMAP = new HashMap<String,Set<String>>();

     // Without the scheduler license SUBTYPEMAP stays empty.
     if (TabBean.hasSchedulerLicense()) {
        final Set <String> patientSubtypes = new HashSet<String>();
        patientSubtypes.add("schPatient");
        patientSubtypes.add("schPatient.CheckIn");
        SUBTYPEMAP.put("schPatient", patientSubtypes);

        final Set <String> orderSubtypes = new HashSet<String>();
        orderSubtypes.add("schOrder");
        orderSubtypes.add("schOrder.CheckIn");
        orderSubtypes.add("schOrder.CheckOut");
        orderSubtypes.add("schOrder.Cancel");
        SUBTYPEMAP.put("schOrder", orderSubtypes);
     }
  }

  // rendering scratch properties, keyed by render id
  protected static Map<String,Properties> RENDERMAP = Collections.synchronizedMap(new HashMap<String,Properties>()); 

  /**
   * Tells whether the layout type has a subtype part after a dot.
   */
  public static final boolean isLayoutTypeCombined (final String layoutType) {
     // The subtype is the part after the first dot: "schOrder.CheckIn" is combined, and its short
     // type is "schOrder".
     return (layoutType == null ? false : layoutType.indexOf('.') != -1);
  }

  /**
   * Returns the layout type without its subtype part.
   */
  public static final String getShortLayoutType (final String layoutType) {
     if (layoutType == null) return null;
     final int pos = layoutType.indexOf('.');
     return (pos != -1 ? layoutType.substring(0, pos) : layoutType);
  }

  /**
   * Static debugging hook.
   */
  protected static void DEBUG(String msg)
  {
  }

  protected static final boolean isRepeatingType(String layoutType, String propertyValue) {
    // Throws NullPointerException for a layout type that has no entry in REPEATING_TYPES.
    return REPEATING_TYPES.get(layoutType).contains(propertyValue);
  }

  protected static String getValue(String tableName, String column, 
                                   LayoutDataSource ds) {
     return ds.getValue(new FieldPointer(tableName, column));
  }

  /**
   * Return a part according to the row.
   */
  public static LayoutPart getPart(String row, LayoutPart parent) throws IMException
  {
    if (parent == null) throw new RuntimeException("setting null parent is insane!!!");
    String parttype = row;
    // A line that starts with "<!--" is a comment and yields null, the same as a null row;
    // readLine only strips comments that start later in a line.
    if (row != null && !row.trim().startsWith("<!--"))
    { // find part type
      // A line that does not start with '<' is used whole as the part type key.
      if (row.trim().startsWith("<"))
      { String tag = row.substring(1).trim();
        // the part type ends at the first space, "/" or ">"
        int spacePos = tag.indexOf(" ");
        int gtPos = tag.indexOf(">");
        if (gtPos < 0) throw new IMException("Malformed XML element: \"" + Helper.htmlEncode(row) + "\"");
        // The tag name ends at whichever comes first of a space, '/' or '>'. For "<element id=x>"
        // it is "element"; for "<tabbar/>" it is "tabbar".
        if (spacePos == -1 || gtPos < spacePos)
        { spacePos = tag.indexOf("/");
          if (spacePos == -1 || gtPos < spacePos)
          { spacePos = gtPos;
          }
        }
        // spacePos is always >= 0 here because gtPos was checked above, so this check does not
        // fire.
        if (spacePos == -1) throw new IMException("Malformed XML element: \"" + Helper.htmlEncode(row) + "\"");
        parttype = tag.substring(0, spacePos);
      }

      // create part, according to the part type
      Class<?> classToUse = CLASS_MAP.get(parttype);
      // Part type keys are case-sensitive; "studyElementIterator" is the only mixed-case key, so
      // the tag has to be spelled that way.
      if(classToUse == null) throw new IMException("unknown class: " + Helper.htmlEncode(parttype) + "<BR>parent id=" + Helper.htmlEncode(parent.getID()) + "<BR>row=" + Helper.htmlEncode(row));
      try
      { java.lang.reflect.Constructor<?>[] cons = classToUse.getDeclaredConstructors();
        Object[] params = new Object[1];
        params[0] = parent;
        return (LayoutPart)cons[0].newInstance(params);
      }
      catch (InstantiationException ie1) { throw new RuntimeException("Class \"" + classToUse.getName() + "\" could not be instantiated!");}
      catch (IllegalAccessException ie2) { throw new RuntimeException("Class \"" + classToUse.getName() + "\" cannot be accessed!");}
      catch (IllegalArgumentException ie3) { throw new RuntimeException("Class \"" + classToUse.getName() + "\" could not be instantiated!");}
      catch (InvocationTargetException ie4) { throw new RuntimeException("Class \"" + classToUse.getName() + "\" seems to have a messed up constructor set!");}
    }

    return null;
  }

  /**
   * Returns the rendering properties stored for the given render id, creating them if needed.
   */
  protected static Properties getRenderStuff(String renderID)
  { if (!RENDERMAP.containsKey(renderID)) RENDERMAP.put(renderID, new Properties());
    return RENDERMAP.get(renderID);
  }

  public static String readLine(BufferedReader reader) throws IOException, IMException
  { return readLine(reader, true);
  }

  /**
   * Reads the next non-empty line, trimmed. Inline comments not at the
   * beginning of the line are removed if stripComments is set.
   * @return null at the end of the input
   */
  public static String readLine(BufferedReader reader, boolean stripComments) throws IOException, IMException
  { DEBUG("readLine");
    String line = reader.readLine();
    DEBUG("Red line: " + line);
    if (line == null) return line;
    // Drops a trailing carriage return left by CRLF input.
    if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
    if (stripComments)
    { int start = line.indexOf("<!--");
      // The loop runs only while start > 0, so a comment at the very start of a line is kept and
      // getPart treats that line as a comment.
      while (start > 0)
      { int end = line.indexOf("-->", start);
        if (end < 0) throw new IMException("Unclosed comment detected in line: " + line);
        // Removes the whole comment, including "-->" (3 characters), then searches again so
        // several comments on one line are all removed; a comment spanning lines throws.
        line = line.substring(0, start) + line.substring(end + 3, line.length());
        start = line.indexOf("<!--");
      }
    }
    String trimmed = line.trim();
    // Blank lines are skipped by calling again, so the result is never empty; null means the input
    // ended.
    if (trimmed.length() == 0) return readLine(reader, stripComments);
    return trimmed;
  }

  public static String indent(String indentStr)
  { return indentStr + HTML_INDENT;
  }

  /**
   * Undoes one indent(); the string must be at least HTML_INDENT long, or substring throws.
   */
  public static String unIndent(String indentStr)
  { return indentStr.substring(0, indentStr.length() - HTML_INDENT.length());
  }

  public static String indentXML(String indentStr)
  { return indentStr + XML_INDENT;
  }

  public static String unIndentXML(String indentStr)
  { return indentStr.substring(0, indentStr.length() - XML_INDENT.length());
  }

  /**
   * Renders the properties as XML attributes, sorted by name.
   */
  protected static String props2attribs(Properties props)
  { StringBuffer buf = new StringBuffer();
    // A TreeSet sorts the keys, so the same properties always give the same attribute order in the
    // saved XML.
    Set<String> keys = new TreeSet<String>();
    keys.addAll(props.stringPropertyNames());
    for (String key : keys)
    { String value = Helper.replace(props.getProperty(key), "\"", "\\\"");
      buf.append(" " + key + "=\"" + value + "\"");
    }
    return buf.toString();
  }

  protected static String array2String(Object[] arr)
  { if (arr == null) return "null";
    StringBuffer buf = new StringBuffer("length=" + arr.length + "\n");
    for (int a = 0; a < arr.length; a++)
    { buf.append(arr[a] + "\n");
    }
    return buf.toString();
  }

  protected static String array2String(boolean[] arr)
  { if (arr == null) return "null";
    StringBuffer buf = new StringBuffer("length=" + arr.length + "\n");
    for (int a = 0; a < arr.length; a++)
    { buf.append(arr[a] + "\n");
    }
    return buf.toString();
  }

  public Map<String,Object> getValidProps()
   { return m_validProps; }


  /**
   * Creates a part below the given parent. Only a LayoutRoot may have no parent.
   */
  public LayoutPart(LayoutPart parent, Map<String,Object> validProps)
  {
    // Only LayoutRoot may be built without a parent; getRoot relies on every other part having a
    // parent chain that ends at a root.
    if (parent == null && !(this instanceof LayoutRoot)) throw new RuntimeException("Non-root LayoutPart needs to have a parent.");
    setParent(parent);
    m_validProps = validProps;
  }


  /**
   * Returns the repeating type which is forced in this branch upwards from
   * here.
   */
  protected final SourcePointer getRepeatingType()
  {
    LayoutPart elem = this;
    while (elem != null)
    {
      if (elem instanceof AreaGroup)
      {
        SourcePointer pt = ((AreaGroup)elem).getRepeatType();
        if (pt != null) return pt;
      }
      elem = elem.getParent();
    }
    return null;
  }
  /**
   * Returns the currently active position.
   */
  protected final int getRepeatingPointer()
  { LayoutPart elem = this;
    while (elem != null)
    {
      if (elem instanceof AreaGroup && ((AreaGroup)elem).getRepeatType() != null) 
            return ((AreaGroup)elem).getRepeatPosition();
      elem = elem.getParent();
    }
    return 0;
  }

  /**
   * Return either 0 or 1.
   */
  protected int getChildParity()
  { List < LayoutPart > siblings = getParent().getChildren();
    return siblings.indexOf(this) % 2;
  }

  /**
   * Just a color.
   */
  protected final String getXMLBorderColor()
  { return BORDERS[getChildParity()][getLevel() % BORDERS[0].length];
  }

  /**
   * Just a color, please.
   */
  protected final String getXMLLightBorderColor()
  { return LIGHTBORDERS[getChildParity()][getLevel() % LIGHTBORDERS[0].length];
  }

  /**
   * Just a color, please.
   */
  protected final String getXMLDarkBorderColor()
  { return DARKBORDERS[getChildParity()][getLevel() % DARKBORDERS[0].length];
  }

  /**
   * Debugging hook.
   */
  protected void debug(String funcName)
  {
  }

  /**
   * Tableless output happens only in PRINTFRIENDLY mode, and only when every ancestor agrees; a
   * parent that refuses turns it off for all its descendants.
   */
  protected boolean isTablelessMode(OperatingMode mode, LayoutDataSource data)
  {
    if (!PRINTFRIENDLY.equals(mode)) return false;
    if (m_parent != null && !(m_parent.isTablelessMode(mode, data))) return false;
    return true;
  }

  /**
   * @return null if no property with this name exists
   */
  public String getProperty(String key)
  { return m_properties.getProperty(key);
  }
  
  /**
   * @return the default if no property with this name exists
   */
  public String getProperty(String key, String dft)
  { String prop = m_properties.getProperty(key);
    return prop != null ? prop : dft;
  }
  
  /**
   * Sets a property. If value is null, the property is removed.
   */
  public void setProperty(String key, String value)
  { if (value == null)
      m_properties.remove(key);
    else m_properties.setProperty(key, value);
  }
  
  /**
   * Gets the Style to be rendered in a HTML document for this part.
   */
  public String getStyleClass(OperatingMode mode)
  { return null;
  }
  
  /**
   * Returns the this's backgroundcolor by traversing up through the tree.
   */
  public String getBGColor()
  { String innerColor = getProperty(INNERCOLOR);
    if (innerColor != null) return innerColor;
    String bgColor = getProperty(BGCOLOR);
    if (bgColor != null) return bgColor;
    if (getParent() != null) return m_parent.getBGColor();
    return null;
  }

  protected boolean underGetID = false;

  /**
   * Returns the id property; if none is set, a unique one is generated and set.
   */
  public String getID()
  { debug("getID");
    String id = getProperty(ID);
    if (id != null) return id;
    // underGetID stops recursion, because setID calls getDescendant, which calls getID on every
    // part, including this one. During that call this part returns null rather than making a
    // second ID.
    if (!underGetID)
    { underGetID = true;
      // IDCOUNTER is a static counter shared by all layouts and is not synchronized; IDs look like
      // "ID_0", "ID_1", ...
      id = "ID_" + IDCOUNTER;
      IDCOUNTER++;
      // make sure id is valid
      try
      { setID(id);
      }
      catch (IMException ime)
      { underGetID = false;
        return getID();
      }
      underGetID = false;
      return id;
    }
    else
    { return null;
    }
  }

  /**
   * Without recursion this checks the whole tree from the root. With recursion it runs the same
   * root check once for each ancestor, so the result is the same.
   */
  protected boolean isIDinUse(String id, boolean recursive)
  { if (!recursive)
    { return getRoot().getDescendant(id) != null;
    }
    else
    { LayoutPart part = this;
      while (!(part instanceof LayoutRoot))
      { if (part.isIDinUse(id, false)) return true;
        part = part.m_parent;
      }
      return false;
    }
  }
  
  /**
   * setID does guarantee that ID will be unique - if finds a nonunique ID
   * it throws an exception.
   */
  public void setID(String newID) throws IMException
  { debug("setID");
    if (newID != null)
    { if (newID.equals(getProperty(ID))) return;
      // The part itself is excluded from the search, so setting an ID it already has, or one
      // nobody else uses, succeeds.
      if (getRoot().getDescendant(newID, this) != null)
      { throw new IMException("LayoutPart.setID: ID \"" + newID + "\" is not unique!");
      }
      m_properties.setProperty(ID, newID);
    }
    else
    { m_properties.remove(ID);
    }
  }

  /**
   * If the wanted ID is taken, a number is added in parentheses: with "Text" and "Text (1)" used,
   * this part becomes "Text (2)".
   */
  public void setPrefID(String newID) throws IMException
  { if (getRoot().getDescendant(newID, this) == null)
    { setID (newID);
      return;
    }
    int index = 1;
    while (getRoot().getDescendant(newID + " (" + index + ")", this) != null)
     { index++;
     };
    setID (newID + " (" + index + ")");
  }
  
  /**
   * Gets the root of the tree.
   */
  public LayoutRoot getRoot()
  { if (m_parent == null) throw new RuntimeException("null parent in " + this.getClass().getName());
    return getParent().getRoot();
  }
  
  /**
   * Gets the part with the specified ID out of the tree.
   */
  public LayoutPart getDescendant(String id)
  { return getDescendant(id, null);
  }

  public LayoutPart getDescendant(String id, LayoutPart except)
  { debug("getDescendant");
    // Calls getID on every part it visits, so parts without an ID receive generated ones as a side
    // effect.
    if (!this.equals(except) && id.equals(getID())) return this;
    for (int a = 0; a < getChildren().size(); a++)
    { LayoutPart desc = getChildren().get(a).getDescendant(id, except);
      if (desc != null) return desc;
    }
    return null;
  }

  /**
   * Return the first descendant found for which properties specified have
   * the same value. To look for an ID, use {@link #getDescendant}.
   */
  public LayoutPart getDescendantByPropertyValues (final Properties properties) {
     boolean match = true;
     for (Enumeration keys = properties.keys(); keys.hasMoreElements(); ) {
        final String key = (String) keys.nextElement();
        final String value = properties.getProperty(key);
        if ((value == null && getProperty(key) != null) 
            || (value != null && !value.equals(getProperty(key)))) {
           match = false;
           break;
        }
     }
     if (match) return this;

     // Now look for children.
     for (int a = 0; a < getChildren().size(); a++) {
        final LayoutPart desc = 
           getChildren().get(a).getDescendantByPropertyValues(properties);
        if (desc != null) return desc;
     }
     return null;
  }

  /**
   * Gets the part with the specified property value out of the tree.
   * Returns the nearest one found.
   */
  public LayoutPart getDescendantByType(String type)
  { if (type.equals(getProperty(PARTTYPE))) return this;
    for (int a = 0; a < getChildren().size(); a++)
    { LayoutPart desc = getChildren().get(a).getDescendantByType(type);
      if (desc != null) return desc;
    }
    return null;
  }

  /**
   * Trims the part oriented up towards the type
   * e.g.: we have => tabarea1 => tabarea2 => tabarea3 => tabarea4
   * if we trim with type=tabarea3 we have
   * => tabarea3 (with only children 4 and 4.5) => tabarea4
   */
  public boolean trimTreeUpToType(String type) throws IMException
  { LayoutPart dType = getDescendantByType(type);
    // Returns false and leaves the tree unchanged when no part has this part type.
    if (dType == null) return false;
    // go upwards into the tree
    LayoutPart currentElem = dType.getParent();
    while(currentElem != null)
    { // removing all children but the needed one
      // The siblings are copied before removal so that removeChild does not change the list while
      // it is being iterated.
      Set siblings = new HashSet(currentElem.getChildren());
      siblings.remove(dType);
      for (Iterator it = siblings.iterator(); it.hasNext()
        ;)
      { currentElem.removeChild(((LayoutPart)it.next()).getID());
      }
      dType = currentElem;
      currentElem = currentElem.getParent();
    }
    return true;
  }

  /**
   * Gets a contained macro with the specified ID.
   */
  public Macro findMacro(String id)
  { if (this instanceof Element)
    { List < Macro > macros = ((Element)this).getMacros();
      for (int a = 0 ; a < macros.size() ; a ++)
      { Macro m = macros.get(a);
        if (id.equals(m.getID())) return m;
      }
    }
    else
    { for (int a = 0 ; a < getChildren().size() ; a ++)
      { Macro m = getChildren().get(a).findMacro(id);
        if (m != null) return m;
      }
    }
    return null;
  }
  
  /**
   * Sets the parent.
   */
  public void setParent(LayoutPart parent)
   { m_parent = parent; }
  
  
  
  public LayoutPart getParent()
   { return m_parent; }

  /**
   * @return the nesting depth of this part.
   */
  public int getLevel()
  { if (getParent() == null) return 0;
    else return getParent().getLevel() + 1;
  }

  /**
   * Throws IndexOutOfBoundsException when the list is empty, while isLastChild returns false in
   * that case.
   */
  public boolean isFirstChild(LayoutPart o)
  { List<LayoutPart> children = getChildren ();
    if (children != null)
      return o == children.get(0);
    else
      return false;
  }

  public boolean isLastChild(LayoutPart o)
  { List<LayoutPart> children = getChildren ();
    if (children != null && children.size() > 0)
      return o == children.get(children.size() - 1);
    else
      return false;
  }

  /**
   * Checks if this instance (if it is an AreaGroup) is of parttype type; if not, it recurses into its parent.
   */
  public boolean isInType(String type)
  { debug("isInType");
    // Every call needs a match on the path up, or a parent that ends the recursion; otherwise
    // getParent() becomes null and the call throws NullPointerException.
    if (this instanceof AreaGroup && type.equals(((AreaGroup)this).getType())) return true;
    return getParent().isInType(type);
  }
  
  /**
   * Checks this reportpart and reports the erroneous properties back to parent.
   * Finds misplaced elements etc.
   */
  public abstract void check() throws IMException ;

  public abstract void checkErrorMessages() throws IMException;

  protected String generateErrorPart(String partID, String error)
  { String msg = "'" + Helper.htmlEncode(error + " in " + partID) + "'";
    return Button.getJsImage2(null,"/cases/art/warning", 0, 0, " alt=" + msg + " title=" + msg);
  }
  
  /**
   * Returns the warning icon for this part's error, or an empty string if there is none.
   */
  protected String getErrorPart()
  { String ret = "";
    if (m_serror != null)
    { ret = generateErrorPart(getID(),m_serror);
    }
    return ret;
  }
  /**
   * Checks if mandatory columns are present.
   * @param validator Validator that will be called if
   * a problem is detected.
   */
  public abstract void checkMandatory(Validator validator);

  public abstract LayoutPart clone (LayoutPart parent)
    throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException;
  /**
   * Removes potential inconsistencies in layout structure.
   */
  public abstract void init() throws IMException;
  
  
  /**
   * @return the child parts.
   */
  public abstract List < LayoutPart > getChildren();

  /**
   * adds a child to this part
   */
  public abstract void addChild(String location, String layoutType, IMRequest req) throws IMException;

  /**
   * removes a child with the given ID
   */
  public abstract void removeChild(String id) throws IMException;

  /**
   * swaps a child oriented up towards the childID
   */
  public abstract void fwdChild(String id) throws IMException;
  /**
   * swaps a child oriented down towards the childID
   */
  public abstract void bckChild(String id) throws IMException;

  /**
   * Prepares this reportpart for saving, i.e. combines all subparts to XML content.
   * indentStr is an XML indent string.
   */
  public abstract String generateXML(String indentStr);

  /**
   * @param mode Indicates how present data for print. In
   * "printfriendly" mode, no tables are generated.
   * @param data Contains data to be filled into table cells.
   * @param url Name of the Servlet to get called for actions like
   * "add".
   */
  public abstract String getHtml(String html_indent, OperatingMode mode,
                                 LayoutDataSource data, String url);

  /**
   * Returns the HTML form for editing the properties of this part.
   */
  public abstract String getPropertiesForm(String indentStr, IMSession session);

  /**
   * Applies the submitted properties form to this part.
   * @return the error messages of the settings that failed
   */
  public String[] processPropertiesForm(HttpServletRequest request)
  { debug("processPropertiesForm");
    List<String> errors = new ArrayList<String>();
    Enumeration names = request.getParameterNames();
    while (names.hasMoreElements())
    { String paramName = (String)names.nextElement();
      // Only parameters named with FORMPREFIX are properties; the prefix is removed, so
      // "rty_bgcolor" sets bgcolor.
      if (!paramName.startsWith(FORMPREFIX)) continue;
      String value = request.getParameter(paramName);
      // A blank value is taken as null, and setProperty with null removes the property instead of
      // storing an empty string.
      if (value.trim().equals("")) value = null;
      String key = paramName.substring(FORMPREFIX.length());
      // An invalid value leaves the old property in place; the error is collected and the other
      // parameters are still applied.
      if (value != null && !checkAttribute(key, value, getValidProps()))
      { errors.add("Setting \"" + key + "\" to \"" + value + "\" failed (invalid value).");
        continue;
      }
      setProperty(key, value);
    }
    // Element content is applied after the properties and even when some of them failed.
    if (this instanceof Element)
    { String content = request.getParameter("elementContent");
      try
      { ((Element)this).processContentFormPart(content);
      }
      catch (IMException ime)
      { errors.add("Setting Element content failed: " + ime.getMessage());
      }
    }
    return errors.toArray(new String[0]);
  }

  /**
   * Builds the properties form for the given property names.
   * @param propLabels optional labels of the properties
   */
  protected String getPropertiesForm(String indentStr, IMSession session, Map<String,Object> validProps,
                                     List<String> propNames, Properties propLabels)
  { StringBuffer buf = new StringBuffer(512);
    Iterator<String> it = propNames.iterator();
    buf.append(indentStr + "<table border=1 cellspacing=0 cellpadding=3 class=BgShadow width=\"100%\">\n");
    indentStr = indent(indentStr);
    buf.append(indentStr + "<form method=post>\n");
    indentStr = indent(indentStr);
    buf.append(indentStr + "<input type=hidden name=\"cOp\" value=\"save\">\n");
    buf.append(indentStr + "<input type=hidden name=\"cID\" value=\"" + Helper.htmlEncode(getID()) + "\">\n");
    buf.append(indentStr + "<input type=hidden name=\"cLayoutType\" value=\"" + Helper.htmlEncode(getRoot().getLayoutType()) + "\">\n");
    String scrollX = session.request.getParameter("scrollx");
    if (scrollX == null || scrollX.length() == 0) scrollX = "0";
    String scrollY = session.request.getParameter("scrolly");
    if (scrollY == null || scrollY.length() == 0) scrollY = "0";
    buf.append(indentStr + "<input type=hidden name=\"scrollx\" value=\"" + Helper.htmlEncode(scrollX) + "\">\n");
    buf.append(indentStr + "<input type=hidden name=\"scrolly\" value=\"" + Helper.htmlEncode(scrollY) + "\">\n");
    buf.append(getCFileNameLine(session, indentStr));
    buf.append(indentStr + "<tr>\n");
    indentStr = indent(indentStr);
    buf.append(indentStr + "<td>\n");
    indentStr = indent(indentStr);
    buf.append(indentStr + "<table border=1 cellspacing=0 cellpadding=3 class=BgShadow width=\"100%\">\n");
    indentStr = indent(indentStr);
    while (it.hasNext())
    { String name = it.next();
      buf.append(indentStr + "<tr id=\"" + FORMPREFIX + name + "_tr\">\n");
      indentStr = indent(indentStr);
      buf.append(getFormElement(indentStr, name, validProps.get(name),
                                propLabels == null ? null : propLabels.getProperty(name)));
      indentStr = unIndent(indentStr);
      buf.append(indentStr + "</tr>\n");
    }
    buf.append(indentStr + "<tr>\n");
    indentStr = indent(indentStr);
    buf.append(indentStr + "<td colspan=2 align=center>\n");
    indentStr = indent(indentStr);
    if (getRoot().getShortXmlFileName() != null && session.imRequest.getVal("cFileName", "").length() > 0)
    { buf.append(indentStr + JSHelper.getJsInputLocalizedButton(session, "BUTTON_SAVE", "saveType", "save")
                 + "&nbsp;&nbsp;&nbsp;&nbsp;\n");
    }
    buf.append(indentStr + JSHelper.getJsInputLocalizedButton(session, "BUTTON_APPLY", "saveType", "apply")
               + "&nbsp;&nbsp;&nbsp;&nbsp;\n");
    buf.append(indentStr + JSHelper.getJsInputLocalizedButton(session, "BUTTON_CANCEL", "saveType", "cancel") + "\n");
    indentStr = unIndent(indentStr);
    buf.append(indentStr + "</td>\n");
    indentStr = unIndent(indentStr);
    buf.append(indentStr + "</tr>\n");
    indentStr = unIndent(indentStr);
    buf.append(indentStr + "</table>\n");
    if (this instanceof Element)
    { buf.append(indentStr + "<td>\n");
      indentStr = indent(indentStr);
      buf.append(((Element)this).getContentFormPart(indentStr));
      indentStr = unIndent(indentStr);
      buf.append(indentStr + "</td>\n");
    }
    indentStr = unIndent(indentStr);
    buf.append(indentStr + "</tr>\n");
    indentStr = unIndent(indentStr);
    buf.append(indentStr + "</form>\n");
    indentStr = unIndent(indentStr);
    buf.append(indentStr + "</table>\n");
    return buf.toString();
  }

  /**
   * Builds the label and input cells for one property, according to its scheme.
   */
  protected String getFormElement(String indentStr, String name, Object scheme, String label)
  { if (label == null) label = name;
    // A Map scheme is first resolved for the root's layout type, just as in checkAttribute.
    if (scheme instanceof Map) scheme = ((Map)scheme).get(getRoot().getLayoutType());
    debug("getFormElement");
    String value = getProperty(name);
    StringBuffer buf = new StringBuffer(indentStr + "<td>" + label + ": </td>\n");
    buf.append(indentStr + "<td>\n");
    String inner = indent(indentStr);
    // A Set is copied into a list so it can be shown as a select; its option order comes from the
    // set's iteration order.
    if (scheme instanceof Set)
    { List<Object> list = new ArrayList<Object>();
      list.addAll((Set)scheme);
      scheme = list;
    }
    if (scheme instanceof List)
    { buf.append(inner + "<select id=\"" + FORMPREFIX + name + "\" name=\"" + FORMPREFIX + name + "\">\n");
      Iterator it = ((List)scheme).iterator();
      String optIndent = indent(inner);
      // The first option has an empty value; submitting it clears the property, through the blank
      // check in processPropertiesForm.
      buf.append(optIndent + "<option value=\"\"" + (value == null ? " selected" : "") + "> ------\n");
      while (it.hasNext())
      { String option = ((String)it.next()).toString();
        buf.append(optIndent + "<option value=\"" + option + "\"" + (option.equals(value) ? " selected" : "")
                   + "> " + option + "\n");
      }
      buf.append(unIndent(optIndent) + "</select>\n");
      buf.append(indentStr + "</td>\n");
      return buf.toString();
    }
    if (scheme instanceof Boolean)
    { boolean checked = "true".equals(value);
      // the hidden field starts inverted, toggleCB() flips it together with the image
      buf.append(inner + "<input type=hidden name=\"" + FORMPREFIX + name + "\" id=\"" + FORMPREFIX + name
                 + "\" value=\"" + !checked + "\">\n");
      buf.append(inner + "<img src=\"/imadmin/art/check.gif\" id=\"" + FORMPREFIX + name
                 + "_img\" onclick=\"toggleCB('" + FORMPREFIX + name + "')\">\n");
      buf.append(inner + "<script langage=javascript>toggleCB('" + FORMPREFIX + name + "');</script>\n");
      buf.append(unIndent(inner) + "</td>\n");
      return buf.toString();
    }
    // Lists, sets and booleans have returned already; every other scheme gets a text field.
    if (value == null) value = "";
    return buf.toString() + inner + "<input type=text id=\"" + FORMPREFIX + name + "\" name=\"" + FORMPREFIX + name
           + "\" value=\"" + Helper.htmlEncode(value) + "\"></td>\n";
  }

  private String getAltPart(String text)
  { return " alt='" + text + "' title='" + text + "'";
  }

  /**
   * Escapes text for use inside a single-quoted JavaScript string literal
   * embedded in HTML.
   */
  private static String jsEscape(String text)
  { if (text == null) return null;
    StringBuilder buf = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    { char c = text.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '_' || c == '-' || c == '.' || c == ' ')
        buf.append(c);
      else buf.append(String.format("\\u%04x", (int) c));
    }
    return buf.toString();
  }

  protected String getEditButton(String indentStr, IMSession session)
  { return indentStr + "<a href=\"JavaScript:doOper('edit', '" + jsEscape(getID()) + "')\">"
           + Helper.replace(Button.getJsImage2(session, "edit", 18, 20, getAltPart("Edit this node")), "\n", "")
           + "</a>\n";
  }

  protected String getDeleteButton(String indentStr, IMSession session)
  { return indentStr + "<a href=\"JavaScript:doOper('delete', '" + jsEscape(getID()) + "')\">"
           + Helper.replace(Button.getJsImage2(session, "delete", 17, 20, getAltPart("Delete this node")), "\n", "")
           + "</a>\n";
  }

  protected String getFwdButton(String indentStr, IMSession session)
  { return indentStr + "<a href=\"JavaScript:doOper('fwd', '" + jsEscape(getID()) + "')\">"
           + Helper.replace(Button.getJsImage2(session, "forward", 16, 20,
                            getAltPart("Swap this node with the next one")), "\n", "")
           + "</a>\n";
  }

  protected String getBckButton(String indentStr, IMSession session)
  { return indentStr + "<a href=\"JavaScript:doOper('bck', '" + jsEscape(getID()) + "')\">"
           + Helper.replace(Button.getJsImage2(session, "get", 16, 20,
                            getAltPart("Swap this node with the previous one")), "\n", "")
           + "</a>\n";
  }

  protected String getCollapseButton(String indentStr, IMSession session)
  { return indentStr + "<a id=\"" + Helper.htmlEncode(getID()) + "_lnk\" href=\"JavaScript:collapse('" + jsEscape(getID()) + "')\"></a>\n";
  }

  protected String getCollapseButtonJS(String indentStr, IMSession session)
  { return indentStr + "<script language=javaScript>showCollapsed('" + jsEscape(getID()) + "');</script>\n";
  }

  protected String getNewChildButton(String indentStr, IMSession session)
  { return indentStr + "<a href=\"JavaScript:addChild('" + jsEscape(getRoot().getLayoutType()) + "', '" + jsEscape(getID()) + "', false, "
           + (getRepeatingType() != null ? "'cInRepeating=true'" : "false") + ")\">"
           + Helper.replace(Button.getJsImage2(session, "addElementFirst", 16, 20,
                            getAltPart("Insert first node into this one")), "\n", "")
           + "</a>\n";
  }

  protected String getSelectButton(String indentStr, IMSession session)
  { return indentStr + "<a id=\"" + Helper.htmlEncode(getID()) + "_selLnk\" href=\"JavaScript:toggleNodeSelection('" + jsEscape(getID()) + "')\""
           + getAltPart("toggle selection of this node") + "></a>\n"
           + indentStr + "<SCRIPT language=\"JavaScript\">"
           + "getImage2node(my_getelementbyid('" + jsEscape(getID() + "_selLnk") + "'), '/imadmin/art/cross', 15, 15, '');"
           + "</SCRIPT>\n";
  }

  protected String getNewSiblingButton(String indentStr, IMSession session)
  { return indentStr + "<a href=\"JavaScript:addChild('" + jsEscape(getRoot().getLayoutType()) + "', '" + jsEscape(m_parent.getID())
           + "', '" + jsEscape(getID()) + "', " + (getParent().getRepeatingType() != null ? "'cInRepeating=true'" : "false")
           + ")\">"
           + Helper.replace(Button.getJsImage2(session, "addElementAfter", 16, 20,
                            getAltPart("Insert new node after this one")), "\n", "")
           + "</a>\n";
  }

  /**
   * Passes the cFileName request parameter on as hidden input, if present.
   */
  protected String getCFileNameLine(IMSession session, String indentStr)
  { String fileName = session.request.getParameter("cFileName");
    if (fileName != null && fileName.length() > 0)
      return indentStr + "<input type=hidden name=\"cFileName\" value=\"" + Helper.htmlEncode(fileName) + "\">\n";
    return "";
  }

  protected boolean mayAddChild()
  { return false;
  }

  /**
   * Renders the editor label of this part; its popup menu is stored in the
   * "afterPart" render property to be emitted later.
   */
  protected String getEditorPart(String indentStr, IMSession session, String renderID)
  { StringBuffer buf = new StringBuffer(300);
    String popupID = getID() + "_popup";
    String errorPart = getErrorPart();
    if (errorPart.length() > 0) buf.append(indentStr + errorPart + "&nbsp;\n");
    buf.append(indentStr + "<a alt=\"" + getClass().getName() + "\" title=\"" + getClass().getName()
               + "\" onClick=\"togglePopup(event, '" + jsEscape(popupID) + "')\">\n");
    indentStr = indent(indentStr);
    buf.append(indentStr + Helper.htmlEncode(getID()) + "\n");
    indentStr = unIndent(indentStr);
    buf.append(indentStr + "</a>\n");
    if (!(getParent() instanceof LayoutRoot)) buf.append(getSelectButton(indentStr, session));
    // The popup is appended to the "afterPart" text saved for this render id, so the popups of all
    // parts pile up and are written out after the parts. They must be emitted under the same
    // renderID.
    StringBuffer popup = new StringBuffer(getRenderStuff(renderID).getProperty("afterPart", "\n"));
    popup.append(indentStr + "<div class=\"popup\" id=\"" + Helper.htmlEncode(popupID) + "\">\n");
    indentStr = indent(indentStr);
    // Parts inside a DataSourceNester get no move or sibling buttons; first and last children lose
    // only the move that would go past the end of the list.
    if (!(getParent() instanceof DataSourceNester) && !getParent().isFirstChild(this))
      popup.append(getBckButton(indentStr, session));
    popup.append(getEditButton(indentStr, session));
    if (!(getParent() instanceof LayoutRoot)) popup.append(getDeleteButton(indentStr, session));
    if (mayAddChild()) popup.append(getNewChildButton(indentStr, session));
    if (!(getParent() instanceof DataSourceNester) && !(getParent() instanceof LayoutRoot))
      popup.append(getNewSiblingButton(indentStr, session));
    if (!(getParent() instanceof DataSourceNester) && !getParent().isLastChild(this))
      popup.append(getFwdButton(indentStr, session));
    indentStr = unIndent(indentStr);
    popup.append(indentStr + "</div>\n");
    getRenderStuff(renderID).setProperty("afterPart", popup.toString());
    return buf.toString();
  }
   
   /**
    * Handler method for differences from baseclass method.
    */
   public abstract void parseXML(String firstLine, BufferedReader xmlDoc) throws IMException;

   protected abstract boolean isVisible(OperatingMode mode,
                                        LayoutDataSource data);

   /**
    * Takes an attribute=value token out of xml and assigns it to
    * the specified object.
    * @return the rest of the input after the token
    */
   public String parseAttribute(String xml, 
                                Properties props, Map<String,Object> validProps) 
                                   throws IMException
    {
        DEBUG("parseAttribute");
        int equalsMark = xml.indexOf("=");
        if (equalsMark < 0) throw new IMException("No valid property found in input: \"" + xml + "\"");
        String name = xml.substring(0, equalsMark).trim();
        // The name "expanded" is always accepted, even when it is not among the valid properties.
        if (validProps != null && !validProps.containsKey(name)
            && !"expanded".equals(name))
        { String msg = "Invalid property found in input: \"" + xml + "\"\n";
          msg += "name=" + name + "\n";
          msg += "valid names are:\n";
          Iterator iter = validProps.keySet().iterator();
          while (iter.hasNext()) msg += " * " + (String)iter.next() + "\n";
          throw new IMException(msg);
        }
        String value = xml.substring(equalsMark + 1).trim();
        String theRest = "";
        if (value.startsWith("\""))
        { // quoted value, ends at the first unescaped quote
          // A quoted value ends at the first quote not preceded by a backslash; for input
          // name="a\"b" x=1 the value becomes a\"b and the rest becomes x=1, before the later
          // unescape turns it into a"b.
          value = value.substring(1);
          int quoteEnd = value.indexOf('"');
          while (quoteEnd > 0 && value.charAt(quoteEnd - 1) == '\\') quoteEnd = value.indexOf('"', quoteEnd + 1);
          // A quoted value with no closing quote cannot be split from the rest of the line, so
          // parsing stops here instead of guessing.
          if (quoteEnd < 0) throw new IMException("Malformed property found in input: \"" + xml + "\"");
          theRest = value.substring(quoteEnd + 1).trim();
          value = value.substring(0, quoteEnd);
        }
        else
        { int spi = value.indexOf(' '); // space index
          int slg = value.indexOf("/>"); // space/ greater than
          int grt = value.indexOf(">"); // greater than
          while (grt > 0 && value.charAt(grt - 1) == '\\') grt = value.indexOf(">", grt + 1);
          // The unquoted value ends at the earliest of a space, "/>" or '>'; for x=5/> the value
          // is 5 and the rest is "/>".
          if (spi < 0 || (slg > -1 && slg < spi)) spi = slg;
          if (spi < 0 || (grt > -1 && grt < spi)) spi = grt;
          // If none of space, "/>" or '>' occurs, spi stays -1 and substring throws
          // StringIndexOutOfBoundsException; an unquoted value therefore needs one of these after
          // it.
          theRest = value.substring(spi).trim();
          value = value.substring(0, spi);
        }
        // unescape \" into "
        int escapedQuote;
        while ((escapedQuote = value.indexOf("\\\"")) > -1) value = value.substring(0, escapedQuote) + value.substring(escapedQuote + 1);

        // A bad value does not throw here: it is recorded in m_serror for getErrorPart to show,
        // and the property is not set, so parsing goes on with the rest of the line.
        if (!"expanded".equals(name) && !checkAttribute(name, value, validProps)) {
           Helper.DEBUG("AreaGroup.checkProperties", "value=" + value
                        + ", valid=" + Helper.toString(validProps));
           m_serror="Invalid value3 (" + value + ") for property (" + name + ")!";
        } else {
           props.setProperty(name, value);
        }

        return theRest;
    }

  protected boolean checkAttribute(String name, String value, Map<String,Object> validProps)
   { DEBUG("checkAttribute");
     // A null scheme map accepts every property and value.
     if (validProps == null) return true;
     Object scheme = validProps.get(name);
     // A name with no scheme is rejected, so processPropertiesForm cannot add properties the part
     // does not declare.
     if (scheme == null) return false;
     if (scheme instanceof String)
     { if ("".equals(scheme)) return true;
       return Helper.containsOnly(value, (String)scheme);
     }
     if (scheme instanceof Long)
     { try { Long.parseLong(value); return true; }
       catch (NumberFormatException nfe) { return false; }
     }
     if (scheme instanceof Float)
     { try { Float.parseFloat(value); return true; }
       catch (NumberFormatException nfe) { return false; }
     }
     if (scheme instanceof Boolean)
     { if (!"true".equals(value) && !"false".equals(value)) return false;
       return true;
     }
     // A Map scheme is keyed by the root's layout type; the scheme found there is then checked as
     // a Set or List below, and a layout type with no entry accepts any value.
     if (scheme instanceof Map) {
        try {
           scheme = ((Map) scheme).get(this.getRoot().getLayoutType());
        } catch (Throwable thr) {
           // getRoot() may throw a RuntimeException under some strange circumstances...
           // e.g. when trying to set ID in an empty Layout
           return false;
        }
        if (scheme == null) return true;
     }
     if (scheme instanceof Set)
       return ((Set)scheme).contains(value);
     if (scheme instanceof List)
       return ((List)scheme).contains(value);
     // Schemes may only be String, Long, Float, Boolean, Map, Set or List; any other type is a
     // programming error, not bad input, so it throws unchecked.
     throw new RuntimeException("LayoutPart.checkAttribute() : unknown scheme type: " + scheme.getClass().getName());
   }
   
   

   /**
    * Checks whether all properties are as expected.
    * @throws IMException when a property is not allowed/does not match the
    * datatype
    */
   public void checkProperties ()
      throws IMException {
      Enumeration enm = m_properties.keys();
      while (enm.hasMoreElements())
      { String valKey = (String)enm.nextElement();
        String val = getProperty(valKey);
        if (!"expanded".equals(valKey) && !checkAttribute(valKey, val, getValidProps()))
           throw new IMException("Invalid value (" + val + ") for property " + valKey + " (" + Helper.toString(getValidProps()) + ").");
      }
   }

  /**
   * Gets the type properties of the aggregates including the one owned by the macros.
   */
  public Set<StrictFieldPointer> getContainedAggregates()
  { Set<StrictFieldPointer> ret = new HashSet<StrictFieldPointer>();
    List < LayoutPart > children = getChildren();
    if (this instanceof Element)
    { children = new ArrayList<LayoutPart> ();
      children.addAll(((Element)this).getMacros());
    }
    for (int a = 0; a < children.size(); a ++)
     { LayoutPart currentElem = children.get(a);
       ret.addAll(currentElem.getContainedAggregates());
     }
     return ret;
   }

  /**
   * Queries, if this part precedes the given part
   * in the layout hierarchy, that is, if the part w. ID "id" occurs later in
   * the child list than the one (direct, contact to) child part of this.
   */
  public boolean precedes(LayoutPart p)
   { String id = p.getID();
     if (getRoot().getDescendant(id) == null) throw new RuntimeException("The LayoutPart with ID \"" + id +"\" cannot be found in the tree.");
     // Both parts must be in the same tree; after that the search walks up from this part to the
     // first ancestor that contains p.
     if (getRoot().getDescendant(getID()) == null) throw new RuntimeException("The LayoutPart with ID \"" + getID() +"\" cannot be found in the tree.");
     // A part contained in this one counts as following it.
     if (getDescendant(id) != null)
     { return true;
     }
     LayoutPart oldPart = this;
     LayoutPart part = m_parent;
     while (part.getDescendant(id) == null)
     { oldPart = part;
       part = part.m_parent;
     }
     // If p is an ancestor of this part, p does not follow it.
     if (part == p) return false;
     List < LayoutPart > children = part.getChildren();
     // In the shared ancestor, whichever branch comes first in the child list decides the order.
     for (int a = 0; a < children.size(); a++)
     { if (children.get(a) == oldPart) return true;
       if (children.get(a).getDescendant(id) != null) return false;
     }
     throw new RuntimeException("precedence checking between " + getID() + " and " + id + " failed.");
   }

   /**
    * Returns whether this part should of should not stretch its columns.
    */
   protected boolean shouldStretch(OperatingMode mode)
   { return getRoot().shouldStretch() && mode != XMLEDITING;
   }

  /**
   * Bloody useful for debugging.
   */
  public String toString()
  {
    return super.toString() + " (" + getID() + ")";  
  }
  
  /**
   * parent tree hierarchy instance.
   */
  protected LayoutPart m_parent = null;
  
  /**
   * valid property names, mapped to the scheme their values have to match.
   */
  protected final Map<String,Object> m_validProps;

  /**
   * error message of an invalid attribute found while parsing, or null.
   */
  public String m_serror = null;
  
}
