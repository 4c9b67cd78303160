/*
 * Converts dates between an eight-character canonical string (year in chars 0–4, month 4–6, day
 * 6–8) and what users see and type. Class loading fills the month-name table and reads the display
 * format, which displayText walks to build readable text. inputShort and input render three text
 * fields (month, day, year), or a script that fills them. convertNewValue and convertInput read
 * those three fields back, fill in missing parts, check ranges and rebuild the canonical string;
 * compare orders values after canonize pads them to eight characters.
 */
package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/***********************************************************
             This is the class for Date
************************************************************/
public class IMTypeDA extends IMTypeDate
{
    /**
     * Maps a two-digit month to a message key, which displayText resolves through LocalizedMessage
     * for the 'M' directive.
     */
    private static Properties MM2MONTHS = new Properties();

    /**
     * Display pattern for displayText: Y, y, M, m, d and D are directives, and every other
     * character is copied as is, so the space and comma here appear in the output.
     */
    private static String FORMAT = "M D,Y";
    /**
     * divideFormatStr groups characters by their index in this string; every character not listed
     * gets -1, so all separators count as one group.
     */
    private static String DMY = "DdMmYy";

    static 
      {
        MM2MONTHS.put("01", "MELLEVEX_IMFILTERDATE_JAN");
        MM2MONTHS.put("02", "MELLEVEX_IMFILTERDATE_FEB");
        MM2MONTHS.put("03", "MELLEVEX_IMFILTERDATE_MAR");
        MM2MONTHS.put("04", "MELLEVEX_IMFILTERDATE_APR");
        MM2MONTHS.put("05", "MELLEVEX_IMFILTERDATE_MAY");
        MM2MONTHS.put("06", "MELLEVEX_IMFILTERDATE_JUN");
        MM2MONTHS.put("07", "MELLEVEX_IMFILTERDATE_JUL");
        MM2MONTHS.put("08", "MELLEVEX_IMFILTERDATE_AUG");
        MM2MONTHS.put("09", "MELLEVEX_IMFILTERDATE_SEP");
        MM2MONTHS.put("10", "MELLEVEX_IMFILTERDATE_OCT");
        MM2MONTHS.put("11", "MELLEVEX_IMFILTERDATE_NOV");
        MM2MONTHS.put("12", "MELLEVEX_IMFILTERDATE_DEC");

        // Runs once when the class loads, so a config file created later takes effect only after
        // another explicit readFormat call.
        readFormat();
      }

    /** Reads the display format from the user's date format config file, if present. */
    public static void readFormat(){
      String fstr = Helper.readTextFile(System.getProperty("user.home") + "/var/conf/dateformat.cfg");
      // A missing or unreadable file leaves the current FORMAT in place.
      if (fstr != null) {
        FORMAT = fstr;
      }
    }
    public static String getFormat() {
      return FORMAT;
    }
    /** Returns text, to show it to a user. */
    public String displayText(String value) 
    {
      if( (null == value) || (value.length() == 0) )
        return "";

      String str = "", year = "", month = "", day = "";
      // Values shorter than eight characters are returned unchanged, and anything past the eighth
      // character is ignored.
      if(value.length() >= 8)
        {
          year  = value.substring(0, 4);
          month = value.substring(4, 6);
          day   = value.substring(6, 8);

          StringBuffer sb = new StringBuffer(128);
          // With the default format, "12349907" gives month "99", which is not in the table, so
          // the result is three spaces, a space, "07", a comma and "1234".
          for(int i = 0; i < FORMAT.length(); i++) {
            char c = FORMAT.charAt(i);
            if (c == 'Y')
              sb.append(year);
            else if (c == 'y')
              sb.append(year.substring(2,4));
            else if (c == 'M') {
              // Months outside 01–12, such as the "00" that canonize pads in, show as three spaces
              // instead of a name.
              String s = MM2MONTHS.getProperty(month, "");
              if ("".equals(s)) {
                sb.append("   ");
              }
              else {
                sb.append(LocalizedMessage.getSimpleMessage(s));
              }
            }
            else if (c == 'm')
              sb.append(month);
            else if (c == 'd' || c == 'D')
              sb.append(day);
            else  // If unknown directive then put in directly
              sb.append(c);
          }
          str = sb.toString();
        }
      else
        str = value;
      return str;
    }


