package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * Simple Layout element for a Radar Element.<br> <br>The Radar Element is rendered as a link that opens the Radar.<br> To place it, use the closed
 * xml tag <b>&lt;radarelement</b> followed by an indented line of parameters (size, etc.) and then the closed tag <b>/&gt;</b> as in the following example: <br>
 * <code>
 * <br> </br><i>&lt;root&gt;</i>
 * <br>&#x20;&lt;paragraph&gt;
 * <br>&#x20;&#x20; &lt;radarelement
 * <br>&#x20;&#x20;&#x20;&#x20;&#x20;width="100%"
 * <br>&#x20;&#x20;&#x20;&#x20;&#x20;height="300px"
 * <br>&#x20;&#x20; /&gt;
 * <br>&#x20;&lt;/paragraph&gt;
 * <i><br>&lt;/root&gt;</br></i>
 * </code>
 * <br>
 */
public class RadarElement extends ChildlessLayoutPart
{
    public static final String TAG = "radarelement";

    public static final String TEMPLATE = "template";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    
    /** Maps valid properties to list of possible values as objects, either in a set or string array */
    private static final Map<String,Object> VALIDPROPS;

    private static final List<String> PROPSLIST;
    /**
     * PROPSLIST sets the order in which the properties form shows the fields, and VALIDPROPS maps
     * each property to its allowed values. An empty string value means any free text is allowed.
     */
    static
    {
        PROPSLIST = new ArrayList<String>();

        VALIDPROPS = new HashMap<String,Object>();
        Set<String> valueSet = new HashSet<String>();
        valueSet.add("normal");
        valueSet.add("editonly");
        valueSet.add("viewonly");
        VALIDPROPS.put("parttype", valueSet);
        PROPSLIST.add("parttype");

        VALIDPROPS.put(WIDTH, "");
        PROPSLIST.add(WIDTH);
		
        VALIDPROPS.put(HEIGHT, "");
        PROPSLIST.add(HEIGHT);
		
        VALIDPROPS.put("id", "");
        PROPSLIST.add("id");
    }
    
    public RadarElement(LayoutPart parent)
    {
        super(parent, VALIDPROPS);
    }

    public String getType()
    {
        String value = m_properties.getProperty("parttype");
        if (null == value)
            value = "normal";
        return value;
    }

    public void check() throws IMException
    {
        checkProperties();
        String id = getID();
        LayoutPart root = getRoot();
        // On a duplicate, the element is renamed to the first free ID such as "radar (0)" before
        // the exception is thrown, so a later check passes without further changes.
        if (null != root.getDescendant(id, this))
        {
            // find the first free numbered ID
            int i = 0;
            while (isIDinUse(id+" ("+i+")", true)) i++;
            setID(id+" ("+i+")");  
            throw new IMException("Duplicate ID: \""+id+"\"!");
        }
    }

    public String generateXML(String indent)
    {
        return generateXML(indent, TAG);
    }

    public void parseXML(String openingTag, BufferedReader reader) throws IMException
    {
        parseXML(openingTag, reader, TAG);
    }

    /** 
     * Overloaded from ChildlessLayoutPart in order to handle parttype properties.  
     * @return whether the element is shown in the given mode
     */
    protected boolean isVisible(OperatingMode opMode, LayoutDataSource source)
    {
        String type = getType();
        // The order of these tests matters. XML editing always shows the element and the
        // print-friendly view never does, whatever the parttype.
        if ( opMode.equals(XMLEDITING) )
            return true;
        
        if ( opMode.equals(PRINTFRIENDLY) )
            return false;
            
        if ( (type.equals("editonly")) && (! opMode.equals(EDITING)) )
            return false;
            
        // A viewonly element is still shown while editing if the report is final. Any failure,
        // such as a data source that is not a ReportDataSource, hides it.
        if ( (type.equals("viewonly")) && (! opMode.equals(VIEWING)) )
        {
        	try {
        		if ( (opMode.equals(EDITING)) && ((ReportDataSource)source).isFinal() )
        			return true;
        		else
        			return false;
        	} catch(Throwable t) {
        		return false;
        	}
        }
        
        return true;
    }

   	public String getPropertiesForm(String indentStr, IMSession session)
   	{
   		return getPropertiesForm(indentStr, session, VALIDPROPS, PROPSLIST, null);
   	}

   	/**
   	 * Get the HTML code for this layout element when not using XML: a link that opens the Radar
   	 * with the configured width and height, or a non-breaking space if the session lacks right "6".
   	 */
   	public String getNonXmlEditingHtml(String id, OperatingMode opMode, 
           									LayoutDataSource source, String errorMessage)
   	{
   		// Without right "6" a non-breaking space is returned instead of the link, which keeps the
   		// surrounding cell from collapsing.
   		if (!source.getSession().hasRight("6"))
   			return "&nbsp;";
   		
		StringBuilder html = new StringBuilder(); 
		 // When width or height is not set, the defaults 530px and 620px are used. Both values
		 // pass through toJSON so they become valid JavaScript string arguments.
		 String width  = getProperty(WIDTH, "530px");
		 String height = getProperty(HEIGHT, "620px");
		 
   		 html.append("&nbsp;&nbsp;<A href='javascript:openRadar( "+ 
    	         JSHelper.toJSON(width) +
                 ", " + JSHelper.toJSON(height) + " )'>");
    	   		 html.append(JSHelper.getJsImage(source.getSession(), "/art/b/radar.png", 
    	                          LocalizedMessage.getSimpleMessage("CASES_RV_OPEN_RADAR")));
    	         html.append("</A>");
  	    
    	         return html.toString();
   	}
}
