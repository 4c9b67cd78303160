package mellevex.dcprocessing;

import mellevex.jsputil.StudyToolbox;

import java.io.File;
import java.io.IOException;

/** Forwarding of whole studies to devices. */

public class StudyForwarder
{
    /**
     * Whether forwards of the study in this repository location to the device are also logged at
     * study level: true when the device's forward rules (.info/fwdrules.&lt;hostId&gt;) take the whole
     * study ("study"), false without rules. Rules that cannot be read throw.
     */
    public static boolean needLog(String location, String hostId) throws IOException
    {
        String rules = location+"/.info/fwdrules."+hostId;
        // A device without a rules file is not logged at study level; this is not an error.
        if (!new File(rules).exists())
            return false;
        return StudyToolbox.readRulesFromFile(rules).contains("study");
    }
}
