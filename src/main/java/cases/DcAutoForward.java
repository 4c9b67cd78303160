package cases;

import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

/** Automatic forwarding of DICOM objects to devices: queues the forward tasks of a study's objects. */

public class DcAutoForward
{
    /**
     * Queues, as a child task of the running task, a cases.ObjectForward task sending one object
     * of a study to a device. resource names the task (e.g. "DELTA_FORWARD_OBJECT_HIGH"), null
     * giving "FORWARD_OBJECT"; sentObject is the object whose send caused this forward; pbrFile is
     * the object's PbR file or null; hasEditChanges adds -E. The object keeps the reference
     * "forward_&lt;hostId&gt;" (the PbR file "fwd_&lt;file&gt;_&lt;hostId&gt;") until the task's cleanup
     * releases it.
     */
    public static void startForwardToDev(IMScriptContext context, String study, String file,
            String sentObject, String resource, String hostId, String pbrFile, boolean hasEditChanges)
    {
        StringBuffer params = new StringBuffer(256);
        params.append("cases.ObjectForward");
        params.append(" -s \"").append(study).append("\"");
        params.append(" -o \"").append(file).append("\"");
        params.append(" -H \"").append(hostId).append("\"");
        // -r is passed only with a PbR file, and the PbR reference below is created under the same
        // condition.
        if (pbrFile != null)
            params.append(" -r \"").append(pbrFile).append("\"");
        if (hasEditChanges)
            params.append(" -E");

        try
        {
            // The references are created before the child task is queued, so they already exist
            // when the task runs. A failure is only logged: the forward is queued anyway, without
            // its reference.
            ReferenceCounter.createReference("OBJECTFILE", study+"/"+file, "forward_"+hostId);
            if (pbrFile != null)
                ReferenceCounter.createReference("OBJECTFILE", study+"/"+pbrFile, "fwd_"+file+"_"+hostId);
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("DcAutoForward", "Reference for forwarding "+study+"/"+file+" to "+hostId+
                " not created: "+Helper.throwable2String(e));
        }

        Helper.DEBUG("DcAutoForward", "Forward "+study+"/"+file+" to "+hostId+" (after "+sentObject+")");
        // Without a resource the task runs as FORWARD_OBJECT. The debug line names the sent object
        // only for the log; it is not a task parameter.
        context.createChildTask((resource != null) ? resource : "FORWARD_OBJECT", params.toString(), "class");
    }
}
