/*
 * Implements the user-rights field type: a rights value is a string of one-character codes, each
 * mapped to a localized label key. Static tables record which rights need another right (or need
 * the group-rights flag to be unset), which rights imply others, and which need or exclude a
 * license. applyForcedRights merges a stored value with the forced states read from
 * rightsForce.cfg and derived from licenses, and repeats until nothing more can be granted.
 * hideForcedRights then strips the forced codes, so the display methods show only rights the
 * stored value controls. checkRights validates a set of codes against the dependencies, adds
 * implied rights and reports each change as a warning.
 */
package mellevex.types.flag;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The instance methods are the field-type hooks for display, filtering and HTML input; the rights
 * logic itself is static and is shared by every instance.
 */
public class IMTypeur extends IMTypeFlag {
	  /**
	   * Forced states as stored in the config. on grants the right whatever the stored value says,
	   * off withholds it unless a granted right implies it, and the empty state leaves it to the
	   * stored value. A state that starts with = or ~ and is followed by codes makes the grant
	   * conditional, as shouldGrantRight evaluates.
	   */
	  public static final String FORCEDON = "on";
	  public static final String NONFORCED = "";
	  public static final String FORCEDOFF = "off";
	  /**
	   * Two candidate locations for rightsForce.cfg, one under the CONF directory and one beside
	   * this class under CLASSES_HOME; both go to a single reader that is built once, when the
	   * class loads.
	   */
	  final static String RIGHTSFORCECFG1 = IMEnvBase.getEnv("CONF") +"/rightsForce.cfg";
	  final static String RIGHTSFORCECFG2 = IMEnvBase.getEnv("CLASSES_HOME")+"/mellevex/types/flag/rightsForce.cfg";
	  final static DualPropsConfigReader RIGHTSFORCECFG = new DualPropsConfigReader(RIGHTSFORCECFG1, RIGHTSFORCECFG2);

  /**
   * Each right is a one-character code, and the methods below test membership with indexOf and
   * split values per character, so every code must stay a distinct single character.
   */
  public static final String ADMIN_RIGHT         = "A";
  public static final String BILLING_RIGHT       = "B";
  public static final String COPY_RIGHT = "C";
  public static final String DELETE_RIGHT        = "D";
  public static final String EDIT_RIGHT          = "E";
  public static final String FORWARD_EXPORT_RIGHT= "F";
  public static final String SET_STATUS_RIGHT    = "G";
  public static final String SCHEDULING_RIGHT    = "H";
  public static final String LIST_SAVING_RIGHT   = "I";
  public static final String DICTATE_RIGHT   = "J";
  public static final String NOTE_RIGHT          = "K";
  public static final String LOGIN_RIGHT         = "L";
  public static final String IMPORT_CD           = "M";
  public static final String SCAN_RIGHT          = "N";
  public static final String OPEN_RIGHT          = "O";
  public static final String DICOM_PRINT_RIGHT      = "P";
  public static final String CORRECTION_RIGHT    = "Q";
  public static final String REPORT_RIGHT        = "R";
  public static final String ARCHIVE_RIGHT       = "S";
  public static final String TRANSCRIBE_RIGHT    = "T";
  public static final String DUMP_RIGHT          = "U";

  /**
   * Digit codes are compared as single characters like the letters, so a value such as A1O holds
   * three rights.
   */
  public static final String BREAK_LOCK_RIGHT  = "1";

  public static final String EDIT_OVERLAY_RIGHT  = "2";
  public static final String EDIT_PREFETCH_RIGHT  = "3";
  public static final String EDIT_MEMORY_RIGHT  = "4";
  public static final String EDIT_ADVANCED_RIGHT  = "5";
  
  public static final String USE_RADAR_RIGHT  = "6";
  
  /**
   * displayText shows this code as X, and input also accepts X in the session rights as holding
   * it.
   */
  public static final String SUPPORT_RIGHT       = "@";
  
  // Scheduler rights
  public static final String VIEW_MODIFY_RIGHT = "W";	  

