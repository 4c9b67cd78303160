package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Base class of the class tasks that talk to a peer (device or archive). Taskd runs them on the net
 * queue unless their task names another, and keeps the state of their peers: a peer is down after
 * a run for it ended with a retryable result (above 0) and up again after a run for it succeeds.
 * The state is one marker file per peer, &lt;TASKD_PEERS&gt;/&lt;URL-encoded peer id&gt;, so
 * other processes read it too; a marker counts for TASKD_RETRY_DELAY seconds after the last
 * failure, the time the failed task waits before its next try.
 */

public abstract class IMNetScript extends IMScript
{
    /**
     * True when the peer, or one of the blank-separated peers, is down. A null peer is never
     * down.
     */
    public static boolean isPeerDown(String peer)
    {
        if (peer == null)
            return false;
        long now = System.currentTimeMillis();
        // Trimming first keeps a leading blank from making an empty first entry; remaining empty
        // entries are skipped.
        for (String p : peer.trim().split("\\s+"))
        {
            if (p.length() == 0)
                continue;
            File marker = getPeerMarker(p);
            // A marker older than the retry delay no longer counts even though it still exists.
            // With a 60 s delay, a marker touched 90 s ago reads as up.
            if (marker.exists() && now - marker.lastModified() < Taskd.getRetryDelay())
                return true;
        }
        return false;
    }

    /** The peer (or peers, space-separated) the task talks to. */
    protected abstract String getPeer(Properties arguments);

    /**
     * Value of a task info field: 1PPE the peer, 1PDN display name, 1PPS print string, 1PRE
     * resources; null for a field the task does not know. Subclasses answer more (e.g. 1PST the
     * study) and pass the rest here.
     */
    protected String getProperty(String name, Properties arguments)
    {
        if ("1PPE".equals(name))
            return getPeer(arguments);
        return getInfoProperty(name, arguments);
    }

    /** Marks each blank-separated peer down (refreshing its marker) or up (removing it). */
    static void setPeerState(String peer, boolean down)
    {
        if (peer == null)
            return;
        for (String p : peer.trim().split("\\s+"))
        {
            if (p.length() == 0)
                continue;
            File marker = getPeerMarker(p);
            if (!down)
            {
                // Deleting a marker that does not exist just does nothing.
                marker.delete();
                continue;
            }
            try
            {
                // Creates TASKD_PEERS if missing, so the first failure can still be recorded.
                marker.getParentFile().mkdirs();
                // If the marker already exists, touching it restarts the delay window from this
                // failure.
                if (!marker.createNewFile())
                    marker.setLastModified(System.currentTimeMillis());
            }
            catch (IOException e)
            {
                Helper.ERRORLOG("IMNetScript", "cannot mark peer " + p + " down: " + e);
            }
        }
    }

    private static File getPeerMarker(String peer)
    {
        // URL-encoding keeps characters such as '/' out of the name, so each peer id is exactly
        // one file in the directory.
        return new File(IMEnvBase.getEnv("TASKD_PEERS") + "/" + Helper.URLEncodeUTF8(peer));
    }
}
