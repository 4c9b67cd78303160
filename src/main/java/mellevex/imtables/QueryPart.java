package mellevex.imtables;

import java.util.List;
import java.util.Set;

/**
 * A piece of SQL text with the tables it needs and the errors met while building it.
 */
public class QueryPart {

    public String m_queryPart;

    public Set<String> m_neededTables;

    public List<String> m_errorMessages;

    public QueryPart(String queryPart) {
        m_queryPart = queryPart;
    }

    public QueryPart(String queryPart, Set<String> neededTables) {
        m_queryPart = queryPart;
        m_neededTables = neededTables;
    }

    public QueryPart(String queryPart, Set<String> neededTables, List<String> errorMessages) {
        m_queryPart = queryPart;
        m_neededTables = neededTables;
        m_errorMessages = errorMessages;
    }
}
