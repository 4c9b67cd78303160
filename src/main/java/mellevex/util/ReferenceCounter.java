package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Named references held on study directories and object files (types STUDYDIR, OBJECTFILE,
 * ARCHIVEMERGE). The references of one target are the lines of its holder file
 * &lt;REFERENCES_DIR&gt;/&lt;type&gt;/&lt;target&gt; (an OBJECTFILE target is study/object, so the
 * study is a folder); a name is held once. Removing the last reference removes the holder.
 * Changes are serialized across processes by a lock on &lt;REFERENCES_DIR&gt;/.lock.
 */

public class ReferenceCounter
{
    /** Adds the reference, creating the target's holder when it has none yet. */
    public static void createReference(String type, String target, String reference) throws IMException
    {
        add(type, target, reference);
    }

    /** Adds the reference to the target's holder (created when missing). */
    public static void addReference(String type, String target, String reference) throws IMException
    {
        add(type, target, reference);
    }

    /** Removes the reference; the holder goes with its last one. Failures are logged only. */
    public static void removeReference(String type, String target, String reference)
    {
        try
        {
            change(type, target, reference, false);
        }
        catch (IMException e)
        {
            Helper.ERRORLOG("ReferenceCounter", e.getMessage());
        }
    }

    private static void add(String type, String target, String reference) throws IMException
    {
        change(type, target, reference, true);
    }

    /**
     * synchronized orders threads of this JVM and the file lock orders processes. Both are needed
     * because a second lock on the same file within one JVM throws OverlappingFileLockException.
     */
    private static synchronized void change(String type, String target, String reference, boolean add)
            throws IMException
    {
        File root = new File(IMEnvBase.getEnv("REFERENCES_DIR"));
        File holder = new File(root, type + "/" + target);
        // The root must exist before the lock file is opened inside it.
        root.mkdirs();
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(root, ".lock"), "rw");
             FileChannel channel = lockFile.getChannel();
             FileLock lock = channel.lock())
        {
            List<String> refs = new ArrayList<String>();
            if (holder.isFile())
                refs.addAll(Files.readAllLines(holder.toPath(), StandardCharsets.UTF_8));
            // One empty line is dropped so that it does not count as a reference.
            refs.remove("");
            if (add)
            {
                // Adding a name that is already held writes nothing.
                if (refs.contains(reference))
                    return;
                refs.add(reference);
            }
            else if (!refs.remove(reference))
            {
                // Removing a name that is not held leaves the holder untouched.
                return;
            }
            if (refs.isEmpty())
            {
                holder.delete();
                // empty folders of the holder go too, up to the type's folder
                File dir = holder.getParentFile();
                File typeDir = new File(root, type);
                // Folders are deleted bottom-up while empty, and delete fails on a non-empty one,
                // which ends the walk. For OBJECTFILE study/object, the study folder goes if it is
                // now empty, while the type folder stays.
                while (dir != null && !dir.equals(typeDir) && dir.delete())
                    dir = dir.getParentFile();
                return;
            }
            // An OBJECTFILE holder's study folder may not exist yet.
            holder.getParentFile().mkdirs();
            Files.write(holder.toPath(), refs, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            // Read and write errors both become IMException; removeReference only logs them.
            throw new IMException("Cannot " + (add ? "add" : "remove") + " reference " + reference
                    + " of " + type + " " + target + ": " + e);
        }
    }
}
