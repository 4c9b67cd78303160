package mellevex.dcprocessing;

import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Decides, by the prior-retrieve configuration, which prior studies of a base study are retrieved
 * automatically: the patient's studies dated up to the base study's date, of its modality
 * (SameModality, default "true"), at most MaxAgeDays days older (default 0 = any age), the newest
 * MaxPriors of them (default 0 = all).
 */

public class PriorRetrieveManager
{
    private PriorRetrieveConfig m_config;
    private String m_baseStudy;
    private Set<String> m_autoRetrieve = new HashSet<String>();

    public PriorRetrieveManager(PriorRetrieveConfig config, String baseStudy)
    {
        m_config = config;
        m_baseStudy = baseStudy;
    }

    /** Picks the priors to retrieve among the studies of the result (SYUI, DATE, MODY); leaves the result reset. */
    public void process(RelevantResult result, IMSession session)
    {
        m_autoRetrieve.clear();
        // Only "false" (trimmed, case-sensitive) drops the modality condition; any other value
        // keeps it.
        boolean sameModality = !"false".equals(m_config.getProperties().getProperty("SameModality", "true").trim());
        int maxAge = getInt("MaxAgeDays");
        int maxPriors = getInt("MaxPriors");
        String[] base = null;
        List<String[]> priors = new ArrayList<String[]>();
        result.reset();
        while (result.next())
        {
            // SYUI has no default; a missing DATE or MODY becomes "", which sorts before every
            // date.
            String[] row = { result.getValue("SYUI"), result.getValue("DATE", ""), result.getValue("MODY", "") };
            if (m_baseStudy.equals(row[0]))
                base = row;
            else
                priors.add(row);
        }
        // The result is reset again so the caller reads it from the start.
        result.reset();
        // Without the base study in the result, no prior is picked.
        if (base == null)
            return;
        // "" sorts before any date, so it means no age limit. With MaxAgeDays 30 the limit is the
        // base date minus 30 days, in the same yyyyMMdd form.
        String oldest = "";
        try
        {
            if (maxAge > 0)
                oldest = LocalDate.parse(base[1], DateTimeFormatter.BASIC_ISO_DATE).minusDays(maxAge)
                    .format(DateTimeFormatter.BASIC_ISO_DATE);
        }
        catch (DateTimeParseException e)
        {
            // an undated base study sets no age limit
        }
        // newest first
        priors.sort((a, b) -> b[1].compareTo(a[1]));
        for (String[] row : priors)
        {
            // Only picked studies count toward MaxPriors; skipped ones do not.
            if (maxPriors > 0 && m_autoRetrieve.size() >= maxPriors)
                break;
            // yyyyMMdd strings have a fixed width, so text order is date order. Undated priors
            // pass only when there is no age limit; an undated base accepts only undated priors.
            if (row[1].compareTo(base[1]) <= 0 && row[1].compareTo(oldest) >= 0 && (!sameModality || row[2].equals(base[2])))
                m_autoRetrieve.add(row[0]);
        }
    }

    public boolean isAutoRetrieveStudy(String study)
    {
        return m_autoRetrieve.contains(study);
    }

    private int getInt(String key)
    {
        try
        {
            return Integer.parseInt(m_config.getProperties().getProperty(key, "0").trim());
        }
        catch (NumberFormatException e)
        {
            // A value that is not a number counts as 0, meaning no limit.
            return 0;
        }
    }
}
