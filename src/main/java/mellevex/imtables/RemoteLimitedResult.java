/*
 * Runs a table query on a peer server over HTTP or HTTPS and serves the returned rows through the
 * Result cursor. generateResult builds the query string from the table params and field manager,
 * reads the peer's host and protocol from the target table, and passes the response stream to
 * parseRemoteResult, which fills m_result. Row 0 of m_result holds the ISCOMPLETE flag, not data,
 * so row counting and cursor movement both skip it. generateResult must run before nextRow and the
 * field getters.
 */
package mellevex.imtables;

import mellevex.http.IMProxy;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.taskd.IMNetScript;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.HttpURLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

/**
 * Remote limited result
 */
public class RemoteLimitedResult extends Result implements Limited {
  static final String QUERY_DOTCOM_PATH = "/dotcom/queryDotcom.jsp";

  /**
   * Starts at 0 so that the first nextRow moves to index 1, past the header row.
   */
  int m_currentRow = 0;

  int m_numOfResults;

  int m_limit;

  boolean m_isComplete;

  String m_peer;

  Properties[] m_result = null;


  /**
   * create object
   */
  public RemoteLimitedResult(TableDescriptor descriptor, String peer, int limit) {
    super(descriptor);
    m_numOfResults = 0;
    m_peer = peer;
    m_limit = limit;
    m_isComplete = false;
  }

  /**
   * create object
   */
  public RemoteLimitedResult(
      FieldManager fieldManager, TableParams tableParams,
      String[] requiredFields, String peer, int limit) {
    super(fieldManager, tableParams, requiredFields);
    m_numOfResults = 0;
    m_peer = peer;
    m_limit = limit;
    m_isComplete = false;
  }

  /**
   * is complete
   */
  public boolean isComplete() {
    return m_isComplete;
  }

  /**
   * get limit
   */
  public int getLimit() {
    return m_limit;
  }

  /**
   * count results
   */
  public int countAll() {
    return m_numOfResults;
  }

  /**
   * get pass fields
   */
  private String getPassFields() {
    String[] fields = getFields(m_tableParams.getFields());
    String ret = "";
    try {
      // Each field gets a leading newline, which is stripped below; fields A and B give "cFields="
      // plus the encoding of "A\nB". A failure while joining keeps whatever was joined so far.
      for (int n = 0; n < fields.length; ++n)
        ret += "\n" + fields[n];
    } catch (Throwable t) {}

    // With no fields nothing is sent, and args begins directly with the sort parameters.
    if (!"".equals(ret))
      ret = "cFields=" + Helper.URLEncode(ret.substring(1));

    return ret;
  }

  /**
   * parse remote result
   */
  void parseRemoteResult(InputStream in) throws IOException {
    Vector propArray = new Vector();

    BufferedReader inBR = new BufferedReader(new InputStreamReader(in));
    StreamTokenizer tokenizer = new StreamTokenizer(inBR);

    // tokenizer settings
    tokenizer.resetSyntax();
    // Every byte value becomes a word character, and then '=', '&' and newline become
    // single-character tokens, so each line splits into &key=value pieces.
    tokenizer.wordChars(0, 255);

    // handle special characters
    tokenizer.ordinaryChar('=');
    tokenizer.ordinaryChar('&');
    tokenizer.ordinaryChar('\n');

    // state machine - expecting key / value
    int state = 0;
    // State 0 ignores words, 1 reads a key after '&' and 2 reads a value after '='. So
    // "&A=1&B=x\n" yields the row {A=1, B=x}, and words before a line's first '&' are dropped.
    String key = "";
    String value = "";

    // create first row
    Properties props = new Properties();

    // parse file
    while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
      if (tokenizer.ttype == '\n') {
        if (state > 0) {
          props.setProperty(key, value);
          key = "";
          value = "";
        }
        // Each newline closes a row, even an empty one. Text after the last newline never becomes
        // a row, because EOF adds nothing.
        propArray.addElement(props);
        props = new Properties();
        state = 0;

      } else if (tokenizer.ttype == '&') {
        if (state > 0) {
          props.setProperty(key, value);
          key = "";
          value = "";
        }
        state = 1;

      } else if (tokenizer.ttype == '=') {
        state = 2;

      } else if (state == 1) {
        key = tokenizer.sval;

      } else if (state == 2) {
        value = Helper.URLDecodeUTF8(tokenizer.sval);
      }
    }