    /**
     * Splits a format into at most five runs of characters that share a DMY index, for example
     * "MM/dd/yyyy" into "MM", "/", "dd", "/", "yyyy"; null or empty input gives the default
     * pieces.
     */
    public static String[] divideFormatStr(String fstr) {
      if (fstr == null || fstr.length() == 0) {
        return new String[] { "M", " ", "d", ",", "Y" };
      }
      // Slots that no run reaches stay empty strings, so callers always get five elements.
      String[] ret = { "", "", "", "", "" };
      int pos = 0;
      int n = 0;
      // D and d have different indexes, so "Dd" splits into two runs.
      int curr = DMY.indexOf(fstr.charAt(0));
      // After the fifth run is full, the rest of the format is dropped.
      while (pos < fstr.length() && n < 5) {
        ret[n] += fstr.charAt(pos);
        if (pos + 1 < fstr.length()) {
          int next = DMY.indexOf(fstr.charAt(pos + 1));
          if (curr != next) {
            ++n;
            curr = next;
          }
        }
        ++pos;
      }

      return ret;
    }

    /** Returns canonical form of a date. */
    public String canonize(String inp) 
    {
      // Null becomes empty and is then padded to "00000000"; "123" becomes "12300000" and longer
      // input is cut to eight characters.
      if(inp == null) inp = "";

      int len = inp.length();
      if(len == 8)
        return inp;
      else if(8 < len)
        return inp.substring(0, 8);
      else 
        return inp + "00000000".substring(0, 8 - len);
    }

    /** Accepts the input and produces correct HTML for it. */
    public String inputShort(String varname, String val, 
                             boolean needsOnlyScript, Properties props)
      throws IOException 
    {
      String normName = varname;
      // Element ids and the names passed to scripts drop a leading "qi_", while the field names
      // keep the full varname.
      if (normName.startsWith("qi_")) {
        normName = normName.substring(3);
      }
      StringBuffer sb = new StringBuffer(512);
      String year = "", month = "", day = "";
      // Partial values fill only what their length allows: four or five characters give just the
      // year, six or seven add the month.
      if(val != null)
        {
          int len = val.length();
          if(3 < len)
            {
              year = val.substring(0, 4);
              if(5 < len)
                {
                  month = val.substring(4, 6);
                  if(7 < len)
                    day = val.substring(6, 8);
                }
            }
        }

      // Returns statements that set the three fields on a form held in a script variable f,
      // instead of markup.
      if (needsOnlyScript)
        {
          sb.append("f." + varname + "_mo.value='" + month + "';\n");
          sb.append("f." + varname + "_dy.value='" + day   + "';\n");
          sb.append("f." + varname + "_yr.value='" + year  + "';");
        }
      else
        {
          // The handlers are added only when props has refresh set to "true"; each call sits in
          // try/catch, so a page without setDTFocused or setDTAltered raises no script error.
          boolean refresh = (props != null) && ("true".equals(props.getProperty("refresh")));
          sb.append("<INPUT type=\"text\" name=\"" + varname + "_mo\" id=\""+normName+"_mo\"");
          if (refresh) {
            sb.append(" onfocus=\"try {setDTFocused(self.document.saveForm, this, '"+normName+"', true);}catch(e){}\"");
            sb.append(" onblur=\"try {setDTFocused(self.document.saveForm, this, '"+normName+"', false);}catch(e){}\"");
          }
          sb.append(" value=\"" + month + "\" size=2 maxlength=2");
          if (refresh) sb.append(" onChange=\"try {setDTAltered('"+normName+"');}catch(e){}\"");
          sb.append(">/");
          sb.append("<INPUT type=\"text\" name=\"" + varname + "_dy\" id=\""+normName+"_dy\"");
          if (refresh) {
            sb.append(" onfocus=\"try {setDTFocused(self.document.saveForm, this, '"+normName+"', true);}catch(e){}\"");
            sb.append(" onblur=\"try {setDTFocused(self.document.saveForm, this, '"+normName+"', false);}catch(e){}\"");
          }
          sb.append(" value=\"" + day + "\" size=2 maxlength=2");
          if (refresh) sb.append(" onChange=\"try {setDTAltered('"+normName+"');}catch(e){}\"");
          sb.append(">/");
          sb.append("<INPUT type=\"text\" name=\"" + varname + "_yr\" id=\""+normName+"_yr\"");
          if (refresh) {
            sb.append(" onfocus=\"try {setDTFocused(self.document.saveForm, this, '"+normName+"', true);}catch(e){}\"");
            sb.append(" onblur=\"try {setDTFocused(self.document.saveForm, this, '"+normName+"', false);}catch(e){}\"");
          }
          sb.append(" size=4 maxlength=4 value=\"" + year + "\"");
          if (refresh) sb.append(" onChange=\"try {setDTAltered('"+normName+"');}catch(e){}\"");
          sb.append(">");
          // Registers the field group under the normalized name with type "DA" after all three
          // inputs exist.
          sb.append("<script language=javascript>registerInput(\""+normName+"\", \"DA\");</script>\n");
        }
      return sb.toString();
    }

