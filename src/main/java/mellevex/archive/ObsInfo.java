package mellevex.archive;

/** Obsolescence information of an archived study directory (whole study or single files). */

public class ObsInfo
{
    private String m_studyDir;

    public ObsInfo(String studyDir)
    {
        m_studyDir = studyDir;
    }

    public boolean isStudyObsolete()
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isFileObsolete(String fileName)
    {
        throw new UnsupportedOperationException("gap");
    }
}
