package mellevex.dicom;

/** A DICOM tag (group, element), e.g. (0032,000C) Study Priority ID. */

public class DicomTag
{
    private int m_group;
    private int m_element;

    public DicomTag(int group, int element)
    {
        m_group = group;
        m_element = element;
    }

    public int getGroup()
    {
        return m_group;
    }

    public int getElement()
    {
        return m_element;
    }

    /** The tag as one number, group in the high 16 bits: the order of elements in a data set. */
    public long toLong()
    {
        // The masks keep a negative int from setting the high bits. For example, (0032,000C)
        // becomes 0x0032000C.
        return ((long)(m_group & 0xFFFF) << 16) | (m_element & 0xFFFF);
    }
}