  /**
   * Focus targets the month field because it is rendered first.
   */
  public String getInputFocusID(String varname) {
    return varname+"_mo";
  }

    /** Accepts the input and produces correct HTML for it. */
    public String input(String varname, String val, 
                        boolean needsOnlyScript, IMSession session,
                        Properties props)
      throws IOException 
    {
      if (!needsOnlyScript)
        {
          // The hint lists month, day and year in the same order as the fields that follow.
          return "<FONT face=\"Arial,Helvetica,Universe\" size=-1>"+
            "<I>" + LocalizedMessage.getSimpleMessage("DATE_FORMAT_MONTH_NUMBER") + "/"
            + LocalizedMessage.getSimpleMessage("DATE_FORMAT_DAY") + "/"
            + LocalizedMessage.getSimpleMessage("DATE_FORMAT_YEAR_LONG").toLowerCase()
            + "</I></FONT>\n" + inputShort(varname, val, needsOnlyScript, props);
      }
      return inputShort(varname, val, needsOnlyScript, props);
    }

    /**
     * Converts form fields into canonical (internal) format.
     * The keys of fields are "mo", "dy", "yr", without varname prefix.
     * The varname must be removed before calling this method.
     */
    public String convertInput(Properties srcValues) throws IMException
    {
      // Each field is filled with knowledge of whether the field below it is present; a non-empty
      // month makes yearCheckAndFill supply the current year when the year is blank.
      String day = IMTypeTM.checkAndFill(srcValues.getProperty("dy", ""), "01", false);
      boolean isNotEmptyDay = (!"".equals(day));

      String mon = IMTypeTM.checkAndFill(srcValues.getProperty("mo", ""), "01", isNotEmptyDay);
      boolean isNotEmptyMonth = (!"".equals(mon));

      String yr  = yearCheckAndFill(srcValues.getProperty("yr",  ""), isNotEmptyMonth);

      String err = "";

      if(!"".equals(yr))
        {
          try
            {
              int y = Integer.parseInt(yr);
              // Out-of-range and non-numeric values both land in the catch, so each bad part adds
              // one line to err.
              if((y < 1700) || (y > 5000)) throw new IMException("");
            }
          catch(Throwable e)
            {
              err += "Invalid year: " + yr + "\n";
            }
        }

      if(!"".equals(mon))
        {
          try
            {
              int m = Integer.parseInt(mon);
              if((m < 1) || (m > 12)) throw new IMException("");
            }
          catch(Throwable e)
            {
              err += "Invalid month: " + mon + "\n";
            }
        }

      if(!"".equals(day))
        {
          try
            {
              int d = Integer.parseInt(day);
              // The day bound is 31 for every month; days that do not exist in a given month are
              // not rejected here.
              if((d < 1) || (d > 31)) throw new IMException("");
            }
          catch(Throwable e)
            {
              err += "Invalid day: " + day + "\n";
            }
        }

      // All errors are collected and thrown together, so the user sees every bad part at once.
      if(!"".equals(err)) throw new IMException(err);

      // When all three parts are empty, the result is the empty string.
      return yr + mon + day;
    }

