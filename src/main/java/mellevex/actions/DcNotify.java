/*
 * Emails a notification about new studies, given as a whitespace-separated list of study UIDs,
 * either to one user or to each member of a group. runActions works out the recipient's rights and
 * address and looks up each UID in Dcstudy to build a plain-text listing. It then renders an HTML
 * body from the "notify" system layout through a NotifyDataSource and passes both parts to
 * sendMail, which pipes a multipart/alternative message to sendmail and keeps a copy under /tmp.
 * printParamInput and processParamInput show and read the email field kept in the EMAIL property,
 * which getAddress uses before the database address. A target id starting with "#" names a group,
 * and progress and errors are written as HTML to session.out.
 */
package mellevex.actions;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Action that sends study notifications; m_user, m_list, m_prop and m_isGroupAction are not
 * declared here and come from DcAction.
 */
public class DcNotify extends DcAction
{
    /**
     * sends an email (using /usr/sbin/sendmail)
     *
     * @param session current session, its http_server is used for the MIME ids
     * @param to to (a quoted string is ok)
     * @param from from (nice if it is quoted: "Joe" joe@mail.example)
     * @param subject optional
     * @param text of text message
     * @param html of html message
     * @param filename a copy of the mail is written to /tmp/filename.mail
     * @return sendmail return code (0 = OK : it does not mean the mail has been sent or received!)
     */

    static public int sendMail(IMSession session, String to, String from, String subject, String text, String html, String filename)
            throws IOException, InterruptedException
    {
        // The counter keeps each call's boundary and Content-IDs distinct, e.g. counter "zzz7" on
        // server "host" gives boundary "host.zzz7" and ids <zzz7_0@host>, <zzz7_1@host> and
        // <zzz7_2@host>.
        final String counter = "zzz" + Helper.getCounter();

        String mime = session.http_server + "." + counter;
        // After the headers, each part starts with "--" plus the boundary, and "--" plus the
        // boundary plus "--" closes the multipart; plain text comes before HTML because clients
        // show the last alternative they can display.
        String output = 
                  "To: " + to + "\n"
                + "From: " + from + "\n"
                + "Subject: " + subject + "\n"
                + "Mime-Version: 1.0\n"
                + "Content-ID: <" + counter + "_2@" + session.http_server + ">\n"
                + "Content-type: multipart/alternative;\n"
                + "      boundary=" + mime + "\n\n"
                + "--" + mime + "\n"
                + "Content-ID: <" + counter + "_0@" + session.http_server + ">\n"
                + "Content-type: text/plain\n"
                + "Content-Description: text\n"
                + "Content-Transfer-Encoding: 8bit\n"
                + "\n"
                + text + "\n"
                + "--" + mime + "\n"
                + "Content-ID: <" + counter + "_1@" + session.http_server + ">\n"
                + "Content-type: text/html\n"
                + "Content-Description: html\n"
                + "Content-Transfer-Encoding: 8bit\n"
                + "\n"
                + html + "\n"
                + "--" + mime + "--\n";

        // The copy is written before sendmail runs, so it exists even when sending fails;
        // runActions passes the user or member id as filename.
        Helper.writeTextFile( "/tmp/" + filename + ".mail", output);

        // "--" ends sendmail's option parsing, so a recipient string that starts with "-" is read
        // as an address.
        String[] args = { "/usr/sbin/sendmail", "--", to };
        Process child = Runtime.getRuntime().exec(args, null);
        OutputStream writer = child.getOutputStream();
        // Closing stdin marks the end of the message; waitFor then blocks until sendmail exits,
        // and its exit status is returned.
        writer.write( output.getBytes() );
        writer.close();
        int ret = child.waitFor();
        child.destroy();
        return ret;
    }

