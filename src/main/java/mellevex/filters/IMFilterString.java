package mellevex.filters;

import mellevex.exception.IMException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed search-style filter string. Syntax: a leading '!' negates the whole filter; ';'
 * separates alternatives (a value passing one of them passes); in an alternative '*' is a
 * wildcard for any characters and text in double quotes is literal ("" inside quotes is one
 * quote), so !"shortcut" lets every value but exactly shortcut pass. An alternative is matched
 * against the whole value: "smi*" = starts with smi, "*smi*" = contains smi, "smith" = exactly
 * smith. Strings whose alternatives are all whole quoted literals are the select style (values
 * chosen from a list, see IMFilterSelect); the others are the search style typed in a box.
 */
public class IMFilterString {

    /** Strictness: each part may be contained anywhere in the value. */
    public static final int CONTAINS = 0;
    /** Strictness: the value starts with each part. */
    public static final int STARTS = 1;
    /** Strictness: each part is matched against the whole value, wildcards as written. */
    public static final int EXACT = 2;

    private boolean m_negated = false;

    /**
     * EXACT is the strictness before any parse.
     */
    private int m_strictness = EXACT;

    private final List<IMFilterStringPart> m_parts = new ArrayList<IMFilterStringPart>();

    /** True for a typed search string: not empty and with an alternative that is not a whole quoted literal. */
    public static boolean isFilterSearchStyle(String filterString) {
        // Null, "" and a lone "!" are not search style.
        if (filterString == null)
            return false;
        String s = filterString.trim();
        if (s.startsWith("!"))
            s = s.substring(1);
        if (s.length() == 0)
            return false;
        try {
            for (String alt : split(s, ';')) {
                // "CT";"MR" is select style; "CT";MR is search style because MR is not quoted.
                if (!isQuotedLiteral(alt))
                    return true;
            }
            return false;
        } catch (IMException e) {
            // an unbalanced quote can only have been typed
            return true;
        }
    }

    /**
     * Reads a filter string; its strictness is CONTAINS when every alternative is *text*, STARTS
     * when every one is text*, else EXACT, and those wildcards are taken off the parts.
     * IMException on an unbalanced quote.
     */
    public void parseFilterString(String filterString) throws IMException {
        m_parts.clear();
        String s = filterString == null ? "" : filterString.trim();
        m_negated = s.startsWith("!");
        if (m_negated)
            s = s.substring(1);
        // Empty alternatives are dropped, so "" or "!" gives no parts at all.
        List<String> alts = split(s, ';');
        // The strictness must be known before the parts are made, because makePart strips that
        // strictness's wildcards.
        m_strictness = deriveStrictness(alts);
        for (String alt : alts)
            m_parts.add(makePart(this, alt, m_strictness));
    }

    public IMFilterStringPart[] getFilterStringParts() {
        return m_parts.toArray(new IMFilterStringPart[0]);
    }

    public boolean isNegated() {
        return m_negated;
    }

    /** CONTAINS, STARTS or EXACT. */
    public int getStrictness() {
        return m_strictness;
    }

    /** The filter string again; "" when no part restricts anything. */
    public String generateFilterString() {
        String alts = joinParts(m_parts, getStrictness());
        if (alts.length() == 0)
            return "";
        return (isNegated() ? "!" : "") + alts;
    }

    // ------------------------------------------------------------------ syntax helpers

    /** The restrictive parts joined by ';' with the strictness applied; "" when a part lets everything pass. */
    static String joinParts(List<IMFilterStringPart> parts, int strictness) {
        StringBuilder sb = new StringBuilder();
        for (IMFilterStringPart p : parts) {
            // One part that lets everything pass makes the whole set of alternatives pass
            // everything, so the result is "", negation included.
            if (!p.isRestrictive())
                return "";
            if (sb.length() > 0)
                sb.append(';');
            sb.append(applyStrictness(p.getSyntax(), strictness));
        }
        return sb.toString();
    }

    static IMFilterStringPart makePart(IMFilterString owner, String alt, int strictness) {
        IMFilterStringPart part = new IMFilterStringPart(owner);
        part.setSyntax(stripStrictness(alt, strictness));
        return part;
    }

    /** Splits s at sep outside quotes; empty pieces are dropped, pieces are trimmed. */
    static List<String> split(String s, char sep) throws IMException {
        return split(s, sep, false);
    }