    public String convertNewValue(HttpServletRequest req, String varname) 
      throws IMException 
    {
      Properties parts = new Properties();
      // Fields are stored without the varname prefix because convertInput looks up "yr", "mo" and
      // "dy" directly.
      parts.setProperty("yr", IMType.getParameterValue(req, varname, "yr"));
      parts.setProperty("mo", IMType.getParameterValue(req, varname, "mo"));
      parts.setProperty("dy", IMType.getParameterValue(req, varname, "dy"));
      return convertInput(parts);
    }

    /** Completes year with 0's if needed, and checks for errors. */
    public static String yearCheckAndFill(String inp, boolean useCurrentDate) 
    {
      // The current year comes from the first four characters of Helper.getTimeDate().
      String year = Helper.getTimeDate().substring(0, 4);

      if(inp == null || "".equals(inp)) {
        return useCurrentDate ? year : "";
      }

      int inplen = inp.length();
      if(inplen == 4)
        return inp;
      else if(4 < inplen)
        return inp.substring(0, 4);
      else
        {
          // Non-digit input is left-padded with spaces, which then fails the integer parse in
          // convertInput as an invalid year.
          if(!Helper.containsOnly(inp, "0..9"))
            return "    ".substring(0, 4 - inplen) + inp;

          // Short years borrow the leading digits of the current year: "99" with a current year
          // starting "20" gives "2099", and because that is more than a year ahead, "1999" is
          // returned instead.
          String s2   = year.substring(0, 4 - inplen) + inp;

          int most = 0, least = 0;
          try {
            most = Integer.parseInt(year);
            least = Integer.parseInt(s2);
          }
          catch(Throwable e) {
            // "!err" does not parse as an integer, so convertInput reports it as an invalid year.
            return "!err";
          }
          if(most + 1 < least)
            return "1900".substring(0, 4 - inplen) + inp;

          return s2;
        }
    }

    /**
     * Fixed month/day/year hint, not drawn from localized messages like the one input builds.
     */
    public static String getReportDateFormat()
      throws IOException
    {
        // TODO: localize this
        return "<FONT face=\"Arial,Helvetica,Universe\" size=-1>"+
               "<I>mm/dd/yyyy"+
               "</I></FONT>";
    }

    /**
     * Splits the date the same way as inputShort, but emits plain fields without ids, handlers or
     * script registration.
     */
    public static String getReportDateInput(String varname, String date)
      throws IOException
    {
      String all = "", year = "", month = "", day = "";
      if(date != null)
        {
          int datlen = date.length();
          if(3 < datlen)
            {
              year = date.substring(0, 4);
              if(5 < datlen)
                {
                  month = date.substring(4, 6);
                  if(7 < datlen)
                    day = date.substring(6, 8);
                }
            }
        }

      all += "<INPUT type=\"text\" name=\"" + varname + "_mo\"";
      all += " value=\""+month+"\" size=3 maxlength=2>/";
      all += "<INPUT type=\"text\" name=\"" + varname + "_dy\"";
      all += " value=\""+day+"\" size=3 maxlength=2>/";
      all += "<INPUT type=\"text\" name=\"" + varname + "_yr\"";
      all += " value=\""+year+"\" size=5 maxlength=4>";

      return all;
    }
    
    /** Compare the two date's. */
    public static int compare(String leftValue, String rightValue) 
    {
      IMTypeDA formatter = new IMTypeDA();
      // A null value sorts before any non-null one, and two nulls are equal.
      if(leftValue == null) {
        return (rightValue == null ? 0 : -1);
      }
      if(rightValue == null) {
        return 1;
      }
      // Both sides are padded or cut to eight characters first, so "1234" and "12340000" compare
      // as equal; for digit strings, string order matches date order.
      return formatter.canonize(leftValue).compareTo(formatter.canonize(rightValue));
    }    
}
