package mellevex.dicom;

/** A DICOM tag (group, element). */

public class DicomTag
{
    private int m_group;
    private int m_element;

    public DicomTag(int group, int element)
    {
        m_group = group;
        m_element = element;
    }
}
