package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The store state of a study (storestate.rec): source, owner, staged devices. The record is
 * &lt;study folder in the DATA repository&gt;/.info/storestate.rec (IMProperties). modify takes
 * "--name value" pairs: each sets the key name to value, except --setstaged, which adds a device to
 * the staged list (key "staged", one device a line). owner="yes" means this device is the study's
 * top; otherwise "studytop" names the device at the top, if known.
 */

public class StoreState
{
    private String m_study;
    private IMProperties m_record = new IMProperties();
    /**
     * 0 is written as the mode unless setMode is called before modify.
     */
    private int m_mode = 0;

    public StoreState(String study)
    {
        m_study = study;
    }

    /** Reads the record; a study without one has an empty state. Throws when it cannot be read. */
    public void load() throws IMException
    {
        File f = getFile();
        IMProperties record = new IMProperties();
        if (f.exists())
        {
            if (!f.isFile() || !f.canRead())
                throw new IMException("Cannot read " + f.getPath());
            record.recRead(f.getPath());
        }
        m_record = record;
    }

    /**
     * Applies the modification arguments (e.g. "--setstaged", device) to the record as it is on
     * disk now, with the mode set by setMode, and writes it back.
     */
    public void modify(List<String> args) throws IMException
    {
        // Arguments come in name/value pairs, and an odd count is refused before anything is read
        // or written.
        if (args.size() % 2 != 0)
            throw new IMException("Store state modification without value: " + args);
        // The class lock covers all instances in this JVM, so two load-modify-write rounds cannot
        // interleave and lose a change.
        synchronized (StoreState.class)
        {
            // Reloading here applies the change to the record on disk now, not to what an earlier
            // load saw.
            load();
            for (int i = 0; i < args.size(); i += 2)
            {
                String name = args.get(i);
                String value = args.get(i + 1);
                // A name needs "--" followed by at least one character, e.g. "--owner".
                if (!name.startsWith("--") || name.length() < 3)
                    throw new IMException("Bad store state modification: " + name);
                name = name.substring(2);
                if ("setstaged".equals(name))
                {
                    List<String> staged = getStaged();
                    // A device that is already staged is not added twice.
                    if (!staged.contains(value))
                        staged.add(value);
                    m_record.setProperty("staged", String.join("\n", staged));
                }
                else
                {
                    m_record.setProperty(name, value);
                }
            }
            // The mode is stamped on every modification, even with no other arguments.
            m_record.setProperty("mode", Integer.toString(m_mode));
            write();
        }
    }

    /**
     * The next device from the given one (this device) towards the study top; null when this
     * device is the top. With no top recorded the study top is the top of the network, so the
     * next device is the given one's parent.
     */
    public String getNextToStudyTop(DotcomDevice device) throws IMException
    {
        if ("yes".equals(m_record.getProperty("owner")))
            return null;
        String top = m_record.getProperty("studytop");
        if (top == null || top.length() == 0)
            return device == null ? null : device.getParentId();
        // This device is the recorded top.
        if (top.equals(DotcomConfig.selfId()))
            return null;
        return DotcomConfig.getConfig().getServerNameTowards(top);
    }

    /** The staged devices. */
    public String[] getDotcomDevices()
    {
        return getStaged().toArray(new String[0]);
    }

    /** The mode written with the next modification. */
    public void setMode(int mode)
    {
        m_mode = mode;
    }

    private List<String> getStaged()
    {
        List<String> staged = new ArrayList<String>();
        // Entries are trimmed and blank ones dropped, so stray spaces or empty lines never become
        // devices.
        for (String s : IMProperties.tokenize(m_record.getProperty("staged", "")))
        {
            if (s.trim().length() > 0)
                staged.add(s.trim());
        }
        return staged;
    }

    private File getFile() throws IMException
    {
        String folder = RepositoryHandler.getStudyFolder(RepositoryHandler.DATA, m_study);
        if (folder == null)
            throw new IMException("No DATA repository for the store state of " + m_study);
        // The .info folder is not created here.
        return new File(folder + "/.info/storestate.rec");
    }

    // written beside the record and renamed over it
    private void write() throws IMException
    {
        File f = getFile();
        File tmp = new File(f.getPath() + ".tmp");
        // The record goes to a .tmp file first, so a failing write leaves the existing record as
        // it was.
        m_record.recWrite(tmp.getPath());
        try
        {
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new IMException("Cannot write " + f.getPath() + ": " + e);
        }
    }
}