    /**
     * Renders one form row. For a group target it lists the ids of members whose EMAIL is null or
     * has no "@", meaning they cannot get mail; otherwise it shows a cEmail input prefilled with
     * getAddress(), escaped because the value sits inside single quotes.
     */
    public void printParamInput(IMSession session) throws IOException
    {
        if (m_user.startsWith("#"))
        {
            session.out.println(
                    "<TR class=BgShadow><TD ALIGN=\"RIGHT\" VALIGN=\"TOP\">"
                    + LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_USERS_NO_VALID_EMAIL")
                    + ":</TD><TD>");
            // The group is m_user without its leading "#", so "#staff" queries AGROUP = 'staff'.
            String q = "SELECT ID, EMAIL FROM "+IMEnvBase.getEnv("ACCESSTBL")+" WHERE AGROUP=?";
            try (PreparedStatement ps=IMEnv.getDB().prepareStatement(q))
            {
                ps.setString(1, m_user.substring(1));
                ResultSet rs=ps.executeQuery();

                while (rs.next())
                {
                    String email = rs.getString("EMAIL");
                    if (email==null)
                    {
                        session.out.println("&nbsp;"+rs.getString("ID")+"<BR>");
                    }
                    else if (email.indexOf("@")==-1)
                    {
                        session.out.println("&nbsp;"+rs.getString("ID")+"<BR>");
                    }
                }
            }
            catch(SQLException e)
            {
                // An SQL failure is printed inside the cell, and the row is still closed below.
                session.out.print(Helper.throwable2String(e));
            }
            session.out.println("</TD></TR>");
        }
        else{
            session.out.print("<TR class=BgShadow>");
            session.out.println( "<TD align=\"right\">"+ LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_EMAIL")+" :</TD>" 
                    + "<TD><INPUT type=text name=cEmail size=36 value='" + escapeHtml(getAddress()) + "'></TD></TR>" );

        }
    }

    /**
     * Reads back the field printed by printParamInput. Only a single non-empty value with no CR or
     * LF is stored as EMAIL; otherwise the earlier value stays, and a line break can never reach
     * the To header that sendMail builds.
     */
    public void processParamInput( Map<String, String[]> req, IMSession session) 
    { 
        String[] str = req.get("cEmail"); 

        if ( str != null && str.length == 1 && str[0] != null && !"".equals(str[0])
                && str[0].indexOf('\r') == -1 && str[0].indexOf('\n') == -1)
            m_prop.setProperty("EMAIL", str[0]);
    }

