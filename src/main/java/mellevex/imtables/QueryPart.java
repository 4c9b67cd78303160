package mellevex.imtables;

import java.util.ArrayList;
import java.util.HashSet;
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
        this(queryPart, null, null);
    }

    public QueryPart(String queryPart, Set<String> neededTables) {
        this(queryPart, neededTables, null);
    }

    public QueryPart(String queryPart, Set<String> neededTables, List<String> errorMessages) {
        m_queryPart = queryPart;
        // Null arguments become empty mutable collections so callers can always add to them; given
        // collections are kept as they are, not copied.
        m_neededTables = neededTables == null ? new HashSet<String>() : neededTables;
        m_errorMessages = errorMessages == null ? new ArrayList<String>() : errorMessages;
    }
}