  public static final String SCHEDULER_DOUBLE_BOOKING_RIGHT ="b";

  public static final String SCHEDULER_CHECK_IN_OUT_RIGHT ="c";
  
  public static final String SCHEDULER_DELETE_ORDER_PATIENT_RIGHT = "d";
  
  public static final String SCHEDULER_BILLING_RIGHT= "e";

  public static final String USE_GROUP_RIGHTS  = "g";

  public static final String SCHEDULER_CREATE_EDIT_INSURER_RIGHT = "i";
  
  public static final String SEE_LOG_RIGHT = "l";
  
  public static final String SCHEDULER_CREATE_EDIT_ORDER_RIGHT = "o";

  public static final String SCHEDULER_CREATE_EDIT_PATIENT_RIGHT = "p";

  public static final String SCHEDULER_CREATE_EDIT_REFERRER_RIGHT = "r";

  public static final String SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT = "s";
  
  public static final String SCHEDULER_CANCEL_RIGHT = "x";

  public static final String SCHEDULER_VIEW_CALENDAR_RIGHT =      "v";         
	  
	/**
	 * Also serves as the list of recognized codes: checkRights drops any code without a key here
	 * and warns about it.
	 */
	public static Properties RIGHTS;		// Those properties gives the keys of the
																				// localized messages for each rights.
																				
  static Map<String, Set<String>> RIGHTSDEPENDENCIES; //maps necessary Rights with dependent Rights
  
  static Map<String, Set<String>> RIGHTSIMPLICATIONS; //maps implying Rights with implied Rights
   
  static Map<String, Set<String>> INVRIGHTSIMPLICATIONS; //maps implied Rights with implying Rights (same as above, but reversed keys)
	