    // store result n array
    m_result = (Properties[]) propArray.toArray(new Properties[0]);
    // One less than the row count, because row 0 is the header; three parsed rows give two
    // results.
    m_numOfResults = m_result.length > 0 ? m_result.length - 1 : 0;
    m_isComplete =
        "true".equals(m_result[0].getProperty("ISCOMPLETE", "false"));
  }

  /**
   * generate results
   */
  public boolean generateResult() {
    final TableParams tblPrms = m_tableParams;

    // add parameters & call location
    String args =
        getPassFields() + tblPrms.getPassSort() + tblPrms.getPassFilters()
            + "&limit=" + m_limit;

    // add result
    if (m_fieldManager instanceof ArchivesFieldManager)
      args +=
        "&afmMode="
            + ((ArchivesFieldManager) m_fieldManager).getMode().name();
    else
      args += "&table=" + m_fieldManager.getTableName();

    // The path is queryDotcom.jsp with the query string, and the peer's host and port are prefixed
    // later by createURL.
    String path = QUERY_DOTCOM_PATH + "?" + args;

    // bring down check
    if (IMNetScript.isPeerDown(m_peer))
      return false;

    // try connect to peer
    // get peer URL
    String qry =
      "select HOST, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL")
          + " where ID=?";
    // Try-with-resources closes the statement on every return or exception.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(qry)) {
      ps.setString(1, m_peer);
      ResultSet rs = ps.executeQuery();
      // Closing the statement closes the result set on every path.
      if (!rs.next())
        return false; // peer not found, don't waste time querying it
      // Only protocol "S" selects HTTPS. The port comes from the environment, and a non-numeric
      // value is caught below and returns false.
      boolean https = "S".equals(rs.getString("PROTOCOL"));
      String host = rs.getString("HOST");
      String strProtocol = https ? "https" : "http";
      int port =
          Integer.parseInt(https ? IMEnvBase.getEnv("HTTPS_PORT")
              : IMEnvBase.getEnv("HTTP_PORT"));
      rs.close();

      // get URL connection
      HttpURLConnection con =
          (HttpURLConnection) IMProxy.openConnection(
              IMProxy.createURL(strProtocol, host, port, path),
              null, null);
      // The stream is closed before disconnect runs in the finally block.
      try (InputStream in = con.getInputStream()) {
        // parse result
        parseRemoteResult(in);
      } finally {
        // close connection
        con.disconnect();
      }

      return true;
    } catch (Throwable t) {
      // Any failure, including a parse error, clears m_result, so nextRow returns false and the
      // getters return null.
      DEBUG("EXCEPTION: " + Helper.throwable2String(t));

      // failed connect peer
      m_result = null;

      return false;
    }
  }

  /**
   * find next result
   */
  protected boolean nextRow() {
    if (m_result == null)
      return false;
    boolean res = false;
    try {
      ++m_currentRow;
      // Stepping past the last row throws an index exception, which is caught, so the method
      // returns false. With three parsed rows it returns true for indexes 1 and 2, then false.
      res = m_result[m_currentRow] != null;
    } catch (Throwable t) {}

    return res;
  }

  /**
   * get single field value
   */
  protected String getFieldValue(String field, String def) {
    // Returns null rather than def when there is no result.
    if (m_result == null)
      return null;
    String ret = m_result[m_currentRow].getProperty(field);
    return ret == null ? def : ret;
  }

  /**
   * get multiple field values
   */
  protected String[] getFieldValues(String field) {
    if (m_result == null)
      return null;
    String ret = m_result[m_currentRow].getProperty(field);
    if (ret == null)
      return null;
    // The remote format carries one value per key, so the array always has one element.
    return new String[] { ret };
  }

  /**
   * request limit
   */
  public boolean isPostLimit() {
    return false;
  }
}
