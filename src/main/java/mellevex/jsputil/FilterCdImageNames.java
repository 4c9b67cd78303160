package mellevex.jsputil;

import mellevex.util.FilterNames;

/** File name filter of the media session files: accepts names starting with a prefix ("mediasession_", "cdlog"). */

public class FilterCdImageNames extends FilterNames
{
    public FilterCdImageNames(String prefix)
    {
        super(prefix, 1);
    }
}
