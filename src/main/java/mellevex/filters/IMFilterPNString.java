package mellevex.filters;

import mellevex.exception.IMException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed person-name filter string: one part list per name component, a global strictness and a
 * global negation. Syntax: the search syntax of IMFilterString per component, the components in
 * DICOM order (last, first, middle, prefix, suffix) separated by '^', at least one '^' (which
 * marks the person-name style), e.g. !Smi*;Smy*^John* (not: last name starting with Smi or Smy
 * and first name starting with John). Each component is matched against that component of the
 * name; an empty component lets every value pass. The strictness is written as the wildcards of
 * the parts (*x* contains, x* starts with, x exact) and read back from them.
 */
public class IMFilterPNString extends IMFilterString {

    /** Number of name components. */
    public static final int PARTS = 5;

    /** CONTAINS, STARTS or EXACT. */
    public int m_globalStrictness = CONTAINS;

    public boolean m_isGloballyNegated = false;

    private final List<List<IMFilterStringPart>> m_pnParts = new ArrayList<List<IMFilterStringPart>>();

    public IMFilterPNString() {
        // The five lists always exist, so components 0 to 4 can be used even when fewer were
        // parsed.
        for (int i = 0; i < PARTS; i++)
            m_pnParts.add(new ArrayList<IMFilterStringPart>());
    }

    /** True for a person-name filter string: one with a '^' outside quotes. */
    public static boolean isFilterPNStyle(String filterString) {
        // A '^' inside quotes does not count: "\"a^b\"" is not person-name style.
        return filterString != null && indexOutsideQuotes(filterString, '^') >= 0;
    }

    /** Reads a person-name filter string; IMException on an unbalanced quote or more than five components. */
    public void parseFilterString(String filterString) throws IMException {
        for (List<IMFilterStringPart> l : m_pnParts)
            l.clear();
        String s = filterString == null ? "" : filterString.trim();
        // Only a '!' before the first component negates, and it negates the whole name.
        m_isGloballyNegated = s.startsWith("!");
        if (m_isGloballyNegated)
            s = s.substring(1);
        // keepEmpty keeps empty components so positions hold: "^John*" has an empty last name and
        // the first name John*. The ';' split below trims the alternatives.
        List<String> comps = split(s, '^', true);
        // Six or more components, that is five or more '^' outside quotes, are refused.
        if (comps.size() > PARTS)
            throw new IMException("Too many name parts in filter: " + filterString);
        List<List<String>> alts = new ArrayList<List<String>>();
        List<String> all = new ArrayList<String>();
        for (String comp : comps) {
            List<String> a = split(comp, ';');
            alts.add(a);
            all.addAll(a);
        }
        // A single strictness comes from the alternatives of all components together. "Smi*^John*"
        // is STARTS, but "Smi*^John" is EXACT and keeps "Smi*" as written.
        m_globalStrictness = deriveStrictness(all);
        for (int i = 0; i < alts.size(); i++) {
            for (String alt : alts.get(i))
                m_pnParts.get(i).add(makePart(this, alt, m_globalStrictness));
        }
    }

    /** True when the component (0 last, 1 first, 2 middle, 3 prefix, 4 suffix) restricts the name. */
    public boolean isRestrictive(int part) {
        // An empty component gives "", and so does a component holding a part that lets everything
        // pass.
        return joinParts(m_pnParts.get(part), m_globalStrictness).length() > 0;
    }

    public IMFilterStringPart[] getFilterStringParts(int part) {
        return m_pnParts.get(part).toArray(new IMFilterStringPart[0]);
    }

    public void setNegated(boolean negated) {
        m_isGloballyNegated = negated;
    }

    /**
     * The value is stored without a range check; joinParts treats anything but CONTAINS and STARTS
     * like EXACT.
     */
    public void setStrict(int strictness) {
        m_globalStrictness = strictness;
    }

    public void addFilterStringPart(int part, IMFilterStringPart stringPart) {
        m_pnParts.get(part).add(stringPart);
    }

    public boolean isNegated() {
        return m_isGloballyNegated;
    }

    public int getStrictness() {
        return m_globalStrictness;
    }

    /**
     * The filter string of the parts: components up to the last restrictive one (at least two, so
     * the string has its '^'); "" when no component restricts anything.
     */
    public String generateFilterString() {
        String[] comps = new String[PARTS];
        int last = -1;
        for (int i = 0; i < PARTS; i++) {
            comps[i] = joinParts(m_pnParts.get(i), m_globalStrictness);
            if (comps[i].length() > 0)
                last = i;
        }
        if (last < 0)
            return "";
        StringBuilder sb = new StringBuilder(m_isGloballyNegated ? "!" : "");
        // Going at least to index 1 keeps a '^' when only the last name restricts: "Smi*" alone is
        // written "Smi*^".
        for (int i = 0; i <= Math.max(last, 1); i++) {
            if (i > 0)
                sb.append('^');
            sb.append(comps[i]);
        }
        return sb.toString();
    }
}
