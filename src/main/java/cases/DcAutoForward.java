package cases;

import mellevex.taskd.IMScriptContext;

/** Automatic forwarding of DICOM objects to devices: queues the forward tasks of a study's objects. */

public class DcAutoForward
{
    /**
     * Queues a task forwarding one object of a study to a device. resource is the task resource
     * (e.g. "DELTA_FORWARD_OBJECT_HIGH") or null; sentObject is the object whose send triggered
     * this forward.
     */
    public static void startForwardToDev(IMScriptContext context, String study, String file,
            String sentObject, String resource, String hostId, Object extra, boolean flag)
    {
        throw new UnsupportedOperationException("gap");
    }
}
