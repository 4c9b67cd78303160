/*
 * Retrieves one study from the archive by spawning one child task per archived file. It looks up
 * the study's archive directory by UID in the table named by ARCHIVETBL, rejects an unlistable
 * directory, and rejects an obsolete study unless -f was given. It then records source and archive
 * parameters in the study's StoreState. Each file that is not a directory, not hidden, not empty
 * and not obsolete gets a child task that runs GetObject, or MergeObject when archive.cfg has
 * Archive=readonly and DoMerge=true. parseArguments stores study, forced and merge in the
 * Properties that every other method reads back.
 */
package archive;

import mellevex.archive.ObsInfo;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** Get a study from the EP archive.
 */

public class
Get
extends IMNetScript
{
    protected String
    getPeer (Properties properties)
    {
        // All three archive task classes return this same peer string.
        return "@Archive @Archive-GET";
    }

    protected boolean
    parseArguments (String [] argv, Properties arguments)
    {
        boolean status = true;

        if (argv == null)
        {
            return false;
        }

        try
        {
            // In "fms:", -f and -m are flags and only -s takes an argument, the study instance
            // UID. An unknown option clears status, but the loop still goes on to consume the
            // remaining options.
            GetOpt getopt = new GetOpt (argv, "fms:");
            String opt = null;

            while (null != (opt = getopt.getNextOption ()))
            {
                if ("f".equals (opt))
                {
                    arguments.setProperty ("forced", "true");
                }
                else if ("m".equals (opt))
                {
                    arguments.setProperty ("merge", "true");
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

            // GetOpt may also flag an error of its own after the loop, which invalidates the
            // arguments even when every option was recognised.
            if (0 != getopt.getError ())
            {
                status = false;
            }
        }
        catch (Throwable err)
        {
            // A Throwable raised while parsing marks the arguments invalid instead of propagating
            // out of the method.
            status = false;
        }
        return status;
    }

    protected int
    runCommand (Properties arguments, int retry, IMScriptContext context)
    {
        // Missing, unknown or obsolete studies return -1, while configuration, mount and exception
        // failures return 1, and success returns 0.
        String study = arguments.getProperty ("study");
        boolean forced = "true".equals (arguments.getProperty ("forced"));
        boolean merge = "true".equals (arguments.getProperty ("merge"));
        boolean doGetMerge = false;

        if (null == study)
        {
            Helper.ERRORLOG ("archive_get", "Missing parameter: study instance uid");
            return -1;
        }

        String configFile = IMEnvBase.getEnv ("ARCHIVE_VAR") + "/archive.cfg";
        String mode = IMEnv.getConfigProperty (configFile, "Archive");
        String doMerge = IMEnv.getConfigProperty (configFile, "DoMerge");
        // Merge mode needs both settings; for example, Archive=readonly with DoMerge=false leaves
        // doGetMerge false, so a -m request is rejected just below.
        if ("readonly".equals (mode) && "true".equals (doMerge))
        {
            doGetMerge = true;
        }
        if (merge && !doGetMerge)
        {
            Helper.ERRORLOG ("archive_get", "Archive is not in merge mode");
            return 1;
        }

        try
        {
            String selfPeer = DotcomConfig.selfId ();
            String completeStmt = null;
            ResultSet results = null;
            PreparedStatement statement = null;

            // Only the first matching row is read, so a duplicate STYIUID row is ignored.
            completeStmt = "select ARCHDIR from "
                + IMEnvBase.getEnv ("ARCHIVETBL")
                + " where STYIUID=?";

            statement = IMEnv.getDB ().prepareStatement (completeStmt);
            statement.setString (1, study);
            results = statement.executeQuery();

            if (!results.next())
            {
                Helper.ERRORLOG ("archive_get", "study (" + study + ") is not found in Archive database");
                results.close();
                statement.close();
                return -1;
            }

            String archiveDir = results.getString ("ARCHDIR");
            // Example: ARCHIVE_DIR=/arch, ARCHDIR=vol1 and study 1.2.3 give /arch/vol1/1.2.3.
            String archiveDirFullPath = IMEnvBase.getEnv ("ARCHIVE_DIR")
                    + "/" + archiveDir
                    + "/" + study;
            results.close ();
            statement.close ();
            ObsInfo obsInfo = new ObsInfo(archiveDirFullPath);
            File objDir = new File (archiveDirFullPath);
            // listFiles returns null when the path is not a readable directory, which is tested
            // before obsolescence is checked.
            File [] objects = objDir.listFiles();
            StoreState ss = null;
            Vector params = null;
            int nSending = 0;
            String peerName = null;

            if (objects == null)
            {
                Helper.ERRORLOG ("archive_get", "Archive directory ("
                        + archiveDirFullPath + ") could not be listed, Archive is probably unmounted");
                return 1;
            }
            if (obsInfo.isStudyObsolete () && !forced)
            {
                Helper.ERRORLOG ("archive_get", "Study (" + study + ") is obsolete");
                return -1;
            }

            ss = new StoreState(study);
            ss.load();
            params = new Vector ();
            params.add ("--source");
            // Both --source and --archive name this node as "@Archive-" followed by its self id.
            params.add ("@Archive-" + selfPeer);
            params.add ("--archive");
            params.add ("@Archive-" + selfPeer);

            // Add processmode when in merge mode
            if (doGetMerge)
            {
                // Process mode is read from CONF/self.rec, with "Process" passed as the third
                // argument.
                String processMode = IMEnv.getConfigProperty (IMEnvBase.getEnv ("CONF") + "/self.rec",
                        "ProcessMode", "Process");
                params.add ("--processmode");
                params.add (processMode);
                params.add ("--owner");
                params.add ("yes");
            }
            // The StoreState is loaded first and modified only after every parameter, including
            // the merge-mode ones, has been added.
            ss.modify (params);

            /* Create MERGE_ARCHIVE_OBJS or GET_OBJECT tasks */
            for (int i = 0; i < objects.length; i++)
            {
                if (!objects[i].isDirectory () && !objects[i].isHidden())
                {
                    // An empty file is logged and skipped and is not counted in nSending.
                    if (objects[i].length() == 0)
                    {
                        Helper.ERRORLOG ("archive_get", objects[i].getPath() + " has a size of 0 bytes");
                        continue;
                    }
                    String objectName = objects[i].getName ();

                    if (!obsInfo.isFileObsolete (objectName))
                    {
                        nSending++;
                        if (doGetMerge)
                        {
                            // Reference released by MergeObject once the object is merged
                            ReferenceCounter.createReference ("ARCHIVEMERGE", study, objectName);
                        }
                        // The task name follows the -m flag, while the class chosen below follows
                        // doGetMerge, so in merge mode without -m a GET_OBJECT task runs
                        // MergeObject.
                        String taskName = merge ? "MERGE_ARCHIVE_OBJS" : "GET_OBJECT";
                        StringBuffer paramBuf = new StringBuffer (256);
                        paramBuf.append (Helper.convertPathForJavaTask (IMEnvBase.getEnv ("ARCHIVE_HOME")));
                        if (doGetMerge)
                        {
                            paramBuf.append (".MergeObject");
                        }
                        else
                        {
                            paramBuf.append (".GetObject");
                        }
                        // The resulting command has the form <ARCHIVE_HOME>.GetObject -s "1.2.3"
                        // -f "IMG1" -d "/arch/vol1/1.2.3", which matches the -s, -f and -d options
                        // that GetObject and MergeObject parse.
                        paramBuf.append (" -s \"").append (study).append ("\"");
                        paramBuf.append (" -f \"").append (objectName).append ("\"");
                        paramBuf.append (" -d \"").append (archiveDirFullPath).append ("\"");
                        context.createChildTask (taskName, paramBuf.toString (), "class");
                    }
                }
            }

            // nSending stays 0 when every file was empty, hidden, a directory or obsolete. In that
            // case the STUDYDIR reference is removed here, because no child task exists to handle
            // it.
            if (nSending == 0)
            {
                // peerName is assigned inside this expression, so for self id node1 the reference
                // removed is "archive_@node1_get".
                Helper.INFOLOG ("No object to retrieve for study "
                        + study + "; removing archive_" + (peerName = "@" + selfPeer) + "_get reference from STUDYDIR");
                ReferenceCounter.removeReference ("STUDYDIR", study, "archive_" + peerName + "_get");
            }
            return 0;
        }
        catch (Exception err)
        {
            // SQL and other exceptions are logged here and the method falls through to return 1.
            Helper.ERRORLOG ("archive_get", "Exception caught: " + Helper.throwable2String(err));
        }
        return 1;
    }

    protected String
    getProperty (String param, Properties arguments)
    {
       // Key "1PST" yields the study UID, or "Unknown study" when -s was absent, and every other
       // key goes to the superclass.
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
        boolean merge = "true".equals (arguments.getProperty ("merge"));
        return merge
            ? "Merge study from legacy EP archive to enterprise archive"
            : "Retrieve study from EP archive";
    }

    protected List<String>
    getResources (Properties arguments)
    {
        // The single resource name is the same one that GetObject and MergeObject declare.
        List res = new Vector ();

        res.add ("System.NET.@Archive.GET");
        return res;
    }

    protected String
    toPrintString (Properties arguments)
    {
       String study = arguments.getProperty ("study");
       boolean forced = "true".equals (arguments.getProperty ("forced"));
       boolean merge = "true".equals (arguments.getProperty ("merge"));
       StringBuffer res = new StringBuffer (256);

       if (merge)
       {
           res.append ("Merge study ").append (study).append (" from legacy EP archive to enterprise archive");
       }
       else
       {
           // Example output: "Get study 1.2.3 from EP archive [force getting obsolete
           // study/files]" when -f was given.
           res.append ("Get study ").append (study).append (" from EP archive");
       }
       if (forced)
       {
           res.append (" [force getting obsolete study/files]");
       }
       return res.toString ();
    }

}
