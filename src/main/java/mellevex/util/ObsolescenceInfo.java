package mellevex.util;

import mellevex.archive.ObsInfo;
import mellevex.dicom.DicomTag;
import mellevex.jsputil.StudyToolbox;

import java.io.IOException;

/**
 * Whether a study of the data repository has been nuked or obsoleted, or one of its objects
 * invalidated. The record is the one archived study folders have (ObsInfo): the hidden
 * &lt;study folder&gt;/.obsinfo, where study="true" marks the whole study and invalidated holds the
 * invalidated SOP instance UIDs, one a line.
 */

public class ObsolescenceInfo
{
    /**
     * (0008,0018) is the DICOM SOP Instance UID tag.
     */
    private static final DicomTag SOP_INSTANCE_UID = new DicomTag(0x0008,0x0018);

    /** True when the study's record marks it obsolete; false for an unknown study. */
    public static boolean isStudyObsolete(String study)
    {
        String loc = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
        return (loc != null) && new ObsInfo(loc).isStudyObsolete();
    }

    /**
     * True when the SOP instance UID of the DICOM file (a path) is invalidated in the study's
     * record. A file whose UID cannot be read throws.
     */
    public static boolean isDicomFileObsolete(String study, String file) throws IOException
    {
        // The UID is read before the study is looked up, so an unreadable file throws even for an
        // unknown study.
        String uid = StudyToolbox.getDICOMTag(file, SOP_INSTANCE_UID);
        if (uid == null)
            throw new IOException("No SOP instance UID readable in "+file);
        String loc = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
        if (loc == null)
            return false;
        IMProperties record = new IMProperties();
        record.recRead(loc+"/"+ObsInfo.RECORD);
        // The UID must equal one entry of the invalidated list exactly.
        return record.getValueSet("invalidated").contains(uid);
    }
}
