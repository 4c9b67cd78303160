package mellevex.imsession;

import mellevex.exception.IMContextException;
import mellevex.http.IMRequest;
import mellevex.types.flag.IMTypeur;
import mellevex.util.LocalizedMessage;
import mellevex.util.UserPreferences;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/** The session of a signed-in user on one page request: output, request, user id and rights. */

public class IMSession
{
    public JspWriter out;
    public HttpServletRequest request;
    public IMRequest imRequest;
    /** id of the signed-in user */
    public String regID;
    public String regRights;
    public String http_server;

    /**
     * The signed-in user is the request's remote user; that user must be a row of the users
     * table, whose RIGHTS (through the forced rights) become regRights; a user with the right to use
     * group rights takes the RIGHTS of the group named by AGROUP instead. The message locale is set
     * from the user's language preference.
     */
    public IMSession(HttpServletRequest request, JspWriter out) throws IMContextException, SQLException
    {
        this.request = request;
        this.out = out;
        imRequest = new IMRequest( request );
        http_server = request.getServerName();
        regID = request.getRemoteUser();
        // getRemoteUser is null when the container has not authenticated the request.
        if ( regID == null )
            throw new IMContextException( this, "No signed-in user", "cases/index.jsp", "/cases/index.jsp" );

        String rights = null;
        String group = null;
        boolean found = false;
        // The table name comes from ACCESSTBL and becomes part of the SQL text; only the id is
        // bound. The statement is closed here, but the shared connection is not.
        try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "SELECT RIGHTS, AGROUP FROM " + IMEnvBase.getEnv( "ACCESSTBL" ) + " WHERE ID=?" ) )
        {
            ps.setString( 1, regID );
            try ( ResultSet rs = ps.executeQuery() )
            {
                // Only the first matching row is used.
                if ( rs.next() )
                {
                    found = true;
                    rights = rs.getString( 1 );
                    group = rs.getString( 2 );
                }
            }
        }
        if ( !found )
            throw new IMContextException( this, "Unknown user " + regID, "cases/index.jsp", "/cases/index.jsp" );
        // Rights are a string of codes and are tested by substring. If the group has no row,
        // getGroupRights gives null, and the user is left with the forced rights only.
        if ( rights != null && rights.contains( IMTypeur.USE_GROUP_RIGHTS ) )
            rights = getGroupRights( group );
        regRights = IMTypeur.applyForcedRights( rights == null ? "" : rights );

        UserPreferences prefs = new UserPreferences( regID );
        prefs.load();
        // the first load of a user with only legacy files converts them: saving keeps the result
        prefs.save();
        String language = prefs.getPreference( "language" );
        // "system", or a language for which getLocale gives null, falls back to the default
        // locale.
        Locale locale = "system".equals( language ) ? null : LocalizedMessage.getLocale( language );
        LocalizedMessage.setLocale( locale == null ? LocalizedMessage.getDefaultLocale() : locale );
    }

    /** The RIGHTS of the group's row, null when there is none. */
    private static String getGroupRights(String group) throws SQLException
    {
        try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "SELECT RIGHTS FROM " + IMEnvBase.getEnv( "GROUPSTBL" ) + " WHERE ID=?" ) )
        {
            // A null group is bound as NULL. "ID=NULL" is never true in SQL, so the result is
            // null.
            ps.setString( 1, group );
            try ( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? rs.getString( 1 ) : null;
            }
        }
    }

    public boolean hasRight(String right)
    {
        // The right is looked for anywhere in regRights as a substring. A null regRights gives
        // false.
        return regRights != null && regRights.indexOf( right ) != -1;
    }

    /** True for the text-mode browser Lynx, which gets plain HTML instead of script-written buttons. */
    public boolean isLynx()
    {
        String agent = request.getHeader( "User-Agent" );
        return agent != null && agent.indexOf( "Lynx" ) != -1;
    }

    /** The URL of this request: path and query string. */
    public String getDescribingURLString()
    {
        String query = request.getQueryString();
        // The query string is used as received, without decoding.
        return request.getRequestURI() + ( query == null ? "" : "?" + query );
    }

    public String getRegID()
    {
        return regID;
    }

    /**
     * Changing regID does not reload regRights; they stay those of the signed-in user.
     */
    public void setRegID(String regID)
    {
        this.regID = regID;
    }
}
