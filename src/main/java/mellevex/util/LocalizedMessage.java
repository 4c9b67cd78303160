/*
 * Holds a locale per thread and looks up localized texts for it in two tables of resource bundles
 * keyed by locale, one of Messages bundles and one of Fields bundles. The static initializer at
 * the end fills both tables from languages.conf through readResourceMessages and then reads the
 * default locale from langsettings.conf. Each thread starts at that default and may switch with
 * setLocale; the lookups then take the bundle of the current thread's locale, or of en_US for the
 * English variants, so that locale must be one that was loaded.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class LocalizedMessage
{
    /**
     * A thread's first get and each child thread receive DEFAULT_LOCALE as it stands at that
     * moment, not the parent's locale; a later change of DEFAULT_LOCALE leaves threads that
     * already hold a value alone.
     */
    private static InheritableThreadLocal<Locale> m_locale = new InheritableThreadLocal<Locale>()
    {
        public Locale childValue(Locale l)
        {
            return DEFAULT_LOCALE;
        }
        
        public Locale initialValue()
        {
            return DEFAULT_LOCALE;
        }
    };
   
    static Hashtable<Locale, ResourceBundle> RESOURCE_MESSAGES = null; 
    
    /**
     * There are two different ResourceBundles.  RESOURCE_MESSAGES has Messages_*.properties files
     * while FIELD_MESSAGES has Fields_*.properties.
	 */
    static Hashtable<Locale, ResourceBundle> FIELD_MESSAGES = null;
	
    /**
     * Hold the last formats built by getStudyPluralChoice and getUserPluralChoice; each call
     * overwrites them with the calling thread's locale texts.
     */
    static ChoiceFormat STUDY_PLURAL_CHOICE = null;
    static ChoiceFormat USER_PLURAL_CHOICE = null;
    
    /**
     * Must stay above the static initializer: static initializers run in source order, so this
     * null assignment runs before the block that sets the real default.
     */
    private static Locale DEFAULT_LOCALE = null;
    /**
     * Equal to the Locale getLocale builds from enUS, so an enUS line in languages.conf and the
     * fallback in readResourceMessages fill the same table slot.
     */
    public static Locale ENGLISH_LOCALE = new Locale("en", "US");
    private static long m_defaultLastModified = 0;
    
    /**
     * Rereads only when the CONF file exists and its time differs from the stored one. The first
     * read leaves the stored time at 0, so with the file present the second call rereads once: a
     * time of 1000 differs from 0 and is stored, and a third call returns the cache.
     */
    public static Locale getDefaultLocale()
    {
    	String file = IMEnvBase.getEnv("CONF") + "/langsettings.conf";
    	if (DEFAULT_LOCALE != null)
    	{
    		File f = new File(file);
    		if (!f.exists())
    			return DEFAULT_LOCALE;
    		if (f.lastModified() == m_defaultLastModified)
    			return DEFAULT_LOCALE;
    		
    		m_defaultLastModified = f.lastModified();
    	}
    	DualPropsConfigReader st = new DualPropsConfigReader(file, IMEnvBase.getEnv("CASES_HOME") + "/cfg/langsettings.conf");
		// A value getLocale rejects leaves DEFAULT_LOCALE null; a missing default property falls
		// back to enUS.
		String d = st.getProperties().getProperty("default", "enUS");
		DEFAULT_LOCALE = getLocale(d);
		return DEFAULT_LOCALE;
    }

    // Get locale as postfix to resource name
    public static String getActualLocaleAsNamePostfix()
    {
        // Language de with country DE yields _de_DE, an empty country only _de, and a null thread
        // locale an empty string.
        String rtrn = "";
        
        Locale l = m_locale.get();
        if(l == null)
        {
            return "";
        }
        
        String language = l.getLanguage();
        if ( language != null )
            rtrn = rtrn + "_" + language;
        
        String subLanguage = l.getCountry();
        if ( subLanguage != null && subLanguage.length() > 0 )
            rtrn = rtrn + "_" + subLanguage;
        
        Helper.DEBUG("language postfix:" + rtrn);
        return rtrn;
    }
    
	/**
	 * static function to determine the language suffix portion of a resource
	 * file name (supported by the base-class java.util.ResourceBundle)
	 * @param resourceName A resource name
	 * @return the language suffix portion of a resource file name, or null
	 */
	public static String getLocalePostfix(String resourceName)
	{
		if (resourceName == null)
			return null;
		int loc = resourceName.lastIndexOf('_');
		if (loc != -1)
		{
			int expecting;
			// For Messages_de_DE (length 14) the last underscore is at 11, expecting is 8, and
			// Messages_de has its last underscore at 8, so _de_DE is returned; for Messages_de,
			// Messages has no underscore, so _de is returned. Messages or Messages_deDE give null.
			if (loc == resourceName.length() - 3)
			{
				expecting = resourceName.length() - 6; // the first "_" should be here, if used
				int nameLen = resourceName.substring(0, resourceName.length() - 3).lastIndexOf('_');
				return (nameLen != -1 && nameLen == expecting ? resourceName.substring(expecting) : resourceName
						.substring(resourceName.length() - 3));
			}
		}
		return null;
	}
    
    /**
     * Both tables are replaced by empty ones before filling, so a lookup during this call sees
     * only the locales read so far. The CASES_HOME copy is read only when the CONF file gives
     * null; blank lines, lines starting with # and lines without a comma are skipped.
     */
    synchronized static void readResourceMessages()
    {
        RESOURCE_MESSAGES = new Hashtable<Locale, ResourceBundle>();
        FIELD_MESSAGES = new Hashtable<Locale, ResourceBundle>();
        
        String languagesFile = IMEnvBase.getEnv("CONF") + "/languages.conf";
        String defLanguagesFile = IMEnvBase.getEnv("CASES_HOME") + "/cfg/languages.conf";
        String languagesText = null;
        languagesText = Helper.readTextFile( languagesFile );
        if ( languagesText == null )
            languagesText = Helper.readTextFile( defLanguagesFile );
        boolean enusfound = false;
        if ( languagesText != null )
        {
            Locale l;
            ResourceBundle b_msg;
            ResourceBundle b_fld;
            StringTokenizer st1 = new StringTokenizer(languagesText, "\n");
            Helper.DEBUG ("languages exists");
            while (st1.hasMoreTokens())
            {
                // process just when available
                String line = st1.nextToken().trim();
                if ( line.length() <=0 || line.startsWith("#") )
                    continue;
                int idx = line.indexOf(',');
                if ( idx != -1 ) // if we have comma
                {
                    // The text before the first comma is the key, e.g. deDE in deDE, Deutsch; only
                    // the exact key enUS marks English as present.
                    String key = line.substring(0, idx).trim();
                    if ("enUS".equals(key))
                    	enusfound = true;
                    // getBundle falls back to a parent or base bundle when no file matches the
                    // locale exactly, and that bundle is stored under the requested locale; if
                    // none exists it throws MissingResourceException, which leaves this method.
                    if ( ( l = getLocale(key)) != null )
                    {
                        // we can create message for this locale
                        if ( (b_msg = ResourceBundle.getBundle("mellevex.resources.Messages",
                        		l, new UTF8Control())) != null )
                        {
                            RESOURCE_MESSAGES.put(l, b_msg);
                            Helper.DEBUG ("message bundle created for locale:" + key);
                        }
                        if ( (b_fld = ResourceBundle.getBundle("mellevex.resources.Fields",
                        		l, new UTF8Control())) != null )
                        {
                            FIELD_MESSAGES.put(l, b_fld);
                            Helper.DEBUG ("field bundle created for locale:" + key);
                        }
                    }
                }
                
            }
        }
        
        // Loads en_US when no enUS line was seen, including when neither file could be read, so
        // the English lookups find an entry.
        if (!enusfound)
        {
        	Locale l = new Locale("en", "US");
            ResourceBundle b_msg = ResourceBundle.getBundle("mellevex.resources.Messages", l  , new UTF8Control());
            if ( b_msg != null )
            {
                RESOURCE_MESSAGES.put(l, b_msg);
                Helper.DEBUG ("message bundle created for english locale");
            }
            ResourceBundle b_fld = ResourceBundle.getBundle("mellevex.resources.Fields", l  , new UTF8Control());
            if (b_fld != null)
            {
            	FIELD_MESSAGES.put(l, b_fld);
            	Helper.DEBUG ("field bundle created for english locale:");
            }
        }
    }

    /**
     * Reads the same file pair as UTF-8. The first comma token is the key and the second the
     * display name, further tokens are ignored, and lines with fewer than two tokens are dropped;
     * StringTokenizer skips empty tokens, so deDE,,Deutsch still gives display Deutsch.
     */
    public static List<UserPreferences.Option> parseAvailableLanguages( boolean addDefault)
    {
    	List<UserPreferences.Option> retList = new ArrayList<UserPreferences.Option>();
    	
    	if (addDefault)
    		retList.add(new UserPreferences.Option("system", "PREFERENCES_SETTINGS_SYSTEM_DEFAULT"));

        String languagesFile = IMEnvBase.getEnv("CONF") + "/languages.conf";
        String defLanguagesFile = IMEnvBase.getEnv("CASES_HOME") + "/cfg/languages.conf";
        String languagesText = null;
        languagesText = Helper.readTextFileUTF8( languagesFile );
        if ( languagesText == null )
            languagesText = Helper.readTextFileUTF8( defLanguagesFile );
        
        if ( languagesText != null )
        {
            StringTokenizer st1 = new StringTokenizer(languagesText, "\n");
            Helper.DEBUG ("languages exists");
            while (st1.hasMoreTokens())
            {
                // process just when available
                String line1 = st1.nextToken().trim();
                if ( line1.length() <=0 || line1.startsWith("#") )
                    continue;
                
                StringTokenizer st2 = new StringTokenizer(line1, ",");
                int tknCtr = 0;
                String key = null;
                String disp = null;
                while (st2.hasMoreTokens())
                {
                    String tk = st2.nextToken().trim();
                	
                    switch(tknCtr)
                    {
                    case 0:
                        key = tk;
                        break;
                    case 1:
                        disp = tk;
                        break;
                    
                    }
                    tknCtr++;
                }

                Helper.DEBUG("languages key:" + key + " display:" + disp);

                if (key != null && disp != null)
                {
                	boolean enabled = true;
                	retList.add(new UserPreferences.Option(key, disp, enabled));
                }
            }
        }
        
        return retList;
    }
    
    public static void setLocale(String locale)
    {
    	m_locale.set(getLocale(locale));
    }
    
    public static void setLocale( Locale newLocale )
    {
        m_locale.set(newLocale);
    }

    /**
     * Two letters give a language only and four give language plus country: en gives en, enUS
     * gives en_US. Null and other lengths, such as en_US with its underscore, are logged and give
     * null, which setLocale then stores.
     */
    public static Locale getLocale(String strLocale)
    {
    	
    	if (strLocale == null || (strLocale.length() != 4 && strLocale.length() != 2))
    	{
			Helper.ERRORLOG("Bad locale string:" + strLocale);
    		return null;
    	}

    	if (strLocale.length() == 2)
    	{
    		return new Locale(strLocale);
    	}
    		
		String lang = strLocale.substring(0, 2);
		String country = strLocale.substring(2, 4);
		return new Locale(lang, country);
    }

    /**
     * Limits 0, 1 and 2 pick termSTUDIES below 1, termSTUDY from 1 up to 2, and termSTUDIES from 2
     * on: 0 and 5 give the plural text, 1 the singular.
     */
    public static ChoiceFormat getStudyPluralChoice()
	{
		ResourceBundle lmsgs = RESOURCE_MESSAGES.get(m_locale.get());
		// the format is returned as made here, not as another thread may have stored it since
		return STUDY_PLURAL_CHOICE = new ChoiceFormat(new double[]{0, 1 , 2}, 
									new String[] {lmsgs.getString("termSTUDIES"), lmsgs.getString("termSTUDY"), lmsgs.getString("termSTUDIES")});
	}

    public static ChoiceFormat getUserPluralChoice()
	{
		ResourceBundle lmsgs = RESOURCE_MESSAGES.get(m_locale.get());
		
		return USER_PLURAL_CHOICE = new ChoiceFormat(new double[]{0, 1 , 2}, 
									new String[] {lmsgs.getString("termUSERS"), lmsgs.getString("termUSER"), lmsgs.getString("termUSERS")});
	}

    public static String getEnglishMessage(String key)
    {
        ResourceBundle lmsgs = RESOURCE_MESSAGES.get(ENGLISH_LOCALE);
        return lmsgs.getString(key);
    }
    
	public static String getSimpleMessage(String key)
    {
        ResourceBundle lmsgs = RESOURCE_MESSAGES.get(m_locale.get());
        return lmsgs.getString(key);
    }
    
    /**
     * With uppercase true the first char is raised, which needs a non-empty message text for
     * setCharAt(0).
     */
    public static String getSimpleMessage( String key, boolean uppercase )
    {
        ResourceBundle lmsgs = RESOURCE_MESSAGES.get(m_locale.get());
        String orig = lmsgs.getString(key);
        
        if (orig == null)
            return null;
        
        StringBuffer bf = new StringBuffer(orig.length() + 2);
        bf.append(orig);
        if (uppercase)
            bf.setCharAt(0, Character.toUpperCase(bf.charAt(0)));
        
        return bf.toString();
    }
    
    
    public static String getLocalFieldName(String key)
    {
        ResourceBundle lmsgs = FIELD_MESSAGES.get(m_locale.get());
        return lmsgs.getString(key);
    }
    

    public static StringBuilder appendSimpleMessage(StringBuilder sb, String key)
    {
        ResourceBundle lmsgs = RESOURCE_MESSAGES.get(m_locale.get());
        sb.append(lmsgs.getString(key));
        return sb;
    }
    
    /**
     * setFormats replaces the pattern's format elements in the order they appear, a null entry
     * keeping default formatting, and MessageFormat.format needs args to be an Object[]. uppercase
     * acts only when the pattern starts with an argument: {0} and {1} with apples and pears gives
     * Apples and pears.
     */
    public static String getCompoundMessage(String key, Format[] formats, Object args, boolean uppercase)
    {
        ResourceBundle msgs = RESOURCE_MESSAGES.get(m_locale.get());
        
        String mess = msgs.getString(key);
        MessageFormat mf = new MessageFormat("");
        mf.applyPattern(mess);
        mf.setFormats(formats);
        
        StringBuffer sb = new StringBuffer(mess.length() * 2);
        mf.format(args, sb, null);
        
         // allow to be uppercased if we have forced caps with { ... } starting expression
        if (uppercase && mess.trim().startsWith("{"))
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        
        return sb.toString();
    }
    
    /**
     * Same steps as getCompoundMessage, but with the en_US bundle whatever the thread's locale.
     */
    public static String getEnglishCompoundMessage(String key, Format[] formats, Object args, boolean uppercase)
    {
        ResourceBundle msgs = RESOURCE_MESSAGES.get(ENGLISH_LOCALE);
        
        String mess = msgs.getString(key);
        MessageFormat mf = new MessageFormat("");
        mf.applyPattern(mess);
        mf.setFormats(formats);
        
        StringBuffer sb = new StringBuffer(mess.length() * 2);
        mf.format(args, sb, null);
        
         // allow to be uppercased if we have forced caps with { ... } starting expression
        if (uppercase && mess.trim().startsWith("{"))
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        
        return sb.toString();
    }
    
    /**
     * For a, b, c the text is START(a), then MIDDLE(that, b), then LAST(that, c); one item uses
     * START only, two go START then LAST, and each argument uses default formatting.
     */
    public static String getListAsLocalizedString( Collection<String> coll )
    {
        if (coll.isEmpty())
            return "";
        
        Iterator<String> it = coll.iterator();
        String full = getCompoundMessage("ITEMLIST_START", new Format[] {null}, new Object[] { it.next() }, 
                false);
        
        while (it.hasNext())
        {
            String next = it.next();
            
            if (it.hasNext())
                full = getCompoundMessage("ITEMLIST_MIDDLE", new Format[] {null, null}, 
                        new Object[] { full, next }, false);
            else
                full = getCompoundMessage("ITEMLIST_LAST", new Format[] {null, null}, 
                        new Object[] { full, next }, false);
        }
        
        return full;
    }
    
    /**
     * Bundles are loaded before the default is read; a MissingResourceException keeps the tables
     * as far as they were filled.
     */
    static
    {
        try
        {
            readResourceMessages();
            DEFAULT_LOCALE = getDefaultLocale();
        }
        catch (MissingResourceException e)
        {
            // bundles not available; the default locale stays unset
        }
    }
}
