package archive;

import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** Get an object from the archive directory.
 */

public class GetObject extends IMNetScript
{
    protected String
    getPeer (Properties arguments)
    {
        return "@Archive @Archive-GET";
    }

    protected boolean
    parseArguments (String [] argv, Properties arguments)
    {
        boolean status = true;

        if (argv == null)
           return false;

        try
        {
            // All three options require an argument, and runCommand rejects the call if any of
            // them is absent.
            GetOpt getopt = new GetOpt (argv, "f:s:d:");
            String opt = null;

            while (null != (opt = getopt.getNextOption ()))
            {
                if ("f".equals (opt))
                {
                    arguments.setProperty ("file", getopt.getArgument ());
                }
                else if ("d".equals (opt))
                {
                    arguments.setProperty ("archdir", getopt.getArgument ());
                }
                else if ("s".equals (opt))
                {
                    arguments.setProperty ("study", getopt.getArgument ());
                }
                else
                {
                    status = false;
                }
            }

            if (0 != getopt.getError ())
            {
                status = false;
            }
        }
        catch (Throwable err)
        {
            status = false;
        }

        return status;
    }

    protected int
    runCommand (Properties arguments, int retry, IMScriptContext context)
    {
        String study = arguments.getProperty ("study");
        String file = arguments.getProperty ("file");
        String archivedir = arguments.getProperty ("archdir");

        if (study == null || file == null || archivedir == null)
        {
            Helper.ERRORLOG("GetObject", "Missing argument(s)");
            // Missing arguments return -1, while copy, rename or task-creation failures return 1.
            return -1;
        }
        Syslog.debugLog ("GetObject", "Get object: "
                + archivedir + "/" + file);

        File from = new File (archivedir + "/" + file);
        // Example: study 1.2.3, file IMG1 and counter 7 give IMAGE_TMP/1.2.3_IMG1_7.
        File tmpTo = new File (IMEnvBase.getEnv ("IMAGE_TMP") + "/"
            + study + "_" + file + "_" + Helper.getCounter());

        // Final name is the original file name prefixed by the study
        File finalTo = new File (IMEnvBase.getEnv ("IMAGE_TMP") + "/"
            + study + "_" + file);

        try
        {
            // The source path is archdir/file exactly as Get passed it, with no check for
            // existence before copying.
            Helper.copy (from, tmpTo);
        }
        catch (IOException e)
        {
            Helper.ERRORLOG ("GetObject", "Could not copy " + file + " from "
                + archivedir + ", Archive is probably umounted [" + e.getMessage() + "]");
            // A partly written temporary file is deleted so that no leftover remains in IMAGE_TMP.
            tmpTo.delete();
            return 1;
        }
        // renameTo reports failure only through its boolean result, so the temporary file is
        // removed here and not renamed later.
        if (!tmpTo.renameTo (finalTo))
        {
            Helper.ERRORLOG ("GetObject", "Error renaming" + tmpTo.getPath() + " to " + finalTo.getPath ());
            tmpTo.delete();
            return 1;
        }

        // The registration task receives the study and the bare file name, not the IMAGE_TMP path,
        // together with the source label "archive" and the task name.
        if (!StudyToolbox.startStorescpRegTask (context, study, file, "archive",
                "DELTA_STORESCP_REG_GET_OBJECT", StudyToolbox.ReindexMode.OPT_NONE))
        {
            Helper.ERRORLOG ("GetObject", "StorescpReg task could not be created for "
                + study + "/" + file);
            return 1;
        }
        return 0;
    }

    protected String
    getProperty (String param, Properties arguments)
    {
       if ("1PST".equals (param))
       {
           return arguments.getProperty ("study", "Unknown study");
       }
       else
       {
           return super.getProperty (param, arguments);
       }
    }

    protected String
    getDisplayName (Properties arguments)
    {
        return "Retrieve object from EP archive";
    }

    protected List<String>
    getResources (Properties arguments)
    {
        List res = new Vector ();

        res.add ("System.NET.@Archive.GET");
        return res;
    }

    protected String
    toPrintString (Properties arguments)
    {
       String study = arguments.getProperty ("study");
       String file = arguments.getProperty ("file");
       StringBuffer res = new StringBuffer (256);

       // Example: "Getting object IMG1 of 1.2.3 from EP Archive".
       res.append ("Getting object ").append (file);
       res.append (" of ").append (study).append (" from EP Archive");
       return res.toString ();
    }
}
