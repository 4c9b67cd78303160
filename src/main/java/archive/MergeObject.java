/*
 * Handles one archived file during a merge and refuses to run unless archive.cfg has
 * Archive=readonly and DoMerge=true. If the study's repository location already holds a file of
 * the same name, it runs objdiff on the two copies and succeeds only when objdiff exits with 0.
 * Otherwise it copies the file into IMAGE_TMP through a temporary name and a rename, then starts a
 * registration task, just as GetObject does. Both success paths remove the ARCHIVEMERGE reference
 * that Get created for this study and file, and every failure path returns without removing it.
 */
package archive;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.FilterNames;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** Merge an object from the legacy EP archive to the enterprise archive.
 */
 
public class MergeObject
extends IMNetScript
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
            // All three options require an argument, as in GetObject.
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
        String location, study, file, archivedir;
        Vector params;
        boolean readonly, doMerge;

        study = arguments.getProperty ("study");
        file = arguments.getProperty ("file");
        archivedir = arguments.getProperty ("archdir");

        if (study == null || file == null || archivedir == null)
        {
            Helper.ERRORLOG("MergeObject", "Missing argument(s)");
            return -1;
        }
        Syslog.debugLog ("MergeObject", "Get object: "
                + archivedir + "/" + file);

        IMProperties modeProp;
        
        // The mode is read again from archive.cfg when this task runs, so a configuration changed
        // after Get queued the task is still caught here.
        if ((modeProp = IMEnv.getConfigProperties (IMEnvBase.getEnv ("ARCHIVE_VAR") + "/archive.cfg")) == null)
        {
            Helper.ERRORLOG ("MergeObject", "Could not load archive.cfg");
            return 1;
        }

        readonly = "readonly".equals (modeProp.getProperty ("Archive"));
        doMerge = "true".equals (modeProp.getProperty ("DoMerge"));
        // Both conditions are logged so that the failing setting is visible, and the method
        // returns 1 without touching the ARCHIVEMERGE reference.
        if (!readonly || !doMerge)
        {
            Helper.ERRORLOG ("MergeObject", "Archive is not in merge mode [readonly: " 
                + readonly + "; doMerge: " + doMerge + "]");
            return 1;
        }
        // A null location or a missing file in the repository falls through to the copy path
        // below.
        if ((location = RepositoryHandler.getLocation (IMEnvBase.getEnv ("REPOSITORY_DATA_DICOM"), study)) != null
            && new File (location + "/" + file).exists ())
        {
            //Diff
            params = new Vector ();
            params.add (IMEnvBase.getEnv ("UTILS_HOME") + "/bin/objdiff");
            // For a file not starting with "PbR.", objdiff also receives the first entry that
            // FilterNames("PbR.", 1) accepts in each directory. Example: objdiff -1 loc/PbR.a -2
            // arch/PbR.b loc/IMG1 arch/IMG1. A side with no such entry simply omits its option.
            if (!file.startsWith ("PbR."))
            {
                String dicomdir[] = new File (location).list (new FilterNames ("PbR.", 1));
                if (dicomdir != null && dicomdir.length > 0)
                {
                    params.add ("-1");
                    params.add (location + "/" + dicomdir[0]);
                }
                dicomdir = new File (archivedir).list (new FilterNames ("PbR.", 1));
                if (dicomdir != null && dicomdir.length > 0)
                {
                    params.add ("-2");
                    params.add (archivedir + "/" + dicomdir[0]);
                }
            }
            params.add (location + "/" + file);
            params.add (archivedir + "/" + file);

            // The command runs as an argument array, so paths are not split on spaces.
            RunCommandResult result = Helper.runCommandEx (
                (String[])params.toArray (new String[0]), null);
            if (result.getExitCode () == 0)
            {
                // Matching objects need no copy, so the reference is released and the task
                // succeeds at once.
                ReferenceCounter.removeReference ("ARCHIVEMERGE", study, file);
                return 0;
            }
            // A differing object keeps its ARCHIVEMERGE reference and returns 1.
            Helper.ERRORLOG ("MergeObject", "Get/merge object " + archivedir + "/" + file
                    + " failed, different object already there (" + result.getError () + ")");
            return 1;
        }
        // If the object is not in the repository yet, get it in IMAGE_TMP and perform registration
        File from = new File (archivedir + "/" + file);
        File tmpTo = new File (IMEnvBase.getEnv ("IMAGE_TMP") + "/"
            + study + "_" + file + "_" + Helper.getCounter());

        // Final name is the original file name prefixed by the study
        File finalTo = new File (IMEnvBase.getEnv ("IMAGE_TMP") + "/"
            + study + "_" + file);

        try 
        {   
            // This copy, rename and registration sequence mirrors GetObject.runCommand.
            Helper.copy (from, tmpTo);
        }
        catch (IOException e)
        {
            Helper.ERRORLOG ("GetObject", "Could not copy " + file + " from "
                + archivedir + ", Archive is probably umounted [" + e.getMessage() + "]");
            tmpTo.delete ();
            return 1;
        }
        if (!tmpTo.renameTo (finalTo))
        {
            Helper.ERRORLOG ("GetObject", "Error renaming" + tmpTo.getPath() + " to " + finalTo.getPath ());
            tmpTo.delete ();
            return 1;
        }

        if (!StudyToolbox.startStorescpRegTask (context, study, file, "archive", 
                "DELTA_STORESCP_REG_GET_OBJECT", StudyToolbox.ReindexMode.OPT_NONE))
        {
            Helper.ERRORLOG ("GetObject", "StorescpReg task could not be created for " 
                + study + "/" + file);
            return 1;
        }
        // The reference is released only after the registration task has been created, so every
        // earlier failure keeps it.
        ReferenceCounter.removeReference ("ARCHIVEMERGE", study, file);
        return 0;
    }

    protected String
    getProperty (String param, Properties arguments)
    {
       if ("1PST".equals (param))
       {
           // Key "1PST" yields the study UID, or "Unknown study" when -s was absent.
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
        return "Merge object from legacy EP archive to enterprise archive";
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

       // Example: "Get/merge object IMG1 of 1.2.3 from EP Archive".
       res.append ("Get/merge object ").append (file);
       res.append (" of ").append (study).append (" from EP Archive");
       return res.toString ();
    }
}
