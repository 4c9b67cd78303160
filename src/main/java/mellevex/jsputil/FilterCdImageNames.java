package mellevex.jsputil;

import java.io.File;
import java.io.FilenameFilter;

/** File name filter of the media session files: accepts names starting with a prefix ("mediasession_", "cdlog"). */

public class FilterCdImageNames implements FilenameFilter
{
    private String m_prefix;

    public FilterCdImageNames(String prefix)
    {
        m_prefix = prefix;
    }

    public boolean accept(File dir, String name)
    {
        return name.startsWith(m_prefix);
    }
}