    /** Splits s at sep outside quotes; with keepEmpty the pieces stay as they are, empty ones too. */
    static List<String> split(String s, char sep, boolean keepEmpty) throws IMException {
        // A doubled quote toggles twice and leaves the state unchanged. Pieces keep their quotes:
        // a;"b;c" splits into a and "b;c".
        List<String> ret = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"')
                quoted = !quoted;
            else if (c == sep && !quoted) {
                addPiece(ret, s.substring(start, i), keepEmpty);
                start = i + 1;
            }
        }
        if (quoted)
            throw new IMException("Unbalanced quote in filter: " + s);
        addPiece(ret, s.substring(start), keepEmpty);
        return ret;
    }

    private static void addPiece(List<String> list, String piece, boolean keepEmpty) {
        // With keepEmpty the pieces are not trimmed either.
        if (!keepEmpty)
            piece = piece.trim();
        if (keepEmpty || piece.length() > 0)
            list.add(piece);
    }

    /** Index of the first c outside quotes, -1 if none. */
    static int indexOutsideQuotes(String s, char c) {
        // No balance check is made; after an unmatched quote everything counts as quoted.
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char x = s.charAt(i);
            if (x == '"')
                quoted = !quoted;
            else if (x == c && !quoted)
                return i;
        }
        return -1;
    }

    /** The text without its quoting. */
    static String unquote(String syntax) {
        StringBuilder sb = new StringBuilder(syntax.length());
        boolean quoted = false;
        for (int i = 0; i < syntax.length(); i++) {
            char c = syntax.charAt(i);
            if (c == '"') {
                // Inside quotes, "" is one quote character; outside quotes, "" is an empty section
                // that adds nothing. Example: "a""b" gives a"b.
                if (quoted && i + 1 < syntax.length() && syntax.charAt(i + 1) == '"') {
                    sb.append('"');
                    i++;
                } else
                    quoted = !quoted;
            } else
                sb.append(c);
        }
        return sb.toString();
    }

    /** Typed text in filter syntax: the separators ; and ^, quotes and a leading ! are quoted, '*' stays a wildcard. */
    static String quoteSpecials(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 4);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A '!' is quoted only at the start, the one place where it negates. Example: a;b
            // becomes a";"b.
            if (c == ';' || c == '^' || (c == '!' && i == 0))
                sb.append('"').append(c).append('"');
            else if (c == '"')
                sb.append("\"\"\"\"");
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /** A value chosen from a list as a literal alternative: in quotes, its quotes doubled. */
    static String quoteLiteral(String value) {
        // Example: say "x" becomes "say ""x""".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /** True when the whole text is one quoted section. */
    static boolean isQuotedLiteral(String syntax) {
        if (syntax.length() < 2 || syntax.charAt(0) != '"' || syntax.charAt(syntax.length() - 1) != '"')
            return false;
        for (int i = 1; i < syntax.length() - 1; i++) {
            if (syntax.charAt(i) == '"') {
                // A single quote inside ends the section early, so "a"b" is false. A doubled quote
                // must not use the closing quote, so "a"" is false, while "a""" (the value a") is
                // true.
                if (syntax.charAt(i + 1) != '"' || i + 1 == syntax.length() - 1)
                    return false;
                i++;
            }
        }
        return true;
    }

    /** True when the text holds a '*' outside quotes. */
    static boolean hasWildcard(String syntax) {
        return indexOutsideQuotes(syntax, '*') >= 0;
    }

    /** Adds the wildcards of the strictness, unless the text already holds its own. */
    static String applyStrictness(String syntax, int strictness) {
        // An alternative with its own '*' keeps it under any strictness, and an empty one stays
        // empty.
        if (syntax.length() == 0 || hasWildcard(syntax))
            return syntax;
        if (strictness == CONTAINS)
            return "*" + syntax + "*";
        if (strictness == STARTS)
            return syntax + "*";
        return syntax;
    }

    /** CONTAINS when every restrictive alternative is *text*, STARTS when every one is text*, else EXACT. */
    static int deriveStrictness(List<String> alts) {
        boolean contains = true, starts = true, any = false;
        for (String alt : alts) {
            // A lone "*" does not vote. With nothing else the strictness is EXACT.
            if ("*".equals(alt))
                continue;
            any = true;
            if (!isWrapped(alt, CONTAINS))
                contains = false;
            if (!isWrapped(alt, STARTS))
                starts = false;
        }
        if (!any)
            return EXACT;
        // *text* never also counts as text*, because the inner text "*text" would hold a wildcard.
        return contains ? CONTAINS : (starts ? STARTS : EXACT);
    }

    // *text* (CONTAINS) or text* (STARTS) with no other wildcard in text
    private static boolean isWrapped(String alt, int strictness) {
        int n = alt.length();
        // text* needs at least two characters and *text* at least three, so the text is never
        // empty.
        if (n < 2 || alt.charAt(n - 1) != '*')
            return false;
        String inner;
        if (strictness == CONTAINS) {
            if (n < 3 || alt.charAt(0) != '*')
                return false;
            inner = alt.substring(1, n - 1);
        } else
            inner = alt.substring(0, n - 1);
        // the final '*' must lie outside quotes, and the text must hold no wildcard of its own
        return unquotedAt(alt, n - 1) && !hasWildcard(inner) && inner.length() > 0;
    }

    private static boolean unquotedAt(String s, int pos) {
        boolean quoted = false;
        for (int i = 0; i < pos; i++) {
            if (s.charAt(i) == '"')
                quoted = !quoted;
        }
        return !quoted;
    }

    /**
     * Wildcards are stripped only from alternatives that match the strictness; under EXACT every
     * alternative keeps what it has.
     */
    static String stripStrictness(String alt, int strictness) {
        if (strictness == CONTAINS && isWrapped(alt, CONTAINS))
            return alt.substring(1, alt.length() - 1);
        if (strictness == STARTS && isWrapped(alt, STARTS))
            return alt.substring(0, alt.length() - 1);
        return alt;
    }

    /** SQL LIKE pattern of a text in filter syntax ('*' -> %, literal %, _ and \ escaped with \). */
    static String toSqlLike(String syntax) {
        // '\' is used as the LIKE escape. Example: "10%"* gives 10\%%, a literal 10% followed by
        // anything.
        StringBuilder sb = new StringBuilder(syntax.length() + 4);
        boolean quoted = false;
        for (int i = 0; i < syntax.length(); i++) {
            char c = syntax.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < syntax.length() && syntax.charAt(i + 1) == '"') {
                    sb.append('"');
                    i++;
                } else
                    quoted = !quoted;
            } else if (c == '*' && !quoted)
                sb.append('%');
            else {
                if (c == '%' || c == '_' || c == '\\')
                    sb.append('\\');
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
