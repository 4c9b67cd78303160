package mellevex.filters;

/**
 * One part (a single search value) of a filter string. Its text is kept in filter-string syntax
 * without the wildcards its filter's strictness adds: '*' outside quotes is a wildcard, text in
 * double quotes is literal ("" in quotes is one quote).
 */
public class IMFilterStringPart {

    /**
     * The filter string whose strictness getContent applies when forSql is set.
     */
    private IMFilterString m_filterString;

    private String m_content = "";

    public IMFilterStringPart(IMFilterString filterString) {
        m_filterString = filterString;
    }

    /**
     * The part's text. forSql: a SQL LIKE pattern of it with the strictness of its filter string
     * applied ('*' becomes %, literal %, _ and \ are escaped with \). Otherwise, with unquoted the
     * plain text (quotes removed, as a value to compare with), else the text as typed in a filter
     * box (separators and quotes quoted).
     */
    public String getContent(boolean unquoted, boolean forSql) {
        if (forSql)
            return IMFilterString.toSqlLike(IMFilterString.applyStrictness(m_content, m_filterString.getStrictness()));
        if (unquoted)
            return IMFilterString.unquote(m_content);
        return m_content;
    }

    /** Sets the text as typed in a filter box: '*' is a wildcard, every other character literal. */
    public void setContent(String content) {
        // A null content becomes an empty part, which isRestrictive reports as not restrictive.
        // The text is trimmed before quoting, so surrounding blanks never reach the filter.
        m_content = IMFilterString.quoteSpecials(content == null ? "" : content.trim());
    }

    /** The text in filter-string syntax. */
    String getSyntax() {
        return m_content;
    }

    /**
     * Stores text that is already in filter-string syntax as it is, without the trimming and
     * quoting that setContent does.
     */
    void setSyntax(String syntax) {
        m_content = syntax;
    }

    /** False for an empty part or a lone '*', which let every value pass. */
    boolean isRestrictive() {
        return m_content.length() > 0 && !"*".equals(m_content);
    }
}
