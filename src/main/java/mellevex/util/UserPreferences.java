/*
 * Keeps one user's settings in a preferences.cfg file under the USERS_DATA directory and prints
 * the HTML rows of a settings page. KNOWN_SETTINGS drives everything: the constructor seeds each
 * known key with its default, load overlays the file (or converts older files when it is missing),
 * processForm reads request parameters by each setting's form name, and save writes only after
 * setPreference recorded a real change. The static Select widgets take their names from
 * KNOWN_SETTINGS, which works because Java runs static initializers in textual order and the table
 * is filled first. The gui methods write table rows to the session's writer.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DotcomToolbox;
import mellevex.jsputil.TabToolbox;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class UserPreferences
{
    // ====================================================================
    //  INNER CLASSES
    // ====================================================================

    /** A form widget of a preferences row; prints itself with the current value marked. */
    public static abstract class Elem
    {
        /**
         * Writes the widget's HTML; selected is the setting's current value, and any option whose
         * value equals it is marked SELECTED.
         */
        abstract void print( JspWriter out, String selected ) throws IOException;
    }

    /**
     * One choice of a Select. The key forms show the message of displayKey in the current
     * locale, looked up when printed; the (value, display, enabled) form shows display as given.
     * The text is HTML-encoded; attribute values are written as given.
     */
    public static class Option
    {
        String m_value;
        String m_display;
        boolean m_isKey;
        String m_id;
        String m_style;
        boolean m_enabled;

        /**
         * Both short forms treat the second argument as a message key, enable the option and leave
         * id and style unset.
         */
        public Option( String value, String displayKey ) { this(value, displayKey, null, null, true); }
        public Option( String value, String displayKey, String id ) { this(value, displayKey, id, null, true); }
        public Option( String value, String displayKey, String id, String style, boolean enabled )
        {
            m_value = value;
            m_display = displayKey;
            m_isKey = true;
            m_id = id;
            m_style = style;
            m_enabled = enabled;
        }
        /**
         * The flag is reset after delegating because the delegated constructor always sets m_isKey
         * to true; swapping the two steps would make display be looked up as a key.
         */
        public Option( String value, String display, boolean enabled )
        {
            this(value, display, null, null, enabled);
            m_isKey = false;
        }

        void print( JspWriter out, String selected ) throws IOException
        {
            out.print("<OPTION VALUE=\"" + m_value + "\"");
            if ( m_id != null )
                out.print(" ID=\"" + m_id + "\"");
            if ( m_style != null )
                out.print(" STYLE=\"" + m_style + "\"");
            if ( !m_enabled )
                out.print(" DISABLED");
            // A null option value is never marked, and the match is exact and case-sensitive, so
            // "cd" does not select the "CD" option.
            if ( m_value != null && m_value.equals(selected) )
                out.print(" SELECTED");
            // Key options are resolved when printed, not when built, so the static Selects below
            // show the text of whatever locale is current at print time.
            String text = m_isKey ? LocalizedMessage.getSimpleMessage(m_display) : m_display;
            out.println(">" + Helper.htmlEncode(text) + "</OPTION>");
        }
    }

    /** Default value and form widget names of one known setting (see KNOWN_SETTINGS). */
    static class SettingInfo
    {
        String m_defaultValue;
        String m_formName;
        /**
         * Value stored when the form parameter is absent; null means an absent parameter leaves
         * the setting unchanged.
         */
        String m_formNull;

        SettingInfo( String defaultValue, String formName, String formNull )
        {
            m_defaultValue = defaultValue;
            m_formName = formName;
            m_formNull = formNull;
        }
    }

    /** Extra content printed in a page header row, next to the save button. */
    public interface SaveNotification
    {
        void print( JspWriter out ) throws IOException;
    }

    /**
     * A named SELECT element; all options are printed against the same selected value, and the id
     * and onChange attributes appear only when set.
     */
    public static class Select extends Elem
    {
        String m_name;
        String m_id;
        String m_onChange;
        Option[] m_options;

        Select( String n, Option[] o ) { this(n, o, null, null); }
        Select( String n, Option[] o, String id ) { this(n, o, id, null); }
        Select( String n, Option[] o, String id, String call )
        {
            m_name = n;
            m_options = o;
            m_id = id;
            m_onChange = call;
        }

        @Override
        void print( JspWriter out, String selected ) throws IOException
        {
            out.print("<SELECT ");
            if ( m_id != null )
                out.print(" id=\"" + m_id + "\"" );
            out.print(" name=\"" + m_name + "\"" );
            if ( m_onChange != null )
                out.print(" onChange=\"" + m_onChange + ";\"" );
            out.println( ">" );

            for ( int i = 0; i < m_options.length; i++ )
                m_options[i].print( out, selected );

            out.println( "</SELECT>" );
        }

        /**
         * Returns the stored array itself, so changes a caller makes to it show up in later
         * prints.
         */
        public Option[] getOptions() { return m_options; }
    }

    // ====================================================================
    //  STATIC
    // ====================================================================

    // Mapping between user setting names and default values, widget names
    static public TreeMap<String,SettingInfo> KNOWN_SETTINGS = new TreeMap<String,SettingInfo>();
    static
    {
        // IMPORTANT:
        // The keys into the map ("language", "default_page", "qv_thumbnail_size") point to setting
        // values as reported in preferences.cfg file

        // The default values represent the values to use when the setting value does not exist
        // in preferences.cfg

        // The formName for the setting is the name of the widget in settings JSP page.
        // The query string parameter that POST/GET to save the settings page uses this name.
        // When a boolean setting (checkbox) is not checked, the POST/GET query does not contain
        // a parameter with its name. formNull stores the value to use when the parameter
        // with formName is missing.

        //                                 p r e f e r e n c e   n a m e s
        //                                      \-\-\-\-\-\-\-\-\-\-\-\
        //                                       v a l u e   n a m e s        defaultValue     formName     formNull
        //                                            \-\-\-\-\-\-\-\-\
        KNOWN_SETTINGS.put("language",                                        new SettingInfo( "system",        "cUPLanguage",   null  ));
        // The default page default is the English text of the tabWorkList message, resolved once
        // when the class loads.
        KNOWN_SETTINGS.put("default_page",                                    new SettingInfo( LocalizedMessage.getEnglishMessage("tabWorkList"),   "cUPDefaultPage", null  ));
        KNOWN_SETTINGS.put("qv_thumbnail_size",                               new SettingInfo( "128x128",       "cUPQVSize",     null  ));
        KNOWN_SETTINGS.put("burn_media_type",                                 new SettingInfo( "CD",            "cUPMediaType",  null  ));
        KNOWN_SETTINGS.put("burn_compression",                                new SettingInfo( "Uncompressed",  "cUPCompression",null  ));
        // Example: an unchecked add-viewer box sends no cUPAddViewer parameter, so processForm
        // stores "false"; a missing cUPLanguage parameter, whose formNull is null, leaves the
        // language as it was.
        KNOWN_SETTINGS.put("burn_add_viewer",                                 new SettingInfo( "true",          "cUPAddViewer",  "false"));
        KNOWN_SETTINGS.put("burn_omit_sr",                                    new SettingInfo( "false",         "cUPOmitSr",     "false"));

        KNOWN_SETTINGS.put("webviewer_doubleclick_speed",                     new SettingInfo( "500",           "cUPDoubleClick", null ));
        KNOWN_SETTINGS.put("webviewer_dynamic_help",                          new SettingInfo( "true",          "cUPDynamicHelp", "false" ));
        KNOWN_SETTINGS.put("webviewer_reportarea_size",                       new SettingInfo( "30",            "cUPReportArea", null ));
        KNOWN_SETTINGS.put("webviewer_show_scanned",                          new SettingInfo( "true",          "cUPShowScanned", "false" ));
    }

    /**
     * Stays null until the static block below assigns it.
     */
    static public Select SELECT_DEFAULT_PAGE = null;

    static public Select SELECT_LANGUAGE = null;

    static
    {
        // Sorting makes the options appear in alphabetical order of page key whatever order the
        // map keeps.
        String[] keys = TabToolbox.STARTPAGESMAP.keySet().toArray(new String[0]);
        Arrays.sort( keys );

        Vector<Option> options = new Vector<Option>();
        for ( int i = 0; i < keys.length; i++ )
        {
            String restok = TabToolbox.STARTPAGESRESOURCEMAP.get(keys[i]);
            // A page without a resource key is logged and left out of the list, so it cannot be
            // picked.
            if ( restok == null )
                Helper.ERRORLOG( "resource is null for:" + keys[i] );
            else
                options.add( new Option(keys[i], restok));
        }

        // getFormName throws IllegalArgumentException for an unknown name, so this relies on
        // KNOWN_SETTINGS having been filled by the earlier static block.
        SELECT_DEFAULT_PAGE = new Select(
            getFormName("default_page"),
            options.toArray(new Option[0]) );

        List<Option> optList = LocalizedMessage.parseAvailableLanguages( true );
        SELECT_LANGUAGE = new Select(
            getFormName("language"),
            optList.toArray(new Option[0]) );
    }

    /**
     * These options use the non-key constructor, so the sizes print as given without a message
     * lookup; "128x128" matches the setting's default.
     */
    static public Select SELECT_QV_THUMBNAIL = new Select(
        getFormName("qv_thumbnail_size"),
        new Option[]{
            new Option( "64x64", "64x64", true ),
            new Option( "128x128", "128x128", true ),
            new Option( "256x256", "256x256", true )
        } );

    /**
     * Each option carries an id for page script, and a change of selection calls
     * onMediaTypeSelected( true ).
     */
    static public Select SELECT_MEDIA_TYPE = new Select(
        getFormName("burn_media_type"),
        new Option[]{
            new Option("CD", "BURN_MEDIA_TYPE_CD", "up_mt_cd"),
            new Option("CF", "BURN_MEDIA_TYPE_CF", "up_mt_cf"),
            new Option("DVD", "BURN_MEDIA_TYPE_DVD", "up_mt_dvd"),
            new Option("DVD-RAM", "BURN_MEDIA_TYPE_DVDRAM", "up_mt_ram"),
            new Option("MMC", "BURN_MEDIA_TYPE_MMC", "up_mt_mmc"),
            new Option("SD", "BURN_MEDIA_TYPE_SD", "up_mt_sd"),
            new Option("USB", "BURN_MEDIA_TYPE_USB", "up_mt_usb")
        }, "up_media_type", "onMediaTypeSelected( true )");

    /**
     * AsIs is disabled and styled, so the user cannot choose it, yet it still prints SELECTED when
     * the stored value is AsIs, which the dcmmkdir.cfg conversion can produce.
     */
    static public Select SELECT_MEDIA_COMPRESSION = new Select(
        getFormName("burn_compression"),
        new Option[]{
            new Option("AsIs", "BURN_COMPRESSION_ASIS", "up_mc_asis", "color: GoldenRod;", false),
            new Option("JPEG", "BURN_COMPRESSION_JPEG", "up_mc_jpeg"),
            new Option("JP2K", "BURN_COMPRESSION_JP2K", "up_mc_jp2k"),
            new Option("Uncompressed", "BURN_COMPRESSION_UNCOMPRESSED", "up_mc_uncomp")
        }, "up_media_compression", "onMediaCompressionSelected()");

    // ====================================================================
    // ====================================================================

    static public void guiPrintJSInclude( IMSession imsession ) throws IOException
    {
        // Emits the include for the preferences script through the session writer.
        JSHelper.printJsInclude( imsession.out, "/pref/js/preferences.js" );
    }

    /**
     * Prints the right-hand cell of a header or footer row: a blank cell when formName is null,
     * otherwise a save button whose link submits self.document.<formName>.
     */
    static void guiPrintSaveTD( IMSession imsession, String formName ) throws IOException
    {
        imsession.out.print("<td align=\"right\" style=\"padding-right: 20;\">");
        if ( formName == null )
            imsession.out.print("&nbsp;");
        else
            imsession.out.print(JSHelper.getJsButtonLink(imsession, "self.document." + formName + ".submit();", "saveButton", 0, 0, LocalizedMessage.getSimpleMessage("ALT_TEXT_SAVE")));
        imsession.out.println("</td>");
    }

    /**
     * The title is HTML-encoded; the notification cell is printed only when one is given and sits
     * before the save cell.
     */
    static public void guiPrintPageHeaderRow( IMSession imsession, String title, String saveFormName, SaveNotification notification ) throws IOException
    {
        imsession.out.println("<tr>");
        imsession.out.println(" <td class=\"BgShadow\" colspan=2><br>");
        imsession.out.println("  <TABLE border=0 width=\"100%\" cellspacing=0 cellpadding=0><tr>");
        imsession.out.print("<td><font size=4>&nbsp;&nbsp;" );
        imsession.out.print(Helper.htmlEncode(title));
        imsession.out.println("</font></td>");
        if ( notification != null )
        {
            imsession.out.print("<td>" );
            notification.print( imsession.out );
            imsession.out.print("</td>" );
        }
        guiPrintSaveTD( imsession, saveFormName );
        imsession.out.println("  </tr></table>");
        imsession.out.println(" <br></td>");
        imsession.out.println("</tr>");
    }

    /**
     * Same frame as the header row but with only the save cell, so a page can offer saving at both
     * ends.
     */
    static public void guiPrintPageFooterRow( IMSession imsession, String saveFormName ) throws IOException
    {
        imsession.out.println("<tr>");
        imsession.out.println(" <td class=\"BgShadow\" colspan=2><br>");
        imsession.out.println("  <TABLE border=0 width=\"100%\" cellspacing=0 cellpadding=0><tr>");
        guiPrintSaveTD( imsession, saveFormName );
        imsession.out.println("  </tr></table>");
        imsession.out.println(" <br></td>");
        imsession.out.println("</tr>");
    }

    /**
     * The title is written as given and followed by a colon, so "Display" prints as "Display:".
     */
    static public void guiPrintSectionHeaderRow( IMSession imsession, String title ) throws IOException
    {
        imsession.out.println("<tr>");
        imsession.out.print("  <td colspan=2 style=\"padding-left: 5;\"><b>");
        imsession.out.print(title);
        imsession.out.print(":</b></td>");
        imsession.out.println("</tr>");
    }

    /**
     * Wraps the single element in an array and uses the array form.
     */
    static public void guiPrintSettingRow( IMSession imsession, String name, Elem element, String selected ) throws IOException
    {
        guiPrintSettingRow( imsession, name, new Elem[]{element}, selected );
    }

    /**
     * The label is written as given, and every element is printed against the same selected value.
     */
    static public void guiPrintSettingRow( IMSession imsession, String name, Elem[] elements, String selected ) throws IOException
    {
        imsession.out.println( "<tr>" );
        imsession.out.print(   " <td class=\"BgMedDark\" style=\"white-space: nowrap; padding-left: 15;\" width=\"35%\">");
        imsession.out.print( name );
        imsession.out.println( " </td>");
        imsession.out.println( " <td align=\"left\" class=\"BgContrast\" style=\"white-space: nowrap; padding-left: 15;\">");
        for ( int i = 0; i < elements.length; i++ )
            elements[i].print( imsession.out, selected );
        imsession.out.println( "</td>" );
        imsession.out.println( "</tr>" );
    }

    /**
     * Unknown names throw instead of returning null, so a typo fails at once.
     */
    static public String getDefaultValue(String name)
    {
        SettingInfo si = KNOWN_SETTINGS.get(name);
        if ( si == null )
        {
            throw new IllegalArgumentException("Unrecognized preference: " + name);
        }
        return si.m_defaultValue;
    }

    /**
     * Each call builds a fresh instance and reads the file again; nothing is cached between calls,
     * and an unknown name throws from getPreference.
     */
    static public String getPrefValue(String user, String name)
    {
        UserPreferences pref = new UserPreferences( user );
        pref.load();
        return pref.getPreference(name);
    }

    /**
     * save writes only when the new value differs from the loaded one, so setting an unchanged
     * value touches no file.
     */
    static public void setPrefValue(String user, String name, String value)
    {
        UserPreferences pref = new UserPreferences( user );
        pref.load();
        pref.setPreference(name,value);
        pref.save();
    }

    static public String getFormName(String name)
    {
        SettingInfo si = KNOWN_SETTINGS.get(name);
        if ( si == null )
        {
            throw new IllegalArgumentException("Unrecognized preference: " + name);
        }
        return si.m_formName;
    }

    //=====================================================================

    String m_user;
    /**
     * Path is USERS_DATA/<user>/preferences.cfg, built once in the constructor.
     */
    String m_preferencesFileName;
    IMProperties m_properties;
    /**
     * Set by setPreference when a value differs from the previous one and cleared by save; it
     * decides whether save writes.
     */
    boolean m_isChanged;
    /**
     * Set only when the language setting takes a new value, and never cleared on this instance.
     */
    private boolean m_refreshNeeded = false;
    /**
     * Accumulated trace of set, form and save steps, returned by getDebug.
     */
    StringBuilder m_debug;

    public boolean isRefreshNeeded()
	{
		return m_refreshNeeded;
	}

	/**
	 * Seeding every known key with its default means getPreference returns the default for any
	 * known key the file lacks, and load only has to overlay the stored values.
	 */
	public UserPreferences( String user )
    {
        m_user = user;
        m_preferencesFileName = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/preferences.cfg";
        m_properties = new IMProperties();
        Iterator<String> it = KNOWN_SETTINGS.keySet().iterator();
        while ( it.hasNext() )
        {
            String prefName = it.next();
            String defaultVal = KNOWN_SETTINGS.get(prefName).m_defaultValue;
            m_properties.setProperty(prefName,defaultVal);
        }
        m_isChanged = false;
        m_refreshNeeded = false;
        m_debug = new StringBuilder();
    }

    public String getDebug()
    {
        return m_debug.toString();
    }

    /**
     * Called by load only when preferences.cfg is missing. The three conversions each sit in their
     * own try, so a failure in one does not stop the others, and errors are dropped silently.
     */
    void checkAndConvertLegacy()
    {
        if ( !new File(IMEnvBase.getEnv("USERS_DATA") + "/" + m_user).exists() )
        {
            Helper.ERRORLOG( "UserPreferences", "User directory does not exist for " + m_user );
            return;
        }

        // Check for legacy quickview.rec file
        try 
        {
            // The cSet value of quickview.rec becomes qv_thumbnail_size, the old file is deleted
            // and proliferateFile is called on its path, then the result is saved.
            File qcfg = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/quickview.rec");
            if ( qcfg.exists() )
            {
                IMProperties qprop = new IMProperties();
                qprop.recRead( qcfg.getAbsolutePath() );
                String cSet = qprop.getProperty("cSet");
                if ( cSet != null )
                    setPreference("qv_thumbnail_size",cSet);
                qcfg.delete();
                DotcomToolbox.proliferateFile( IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/quickview.rec" );
                save();
            }
        }
        catch ( Throwable e1 )
        {}

        // Check for legacy dcmmkdir.cfg file
        try 
        {
            // This block calls no save of its own; the values it sets are written by the save in
            // the next block or by a later save on this instance.
            IMProperties cdprop = new IMProperties();
            cdprop.recRead( IMEnvBase.getEnv("CD_VAR") + "/dcmmkdir.cfg" );
            
            setPreference("burn_add_viewer", 
                cdprop.getProperty("ADDVIEWER_CHECKED", "true"));
            setPreference("burn_omit_sr", 
                cdprop.getProperty("OMITSR_CHECKED", "false"));
            
            setPreference("burn_media_type", 
                cdprop.getProperty("MEDIA_TYPE", "CD"));
                    
            // An explicit COMPRESSION wins; otherwise UNCOMPRESS_CHECKED absent or "true" gives
            // Uncompressed and any other value, such as "false", gives AsIs.
            String compStr = cdprop.getProperty("COMPRESSION");
            if ( compStr == null )
            {
				if ( "true".equals( cdprop.getProperty("UNCOMPRESS_CHECKED", "true") ) )
					compStr = "Uncompressed";
				else
					compStr = "AsIs";
            }

            setPreference("burn_compression", compStr );
        }
        catch ( Throwable e1 )
        {}

        // Check for legacy default page entry
        try 
        {
            IMProperties sprop = new IMProperties();
            String settingsFileName = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/settings.cfg";
            // After the value is copied and saved, default_page is removed from settings.cfg and
            // that file is rewritten. If recRead throws, nothing is changed and the default page
            // stays at its default.
            sprop.recRead(settingsFileName);
            
            // When settings.cfg has no default_page, the English tabWorkList text is used,
            // matching the setting's own default.
            setPreference( "default_page", 
                sprop.getProperty("default_page", LocalizedMessage.getEnglishMessage("tabWorkList") ) );
            save();
            
            // Remove the setting now we converted it
            sprop.remove("default_page");
            sprop.recWrite(settingsFileName);
        }
        catch ( Throwable e1 )
        {}
    }

    /**
     * An existing file is read over the seeded defaults, so values in it win; a missing file
     * triggers the legacy conversion instead, which may write a new one.
     */
    public void load()
    {
        File f = new File(m_preferencesFileName);
        if ( !f.exists() )
        {
            checkAndConvertLegacy();
            return;
        }
        m_properties.recRead(m_preferencesFileName);
    }

    /**
     * After writing, proliferateFile is called on the path and the change flag is cleared, so a
     * second save in a row only logs NOT CHANGED.
     */
    public void save()
    {
        if ( !m_isChanged )
        {
            m_debug.append(" NOT CHANGED\n");
            return;
        }
        m_debug.append(" SAVING " + m_preferencesFileName + "\n");
        m_properties.recWrite(m_preferencesFileName);
        DotcomToolbox.proliferateFile( m_preferencesFileName );
        m_isChanged = false;
    }

    /**
     * A null result means the name was neither seeded nor read from the file, and it is reported
     * as unrecognized rather than returned.
     */
    public String getPreference(String name)
    {
        String  ret = m_properties.getProperty(name);
        if ( ret == null )
        {
            throw new IllegalArgumentException("Unrecognized preference: " + name);
        }
        return ret;
    }

    /**
     * The attempt is logged before the null check, so a rejected null still appears in the debug
     * trace.
     */
    public void setPreference(String name, String value)
    {
        m_debug.append("Setting [" + name + "] to [" + value + "]" + "\n");
        if ( value == null )
        {
            throw new NullPointerException("Null value was provided for " + name + " preference");
        }
        // setProperty returns the previous value; for a name not seen before it is null, which
        // counts as a change below.
        String prevVal = (String)m_properties.setProperty(name,value);
        m_debug.append("Previous value of  [" + name + "] was [" + prevVal + "]\n" );
        // Flags are OR-ed, so once true they stay true until save; for example, setting "CD" over
        // "CD" adds nothing, but an earlier change still forces a write.
        m_isChanged |= !value.equals(prevVal);
        m_refreshNeeded |= !value.equals(prevVal) && "language".equals(name);
        m_debug.append("is changed: " + m_isChanged + " \n");
    }

    /**
     * Unknown names throw. A present parameter is stored; an absent one stores formNull when
     * defined and otherwise leaves the value alone.
     */
    void processFormElement( IMSession imsession, String name )
    {
        m_debug.append("Process Form Element " + name);
        SettingInfo sinfo = KNOWN_SETTINGS.get(name);
        if ( sinfo == null )
        {
            throw new IllegalArgumentException("Unrecognized preference: " + name);
        }
        String formValName = sinfo.m_formName;
        m_debug.append("  Checking " + name + " [" + formValName + "]\n");
        String val = imsession.request.getParameter(formValName);
        m_debug.append("  New value for " + name + " [" + formValName + "]" + " : [" + val + "]\n");
        if ( val != null )
            setPreference( name, val );
        else if ( sinfo.m_formNull != null )
            setPreference( name, sinfo.m_formNull );
        m_debug.append("\n");
    }

    /**
     * Visits every known setting in the map's sorted key order and always returns true.
     */
    public boolean processForm( IMSession imsession )
    {
        Iterator<String> it = KNOWN_SETTINGS.keySet().iterator();
        while ( it.hasNext() )
        {
            String name = it.next();
            processFormElement(imsession,name);
        }
        return true;
    }

    /**
     * Only the listed names are read; an unknown name throws partway, after the earlier names have
     * already been applied.
     */
    public boolean processForm( IMSession imsession, String[] names )
    {
        for ( int i = 0; i < names.length; i ++ )
            processFormElement(imsession,names[i]);
        return true;
    }
}