    /**
     * Escapes the five HTML-significant characters so a value is safe in element text and in
     * attributes with either quote style; null becomes "". For example "\"Jo\" <j@x>" becomes
     * "&quot;Jo&quot; &lt;j@x&gt;".
     */
    private static String escapeHtml(String s)
    {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Fixed identifiers for this action type; getFID below returns "NOTF".
     */
    public String getExtension()  { return "ntfy"; }
    public String getName()       { return "Notify"; }   

    /**
     * Returns the single-user address: the EMAIL property if set, otherwise the access-table row
     * whose ID is m_user, formatted as "\"Name\" <email>" with the name shown through the PN type.
     * It returns "" when no row matches or anything is thrown.
     */
    private String getAddress()
    {
        if (m_prop.getProperty("EMAIL") != null)
            return m_prop.getProperty("EMAIL");

        try (PreparedStatement ps = 
                    IMEnv.getDB().prepareStatement("select ID,USERNAME,EMAIL,RIGHTS from "+IMEnvBase.getEnv("ACCESSTBL")+" where ID=?")) {
            ps.setString(1, m_user);
            ResultSet rs = ps.executeQuery();

            if (!rs.next())
                return "";

            String email = rs.getString("EMAIL");
            String uname = rs.getString("USERNAME");

            uname = IMType.getTypeFor("PN").displayText(uname);

            return "\"" + uname + "\" <" + email + ">";
        }
        catch (Throwable e) {
            return "";
        }
    }

    /**
     * Sends the notification for the given UIDs, printing progress to the page. The order matters:
     * license check, recipient rights, address, text listing and banner, then either one mail per
     * group member or one mail to m_user.
     */
    public void runActions(IMSession session, String uidlist)
            throws IOException
    {
        // Without the license the action only prints a message and sends nothing.
        if (!TabBean.hasLicense(128))
        {
            session.out.println(LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_NO_LICENSE")+"....<BR>");
            return;
        }

        try
        {
            session.out.println(LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_RUNNING_NOTIFY")+"....<BR>");

            ResultSet rs;
            PreparedStatement ps;

            boolean broadcast = m_user.startsWith("#");

            boolean news = false;
            String group = "";
            if (broadcast || m_isGroupAction)
                group = m_user.substring(1);

            // Rights start as full rights and are kept for "@system" and broadcast targets; for
            // any other user they come from that user's row, and if the row is missing the action
            // returns without output.
            String rights = IMTypeur.fullRight();

            if (!"@system".equals(m_user) && !broadcast)
            {
                ps = IMEnv.getDB().prepareStatement("select RIGHTS from "+IMEnvBase.getEnv("ACCESSTBL")+" where ID=?");
                ps.setString(1, m_user);
                rs = ps.executeQuery();

                if (!rs.next())
                {
                    ps.close();
                    return;
                }

                rights = IMTypeur.applyForcedRights(rs.getString("RIGHTS"));
                ps.close();
            }

            String to = getAddress();

            String from = "\"" + IMEnvBase.getEnv("SHORT_PRODUCT_NAME") + " Notification Server\" "
                    + IMEnvBase.getEnv("SUPPORT_EMAIL");

            StringBuffer txt = new StringBuffer("");
            String html = new String("");

            // key ("ann/inbox" for user "ann" and list "inbox") identifies the list to
            // NotifyDataSource, while list_label is the wording, "ann's inbox" or, for "#staff",
            // "the staff group's inbox".
            String list_label = m_user + "'s " + m_list;
            String key = m_user + "/" + m_list;

            if (broadcast)
                list_label = "the " + group + " group's " + m_list;

            String subject = "Notification";

            txt.append("There are new studies on " + list_label + " list.\n");

            List<String> studies = new ArrayList<String>();

            StringTokenizer st = new StringTokenizer (uidlist);

            while (st.hasMoreTokens())
            {
                // news becomes true for any token, even one with no matching study, so a mail can
                // go out with an empty listing.
                news = true;

                String uid = st.nextToken();

                ps = IMEnv
                        .getDB()
                        .prepareStatement(
                        "select PNAME,STYIUID,MODALITY,MAINST from Dcstudy WHERE STYIUID = ?");
                ps.setString(1, uid);
                rs = ps.executeQuery();

                // Only UIDs found in Dcstudy go into studies and into the text, as a line of the
                // form "  Name [MODALITY]".
                if (rs.next())
                {
                    studies.add(uid);

                    String pname = rs.getString("PNAME");
                    String modality = rs.getString("MODALITY");

                    pname = IMType.getTypeFor("PN").displayText(pname);

                    txt.append("  " + pname + " " + "[" + modality + "]\n");
                }

                rs.close();
                ps.close();
            }

            // Pads the product line with spaces to 43 characters, then "*\n" closes the box;
            // PRODUCT_NAME "X" gives "* X (c) server." (15 characters) plus 28 spaces, and a
            // longer name is not cut, so it runs past the border.
            StringBuffer blanks = new StringBuffer(45);

            blanks.append("* " + IMEnvBase.getEnv("PRODUCT_NAME") + " (c) server.");

            while (blanks.length() < 43)
                blanks.append(" ");

            blanks.append("*\n");

            // The banner is inserted at the front after the listing is built, so it comes before
            // the "There are new studies" line.
            txt.insert(0,
                    "********************************************\n"
                    + "* This is an automated message from your   *\n"
                    + blanks
                    + "* Do not reply to the message.             *\n"
                    + "*                                          *\n"
                    + "* Click on one of the hyperlinks below to  *\n"
                    + "* review the study information.            *\n"
                    + "********************************************\n"
                    + "\n\n");

            txt.append("\n");

            String memberID;

            // For a plain broadcast, each member of the group is handled separately, and the
            // return below keeps the single-user send from also running.
            if (broadcast && ! m_isGroupAction)
            {
                ps = IMEnv
                        .getDB()
                        .prepareStatement(
                        "SELECT ID, EMAIL, RIGHTS FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE AGROUP=?");
                ps.setString(1, group);
                rs = ps.executeQuery();

                while (rs.next())
                {
                    memberID = rs.getString("ID");

                    // RegID is switched to the member only while the layout is fetched and is set
                    // back right after, so the layout resolves as that member's.
                    String regID = session.getRegID();
                    session.setRegID(memberID);

                    LayoutRoot layout = LayoutCache.getSystemLayout(session, "notify");

                    session.setRegID(regID);

                    // Each member's HTML uses that member's own forced rights, not the rights
                    // worked out above.
                    String body = layout.getHtml("", LayoutPart.VIEWING,
                            new NotifyDataSource(session, key, list_label, studies, IMTypeur.applyForcedRights(rs.getString("RIGHTS"))));

                    html = "<HTML><HEAD><TITLE>"+IMEnvBase.getEnv("SHORT_PRODUCT_NAME")+" Notification</TITLE></HEAD>\n<BODY>\n"
                            + body + "</BODY></HTML>\n";

                    // members with their own filter for this list are not notified here
                    if ( ! (new File(IMEnvBase.getEnv("USERS_DATA")+"/" + memberID + "/filters/"+m_list+".rec")).exists() )
                    {
                        String to2 = rs.getString("EMAIL");

                        {
                            // A member with an .access.rec filter is handled by a new DcNotify set
                            // up for that member, list and group and run through checkAction, so
                            // no mail is sent from here for them.
                            if ( (new File(IMEnvBase.getEnv("USERS_DATA")+"/" + memberID + "/filters/.access.rec")).exists() )
                            {
                                session.out.println("User "+memberID+" has his own .access list<BR>");
                                DcNotify n = new DcNotify();
                                n.setGroupList(memberID, m_list, group);
                                n.checkAction(session);
                            }
                            else if (news)
                            {
                                // Members whose email is null or lacks "@" are reported and
                                // skipped.
                                if (to2 == null || to2.indexOf("@")==-1)
                                    session.out.println("User "+memberID+" has no email configured. No mail was sent.<BR>\n");
                                else
                                {
                                    int ret = sendMail(session, to2, from, subject, txt.toString(), html, memberID);
                                    session.out.println("Mail sent to "+escapeHtml(to2)+" error code="+ret+"<BR>\n");
                                }
                            }
                        }
                    }
                }
                ps.close();
                return;
            }

            // Single-recipient path: renders the layout as m_user with the rights from above and
            // mails it to getAddress(); nothing is sent when uidlist had no tokens.
            if ( news )
            {
                String regID = session.getRegID();
                session.setRegID(m_user);
                LayoutRoot layout = LayoutCache.getSystemLayout(session, "notify");
                session.setRegID(regID);
                String body = layout.getHtml("", LayoutPart.VIEWING,
                        new NotifyDataSource(session, key, list_label, studies, rights));
                html = "<HTML><HEAD><TITLE>"+IMEnvBase.getEnv("SHORT_PRODUCT_NAME")+" Notification</TITLE></HEAD>\n"
                        + "<BODY>\n"
                        + body
                        + "</BODY></HTML>\n";
                int ret = sendMail(session, to, from, subject, txt.toString(), 
                        html, m_user);
                session.out.println("Mail sent to "+escapeHtml(to)+" error code="+ret+"<BR>\n");
            }
        }
        catch (Throwable e)
        {
            // Any exception, from SQL, layout or the sendmail process, ends the action and is
            // printed to the page instead of being thrown to the caller.
            session.out.println("Error occured:<BR>\n"+Helper.throwable2String(e));
        }
    }
    public String getFID()
    {

        return "NOTF";

    }
}