	static { // static initializer block
		RIGHTS = new Properties();
		RIGHTS.setProperty(USE_GROUP_RIGHTS, "RIGHTS_USE_GROUP_RIGHTS");
		RIGHTS.setProperty(ADMIN_RIGHT, "RIGHTS_ADMIN_RIGHT");
		RIGHTS.setProperty(ARCHIVE_RIGHT, "RIGHTS_ARCHIVE_RIGHT");
		RIGHTS.setProperty(BILLING_RIGHT, "RIGHTS_BILLING_RIGHT");
		RIGHTS.setProperty(CORRECTION_RIGHT, "RIGHTS_CORRECTION_RIGHT");
		RIGHTS.setProperty(DELETE_RIGHT, "RIGHTS_DELETE_RIGHT");
		RIGHTS.setProperty(EDIT_RIGHT, "RIGHTS_EDIT_RIGHT");
		RIGHTS.setProperty(FORWARD_EXPORT_RIGHT, "RIGHTS_FORWARD_EXPORT_RIGHT");
		RIGHTS.setProperty(OPEN_RIGHT, "RIGHTS_OPEN_RIGHT");
		RIGHTS.setProperty(REPORT_RIGHT, "RIGHTS_REPORT_RIGHT");
		RIGHTS.setProperty(SET_STATUS_RIGHT, "RIGHTS_SET_STATUS_RIGHT");
		RIGHTS.setProperty(TRANSCRIBE_RIGHT, "RIGHTS_TRANSCRIBE_RIGHT");
		RIGHTS.setProperty(DICOM_PRINT_RIGHT, "RIGHTS_DICOM_PRINT_RIGHT");
		RIGHTS.setProperty(SCHEDULING_RIGHT, "RIGHTS_SCHEDULING_RIGHT");
		RIGHTS.setProperty(VIEW_MODIFY_RIGHT, "RIGHTS_VIEW_MODIFY_RIGHT");
		RIGHTS.setProperty(LIST_SAVING_RIGHT, "RIGHTS_LIST_SAVING_RIGHT");
		RIGHTS.setProperty(DUMP_RIGHT, "RIGHTS_DUMP_RIGHT");
		RIGHTS.setProperty(NOTE_RIGHT, "RIGHTS_NOTE_RIGHT");
		RIGHTS.setProperty(IMPORT_CD,"RIGHTS_IMPORT_CD");
		RIGHTS.setProperty(DICTATE_RIGHT, "RIGHTS_DICTATE_RIGHT");
		RIGHTS.setProperty(COPY_RIGHT, "RIGHTS_COPY_RIGHT");
		RIGHTS.setProperty(SUPPORT_RIGHT, "RIGHTS_SUPPORT_RIGHT");
		RIGHTS.setProperty(SCAN_RIGHT, "RIGHTS_SCAN_RIGHT");
		RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_ORDER_RIGHT, "RIGHTS_SCHEDULER_CREATE_EDIT_ORDER_RIGHT");
		RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_PATIENT_RIGHT, "RIGHTS_SCHEDULER_CREATE_EDIT_PATIENT_RIGHT");
		RIGHTS.setProperty(SCHEDULER_DELETE_ORDER_PATIENT_RIGHT, "RIGHTS_SCHEDULER_DELETE_ORDER_PATIENT_RIGHT");
		RIGHTS.setProperty(SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT, "RIGHTS_SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT");
		RIGHTS.setProperty(SCHEDULER_DOUBLE_BOOKING_RIGHT, "RIGHTS_SCHEDULER_DOUBLE_BOOKING_RIGHT");
		RIGHTS.setProperty(SCHEDULER_CHECK_IN_OUT_RIGHT, "RIGHTS_SCHEDULER_CHECK_IN_OUT_RIGHT");
		RIGHTS.setProperty(SCHEDULER_CANCEL_RIGHT, "RIGHTS_SCHEDULER_CANCEL_RIGHT");
		RIGHTS.setProperty(SEE_LOG_RIGHT,"RIGHTS_SEE_LOG_RIGHT");
		RIGHTS.setProperty(SCHEDULER_BILLING_RIGHT, "RIGHTS_SCHEDULER_BILLING_RIGHT");
		RIGHTS.setProperty(SCHEDULER_VIEW_CALENDAR_RIGHT, "RIGHTS_SCHEDULER_VIEW_CALENDAR_RIGHT");
		RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_REFERRER_RIGHT, "RIGHTS_SCHEDULER_CREATE_EDIT_REFERRER_RIGHT");
		RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_INSURER_RIGHT, "RIGHTS_SCHEDULER_CREATE_EDIT_INSURER_RIGHT");
		RIGHTS.setProperty(BREAK_LOCK_RIGHT, "RIGHTS_BREAK_LOCK_RIGHT");
		RIGHTS.setProperty(EDIT_ADVANCED_RIGHT, "RIGHTS_EDIT_ADVANCED_RIGHT");
		RIGHTS.setProperty(EDIT_MEMORY_RIGHT, "RIGHTS_EDIT_MEMORY_RIGHT");
		RIGHTS.setProperty(EDIT_OVERLAY_RIGHT, "RIGHTS_EDIT_OVERLAY_RIGHT");
		RIGHTS.setProperty(EDIT_PREFETCH_RIGHT, "RIGHTS_EDIT_PREFETCH_RIGHT");
		RIGHTS.setProperty(USE_RADAR_RIGHT, "RIGHTS_USE_RADAR_RIGHT");
		
		// Each key is a prerequisite and its value is the set of rights that need it. A key can
		// itself sit in another set, which forms chains such as !g to O to P. No code appears in
		// more than one value set, so each right has at most one direct prerequisite.
		RIGHTSDEPENDENCIES = new HashMap<String, Set<String>>();
		
		// add right dependencies
		
		Set<String> s = new HashSet<String>();
		s.addAll( Arrays.asList( ADMIN_RIGHT, ARCHIVE_RIGHT, BILLING_RIGHT, DELETE_RIGHT, CORRECTION_RIGHT, EDIT_RIGHT, FORWARD_EXPORT_RIGHT,
															 SET_STATUS_RIGHT, TRANSCRIBE_RIGHT, IMPORT_CD, VIEW_MODIFY_RIGHT, LIST_SAVING_RIGHT, SUPPORT_RIGHT, USE_RADAR_RIGHT, 
															 OPEN_RIGHT, SCAN_RIGHT, SCHEDULING_RIGHT, DUMP_RIGHT, COPY_RIGHT, SEE_LOG_RIGHT, BREAK_LOCK_RIGHT ) );
		// Every right other than g depends on g being unset, either directly or through O, H or T,
		// so when g is set checkRights removes all of them.
		RIGHTSDEPENDENCIES.put("!" + USE_GROUP_RIGHTS, s); // put ! to mean 'only if not contains this'

		s = new HashSet<String>();
		s.addAll( Arrays.asList( DICOM_PRINT_RIGHT, EDIT_ADVANCED_RIGHT, EDIT_MEMORY_RIGHT, EDIT_OVERLAY_RIGHT, EDIT_PREFETCH_RIGHT ) );
		RIGHTSDEPENDENCIES.put(OPEN_RIGHT, s);

		s = new HashSet<String>();
		s.addAll( Arrays.asList( SCHEDULER_BILLING_RIGHT, SCHEDULER_CREATE_EDIT_ORDER_RIGHT, SCHEDULER_CREATE_EDIT_PATIENT_RIGHT, 
														 SCHEDULER_DELETE_ORDER_PATIENT_RIGHT, SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT, SCHEDULER_DOUBLE_BOOKING_RIGHT, SCHEDULER_CHECK_IN_OUT_RIGHT, 
														 SCHEDULER_CANCEL_RIGHT, SCHEDULER_VIEW_CALENDAR_RIGHT, SCHEDULER_CREATE_EDIT_REFERRER_RIGHT, SCHEDULER_CREATE_EDIT_INSURER_RIGHT ) );
		RIGHTSDEPENDENCIES.put(SCHEDULING_RIGHT, s);

		s = new HashSet<String>();
		s.addAll( Arrays.asList( REPORT_RIGHT, DICTATE_RIGHT, NOTE_RIGHT ) );
		RIGHTSDEPENDENCIES.put(TRANSCRIBE_RIGHT, s);
		
		
		
		// add right implications
		
		RIGHTSIMPLICATIONS = new HashMap<String, Set<String>>();
		
		s = new HashSet<String>();
		// Admin implies the whole scheduler group plus a fixed list. The scheduler rights are
		// copied into a new set, so the two maps never share a set instance.
		s.addAll(RIGHTSDEPENDENCIES.get(SCHEDULING_RIGHT));
		s.addAll( Arrays.asList( new String[] {SCHEDULING_RIGHT, SCAN_RIGHT, COPY_RIGHT, SEE_LOG_RIGHT, DELETE_RIGHT, OPEN_RIGHT, BREAK_LOCK_RIGHT, 
																					 EDIT_ADVANCED_RIGHT, EDIT_MEMORY_RIGHT, EDIT_OVERLAY_RIGHT, EDIT_PREFETCH_RIGHT }));
		RIGHTSIMPLICATIONS.put(ADMIN_RIGHT,s);
		
		s = new HashSet<String>();
		s.add(DICTATE_RIGHT) ; 
		RIGHTSIMPLICATIONS.put(REPORT_RIGHT, s);
		
		INVRIGHTSIMPLICATIONS = new HashMap<String, Set<String>>(); //maps implied Rights with implying Rights (same as above, but reversed keys)
		
		 // The inverse lets rightImplicated ask which granted rights imply a given code; for
		 // example, J maps to {R} and O maps to {A}.
		 for (String k: RIGHTSIMPLICATIONS.keySet()) {
			  for (String v : RIGHTSIMPLICATIONS.get(k)) {
				  if (!INVRIGHTSIMPLICATIONS.containsKey(v)) INVRIGHTSIMPLICATIONS.put(v, new HashSet<String>());
				  INVRIGHTSIMPLICATIONS.get(v).add(k);
			  }
		  }

		
	}

	public static String getRightName( String right) {
		// For a code without an entry, getProperty yields null, and that null is passed on as the
		// message key.
		return LocalizedMessage.getSimpleMessage(RIGHTS.getProperty(right));
	}
	//here we test if there are forced rights
	public static IMProperties getRightsForcedState() {
	  // Starts from the configured states, then sets off for any right whose license condition
	  // fails, even where the config says on.
	  IMProperties forcedRights = RIGHTSFORCECFG.getProperties();
	  for(String right: LICENSES_NEEDED.keySet()) {
	    for (Integer licence: LICENSES_NEEDED.get(right)) {
	      // A positive number needs the license present and a negative one needs it absent.
	      // SET_STATUS has -512, so when license 512 is held the two sides differ and G is forced
	      // off. R, T, K and J have 512, so they are forced off when that license is missing. One
	      // failing entry is enough, hence the break.
	      if ((licence > 0) != TabBean.hasLicense(Math.abs(licence))) {
	        forcedRights.setProperty(right, FORCEDOFF);
	        break;
	      }
	    }
	  }


	  return forcedRights;
	}
	public static String getRightForcedState(IMProperties forcedRights, String right) {
	  if (forcedRights == null) {
	    // Passing null makes this method read the states itself. The loops below pass one shared
	    // result, so each of their calls reads the config and the licenses only once.
	    forcedRights = getRightsForcedState();
	  }
		  // A right that the config does not list and that no license forces counts as not forced.
		  return forcedRights.getProperty(right, NONFORCED);
	  
	}
	private static boolean shouldGrantRight(String rightForcedState, StringBuffer granted){
	  
	  // A value under two characters cannot hold a prefix plus a code. on and off match neither
	  // prefix, so they also end up as false.
	  if(rightForcedState == null || rightForcedState.length()< 2)
	    return false;
	  // A state of =XY grants only when every listed code is already in granted; if granted holds
	  // X but not Y, it returns false.
	  if (rightForcedState.startsWith("=")){
	    char[] neededRights = rightForcedState.substring(1).toCharArray();
	    for(char c: neededRights){
	      if (granted.indexOf(c+"") < 0)
	        return false;
	    }
	    return true;
	  }
	  else if(rightForcedState.startsWith("~")){
      // A state of ~XY is the reverse: it grants as soon as any listed code is missing, and
      // returns false only when all of them are present.
      char[] neededRights = rightForcedState.substring(1).toCharArray();
      for(char c: neededRights){
        if (granted.indexOf(c+"") < 0)
          return true;
      }
      return false;
	  }
	  return false;
	}
	private static boolean rightImplicated(String granted, String right){
	  // Returns true when any right that implies this one is already granted; a code that nothing
	  // implies returns false at once.
	  if (INVRIGHTSIMPLICATIONS.containsKey(right)){
	    
	    for (String k:INVRIGHTSIMPLICATIONS.get(right)){
	        if (granted.indexOf(k) != -1)
	            return true;
	    }
	  }
	  return false;
	}
	
	/**
	 * Runs passes over RIGHT_ORDER until a pass adds nothing. Each continuing pass adds at least
	 * one new code, so the loop ends after at most one pass per entry plus a final pass. Grants
	 * are never withdrawn, so = and ~ rules see only what has been granted so far, which depends
	 * on the order of RIGHT_ORDER.
	 */
	public static String applyForcedRights(String right) {
	  boolean inloop = true; 
	  IMProperties forcedRights = getRightsForcedState();
	  StringBuffer granted = new StringBuffer( RIGHT_ORDER.length);
	  
	  while (inloop) {
	    inloop = false;
      for (int i = 0; i < RIGHT_ORDER.length; i++) {
        String forcedState = getRightForcedState(forcedRights, RIGHT_ORDER[i]);
        // A code is added if it is not yet granted and one of these holds: it is forced on, it is
        // unforced and present in the input, its conditional rule holds, or a granted right
        // implies it. The implication test does not consult the forced state.
        if ((FORCEDON.equals(forcedState) || ((NONFORCED.equals(forcedState) && right.indexOf(RIGHT_ORDER[i]) != -1)) || shouldGrantRight(forcedState, granted)
            || (rightImplicated(granted.toString(), RIGHT_ORDER[i]))) && granted.indexOf(RIGHT_ORDER[i]) < 0) {
          granted.append(RIGHT_ORDER[i]);
          inloop = true;
        }
      }
	  }
	  // Codes missing from RIGHT_ORDER and repeated codes are dropped. Example, with nothing
	  // forced and license 512 held: for input R, pass one grants only R, because J comes before
	  // R; pass two grants J through the implication; pass three adds nothing. The result is RJ.
	  return granted.toString();
	}
	public static String hideForcedRights(String right){
	  IMProperties forcedRights = getRightsForcedState();
	  for(int i = 0; i < RIGHT_ORDER.length; i++){
	    // Any non-empty state, including on, off and conditional rules, removes every occurrence
	    // of the code.
	    if(getRightForcedState(forcedRights, RIGHT_ORDER[i]).length() > 0){
	      right = right.replace(RIGHT_ORDER[i], "");
      }
	  }
	  
	  return right;
	}
	
	/**
	 * Return a String displaying the right in a readable form.
	 * 
	 * @param right
	 * @return
	 */
	public String displayLongText(String right) {
	  if(right != null)
	    right = hideForcedRights(applyForcedRights(right));
		if ((null == right) || (right.length() == 0))
			return "";
		String s = "";
		// Each code becomes its localized label on a separate line; codes without a key, or whose
		// message is null, are skipped.
		for (int i = 0; i < right.length(); i++) {
			String tmp = RIGHTS.getProperty(String.valueOf(right.charAt(i)));
			if (tmp != null) {
				String res = LocalizedMessage.getSimpleMessage(tmp);
				if (res != null)
					s = s.concat("\n").concat(res);
			}
		}
		// Every label was preceded by a newline, so the first one is removed.
		if (!"".equals(s)) s = s.substring(1);
		return s;
	}
	
	public IMFilter getFilter(int order) {
		// An order of -20 selects the plain search filter; every other value gets the select
		// variant.
		if (order == -20) {
			return new IMFilterSearch(order);
		}

		return new IMFilterSearchSelect(order);
	}

	/**
	 * Return the type-display String of the right.
	 * 
	 * @param right
	 * @return
	 */
	public String displayText(String right) {
		if(right == null) return "";
	  right = hideForcedRights(applyForcedRights(right));
		// The support code is passed to Helper.replace with X, the letter that input also
		// recognizes.
		return Helper.replace(right,SUPPORT_RIGHT,"X");
	}

	public String input(String fieldName, String value, boolean needsOnlyScript, IMSession session, Properties props) throws IOException {
	  // Group pages are recognized only by chgroup.jsp in the request URL.
	  boolean forGroup  = session.getDescribingURLString().indexOf("chgroup.jsp") != -1;
		RightsTree t = new RightsTree(this, forGroup );
		
		//should we display the support right?
		if (session.regRights.indexOf(IMTypeur.SUPPORT_RIGHT) == -1 && session.regRights.indexOf("X") == -1) {
			// Users holding neither the support code nor its display letter X are not offered the
			// support right in the tree.
			t.removeRight( IMTypeur.SUPPORT_RIGHT, true);
		}
		return t.toHTML(fieldName, value);
	}
	
	
	public String convertInput( Properties p) {
		StringBuffer sb = new StringBuffer();
		// Values are appended in whatever order propertyNames enumerates them, and repeated codes
		// are kept.
		for (Enumeration<?> e = p.propertyNames(); e.hasMoreElements(); ) {
			sb.append(p.getProperty((String) e.nextElement()));
		}
		return sb.toString();
	}

	// every right except the first entry of RIGHT_ORDER
	public static String fullRight() {
		StringBuffer sb = new StringBuffer();
		// Starting at index 1 skips USE_GROUP_RIGHTS; including it would make checkRights strip
		// every other right.
		for (int i = 1; i < RIGHT_ORDER.length; i++) {
			sb.append(RIGHT_ORDER[i]);
		}
		return sb.toString();
	}

  /* Order in which the rights are granted, listed and shown in the right tree.
   * fullRight() skips the first entry.
   */
  static String RIGHT_ORDER[] = { 
  		USE_GROUP_RIGHTS, 	
  		ADMIN_RIGHT,
      ARCHIVE_RIGHT,
      BILLING_RIGHT,
      CORRECTION_RIGHT,
      IMPORT_CD,
      SEE_LOG_RIGHT,
      DELETE_RIGHT,
      DICTATE_RIGHT,
      EDIT_RIGHT,
      FORWARD_EXPORT_RIGHT,
  		NOTE_RIGHT,
      OPEN_RIGHT,
      REPORT_RIGHT,
      SET_STATUS_RIGHT,
      TRANSCRIBE_RIGHT,
      DICOM_PRINT_RIGHT,
      SCHEDULING_RIGHT,
      VIEW_MODIFY_RIGHT,
      DUMP_RIGHT,
      COPY_RIGHT,
      LIST_SAVING_RIGHT,
      BREAK_LOCK_RIGHT,
      EDIT_OVERLAY_RIGHT,
      EDIT_PREFETCH_RIGHT,
      EDIT_MEMORY_RIGHT,
      EDIT_ADVANCED_RIGHT,
      SUPPORT_RIGHT,
			SCAN_RIGHT,
			SCHEDULER_CREATE_EDIT_ORDER_RIGHT,
			SCHEDULER_CREATE_EDIT_PATIENT_RIGHT,
			SCHEDULER_DELETE_ORDER_PATIENT_RIGHT,
			SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT,
			SCHEDULER_DOUBLE_BOOKING_RIGHT,
			SCHEDULER_CHECK_IN_OUT_RIGHT,
			SCHEDULER_CANCEL_RIGHT,
			SCHEDULER_BILLING_RIGHT,
			SCHEDULER_VIEW_CALENDAR_RIGHT,
			SCHEDULER_CREATE_EDIT_REFERRER_RIGHT,
			SCHEDULER_CREATE_EDIT_INSURER_RIGHT,
      USE_RADAR_RIGHT       
  };
  
	// license numbers each right needs; a negative number means the license must be absent
	private static Map<String, Set<Integer>> LICENSES_NEEDED;
	
	static {
		// Static initializers run in textual order, so this block sees the dependency map the
		// first block built. Each group of rights shares one Set instance, so changing that set
		// changes the requirement for every right in the group.
		LICENSES_NEEDED = new HashMap<String, Set<Integer>>();
		
		Set<Integer> s = new HashSet<Integer>();
		s.add(new Integer(32));
		// H is SCHEDULING_RIGHT, so every scheduler right needs license 32, while the scheduling
		// right itself has no entry.
		for(String k : RIGHTSDEPENDENCIES.get("H"))
		  LICENSES_NEEDED.put(k, s);
		
	   s = new HashSet<Integer>();
	    s.add(new Integer(512));
		LICENSES_NEEDED.put(REPORT_RIGHT, s);
		LICENSES_NEEDED.put(TRANSCRIBE_RIGHT, s);
		LICENSES_NEEDED.put(NOTE_RIGHT, s);
		LICENSES_NEEDED.put(DICTATE_RIGHT, s);
		
		s = new HashSet<Integer>();
		s.add(new Integer(-512));
		LICENSES_NEEDED.put(SET_STATUS_RIGHT, s);
		
    s = new HashSet<Integer>();
    s.add(new Integer(64));
    LICENSES_NEEDED.put(SCAN_RIGHT, s);
    
    s = new HashSet<Integer>();
    s.add(new Integer(8192));
    LICENSES_NEEDED.put(USE_RADAR_RIGHT, s);
    
	}
	
	public String[] enumValues() {
		// Returns the shared array itself, so callers must not change it; that would alter the
		// grant order and fullRight for everyone.
		return RIGHT_ORDER;
	}

	private static final int INPUT_COLS = 4;

  /**
   * Package-visible factory used by main; input builds its tree directly.
   */
  RightsTree createRightsTree(boolean forGroup) {
    return new RightsTree(this, forGroup);
  }

  /**
   * Returns the chain of prerequisites from the outermost one down, or null when the right has
   * none. For P: P is under O, O is under !g, and !g is in no set, which gives null. That becomes
   * [!g], and then [!g, O] is returned. Since each code is in at most one set, the order of
   * HashMap iteration does not matter.
   */
  public static Vector<String> getDependentRights(String right) {
    String parent = null;
    Vector<String> dependents = null;
    for(String k : RIGHTSDEPENDENCIES.keySet()) {
      if (RIGHTSDEPENDENCIES.get(k).contains(right)) {
        parent = k;
        dependents = getDependentRights(parent);
        if(dependents == null) dependents = new Vector<String>();
        dependents.add(parent);
        return dependents;
      }
    }
    return dependents;
  }
  
  //Return the Set without any rights depending on a right not present in the Set, plus the implied rights
  public static Set<String> checkRights(Set<String> rights, IMType.FldResult res) {
    Set<String> cleanedSet = new TreeSet<String>();
    Set<String> implied = new TreeSet<String>();
    
    for (String right : rights) {
      if (!RIGHTS.containsKey(right)) {  
        res.addWarning("Unrecognized right:" + right);
        continue;
      }
      
      Vector<String> dependents = getDependentRights(right);
      if (null != dependents) {
        boolean doesRemove = false;

        // Each chain entry is tested against the input set rather than cleanedSet. The loop does
        // not stop at the first failure, so each failing entry gets its own warning.
        for(String s : dependents){
          boolean pass;
          if(s.startsWith("!")) {
            s = s.substring(1);
            pass = !rights.contains(s);
          } else {
            pass = rights.contains(s);
          }

          if (!pass) {
            res.addWarning("Removing " + right + " depending on unset right: " + s);
            doesRemove = true; 
          }
        }
        
        if (doesRemove) continue;
      }
      
      

      // Only rights that survive contribute implications. Implied rights join after the loop, with
      // no dependency check and no implications of their own.
      Set<String> addedRights = RIGHTSIMPLICATIONS.get(right);
      if (addedRights != null) {
			  implied.addAll(addedRights);
      }
      
      cleanedSet.add(right);
    }

    for (String a: implied) {
      // TreeSet.add returns false for a right that is already present, so only new rights are
      // reported. For example, {A} gains O, D, the scheduler rights and the rest of the admin
      // list, each with a warning.
      if (cleanedSet.add(a)) {
        res.addWarning("Adding implied right: " + a);
      }
    }
    return cleanedSet;
  }
  
  /**
   * Each character becomes one element. Repeats collapse, and the TreeSet sorts by character value
   * (digits, @, capitals, then lower case), not by RIGHT_ORDER. Null gives null and an empty
   * string gives an empty set.
   */
  public static Set<String> rightsToSet(String rights){
    if (rights == null) return null;
    Set<String> right_set = new TreeSet<String>();
    for(char c : rights.toCharArray())
    	right_set.add(String.valueOf(c));
    return right_set;
  }
  
  public static String setToRights(Set<String> rights){
    if (rights == null) return null;
    StringBuilder tot_rights = new StringBuilder();
    // Follows the set's iteration order, which is character order for the TreeSets that
    // rightsToSet and checkRights return.
    for(String c : rights)
    	tot_rights.append(c);
     return tot_rights.toString();
   }

  

  /**
   * Builds the tree of a user (not a group) and renders it for sample values. The resulting HTML
   * is discarded.
   */
  public static void main(String[] args) {
    IMTypeur type = new IMTypeur();
    // Builds a user tree rather than a group tree, renders a sample value, and discards the HTML.
    RightsTree tree = type.createRightsTree(false);
    tree.toHTML("URGT", "A@O");
  }


  
}
