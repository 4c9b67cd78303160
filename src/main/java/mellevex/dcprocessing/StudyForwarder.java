package mellevex.dcprocessing;

import java.io.IOException;

/** Forwarding of whole studies to devices. */

public class StudyForwarder
{
    /** Whether forwards of the study in this repository location to the device are logged at study level. */
    public static boolean needLog(String location, String hostId) throws IOException
    {
        throw new UnsupportedOperationException("gap");
    }
}
