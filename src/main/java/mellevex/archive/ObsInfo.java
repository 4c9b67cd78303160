package mellevex.archive;

import mellevex.util.IMProperties;

import java.util.Set;

/**
 * Obsolescence information of an archived study directory (whole study or single files), kept in
 * the hidden record &lt;studyDir&gt;/.obsinfo (IMProperties): study="true" marks the whole study
 * obsolete, files holds the names of obsolete files, one a line. No record: nothing is obsolete.
 */

public class ObsInfo
{
    public static final String RECORD = ".obsinfo";

    private String m_studyDir;
    private IMProperties m_record = null;

    public ObsInfo(String studyDir)
    {
        m_studyDir = studyDir;
    }

    public boolean isStudyObsolete()
    {
        // equals is case-sensitive: only the exact value "true" marks the study, not "TRUE" or
        // "yes".
        return "true".equals(getRecord().getProperty("study"));
    }

    public boolean isFileObsolete(String fileName)
    {
        Set<String> files = getRecord().getValueSet("files");
        return files.contains(fileName);
    }

    // read once, on first use
    private IMProperties getRecord()
    {
        // The record is read once and kept. Changes to the .obsinfo file made after the first call
        // are not seen by this object.
        if (m_record == null)
        {
            m_record = new IMProperties();
            m_record.recRead(m_studyDir + "/" + RECORD);
        }
        return m_record;
    }
}
