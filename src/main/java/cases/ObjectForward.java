/*
 * Sends one DICOM object file of a study from the local repository to a peer device, as a
 * networked task script. batchOpen must succeed on a thread before runCommand runs on that thread.
 * It creates the shared SendMan and a sender process keyed by the thread name, and runCommand and
 * batchClose both use that manager without a null check. runCommand checks its arguments and
 * whether the study or object is obsolete, stages the target in the study's store state when it is
 * a parent or child device, and sends through SendMan. It then either starts resends after edits
 * or starts a commitment child task. createLogEntry writes operator log records, and cleanup
 * releases the file references held for the forward.
 */
package cases;

import mellevex.dcprocessing.SendMan;
import mellevex.dcprocessing.StudyForwarder;
import mellevex.dicom.DicomTag;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

//--------------------------------------------------------------------------------------------------
// Task to forward a dicom object from the store to DICOM device.
//--------------------------------------------------------------------------------------------------

public class ObjectForward extends IMNetScript
{
  /**
   * Operator log used only by createLogEntry; genLogger below takes its facility from LOG_FACILITY
   * instead and carries the error and debug traces.
   */
  static Syslog operLogger = new Syslog("ObjectForward",0,IMEnvBase.getEnv("LOG_OPER_FACILITY"));
  static Syslog genLogger = new Syslog("ObjectForward",0,IMEnvBase.getEnv("LOG_FACILITY"));
  /**
   * Shared by every instance and thread; it stays null until checkAndCreateSendMan runs from
   * batchOpen.
   */
  static SendMan s_sendManager = null;

  /**
   * runCommand calls this before it creates any child task, so the COMMITMENT_SENDER name used
   * with createChildTask is registered in the context.
   */
  static void setChildIDs(IMScriptContext context)
  {
    context.setChildID("COMMITMENT_SENDER",1);
    context.setChildID("FORWARD_OBJECT",2);
  }

  ///////////////////////////////////////////////////////////////////////////
  // checkAndCreateSendMan()
  ///////////////////////////////////////////////////////////////////////////

  static synchronized boolean checkAndCreateSendMan()
  {
    // The method is synchronized, so concurrent batchOpen calls on several threads create at most
    // one SendMan; every later call returns true at once.
    if (null != s_sendManager)
      return true;
    // The manager works under a sendman directory inside the TMP environment path.
    s_sendManager = new SendMan(IMEnvBase.getEnv("TMP")+"/sendman");
    // The result of new is never null, so this returns true unless the constructor throws.
    return (null != s_sendManager);
  }

  ///////////////////////////////////////////////////////////////////////////
  // parseArguments()
  ///////////////////////////////////////////////////////////////////////////

  protected boolean parseArguments(String[] argv,Properties dict)
  {
    // A null argument array fails parsing outright.
    if (argv == null)
      return false;
    boolean result = true;
    try
    {
      // Letters followed by a colon take an argument; E is a bare flag that only sets
      // hasEditChanges.
      GetOpt optHandler = new GetOpt(argv, "s:o:H:u:i:m:C:t:r:E");
      String option = null;
      while (null != (option = optHandler.getNextOption()))
      {
        // Each option is stored in dict under the key that runCommand, cleanup, toPrintString and
        // getWatsonMessage read back. An unrecognized option only clears result, so the loop still
        // stores the remaining options.
        if ("s".equals(option))         // Study uid
          dict.setProperty("study", optHandler.getArgument());
        else if ("o".equals(option))         // Object file uid
          dict.setProperty("file", optHandler.getArgument());
        else if ("H".equals(option))         // Host-id
          dict.setProperty("hostid", optHandler.getArgument());
        else if ("r".equals(option))         // PbR file
          dict.setProperty("pbrFile", optHandler.getArgument());
        else if("u".equals(option))          // User
          dict.setProperty("user", optHandler.getArgument());
        else if("i".equals(option))
          dict.setProperty("drWatsonId",optHandler.getArgument());
        else if ("m".equals(option))
          dict.setProperty("drWatsonMessage",optHandler.getArgument());
        else if("C".equals(option))
          dict.setProperty("commitHost",optHandler.getArgument());
        else if("E".equals(option))
          dict.setProperty("hasEditChanges","true");
        else
          result = false;
      }
      // A GetOpt error, for example an option missing its argument, also fails the parse.
      if (0 != optHandler.getError())
        result = false;
    }
    catch (Throwable e)
    {
      // Any Throwable from option parsing turns into false instead of propagating to the caller.
      result = false;
    }
    return result;
  }

  ///////////////////////////////////////////////////////////////////////////
  // getPeer()
  ///////////////////////////////////////////////////////////////////////////

  protected String getPeer(Properties dict)
  {
    // The peer is the -H host id, or null when it was not given; batchOpen rejects the null case
    // and getResources builds its resource names from this value.
    return dict.getProperty("hostid");
  }

  ///////////////////////////////////////////////////////////////////////////
  // runCommand()
  ///////////////////////////////////////////////////////////////////////////

  protected int runCommand(Properties dict,int retry, IMScriptContext context)
  {
    
    // Return codes: -3 for missing arguments, -1 for a missing file, 0 when done or deliberately
    // dropped, and 1 for errors that should retry. Otherwise the exit code of the SendMan result
    // is returned. getWatsonMessage reports -1 as failed and positive codes as retrying errors.
    String study = dict.getProperty("study");
    String object = dict.getProperty("file");
    String hostid = dict.getProperty("hostid");
    String pbrFile = dict.getProperty("pbrFile");
    String user = dict.getProperty("user");
    String commitHost = dict.getProperty("commitHost");
    boolean hasEditChanges = "true".equals(dict.getProperty("hasEditChanges"));

    if (null == study || null == object || null == hostid)
    {
      genLogger.syslog(Syslog.LOG_ERR,"Missing arguments: ["+study+"/"+object+"/"+hostid+"]");
      return -3;
    }

    // This must precede the createChildTask call near the end of this method.
    setChildIDs(context);

    ///////////////////////////////////////////////////////////////////////////
    // Determine if the object or study is nuked or obsolete. If it is, abort.
    // If it's a PbR file, then allow the transfer since it's needed to bring the study to rest.
    ///////////////////////////////////////////////////////////////////////////

    boolean isPbR = (object.startsWith("PbR.") && !StudyToolbox.isOrder(study));
    // A PbR file in a study that is not an order bypasses both obsolescence checks. For example,
    // object "PbR.1" in a normal study is still sent.
    boolean isStudyObsolete = false;
    // An obsolete study returns 0, so the task ends without retry. The PbR case continues instead,
    // and isStudyObsolete then skips the per-object check further down.
    if (ObsolescenceInfo.isStudyObsolete(study))
    {
      if (!isPbR)
      {
        genLogger.syslog(Syslog.LOG_ERR,"The study "+study+" is nuked/obsoleted");
        return 0;
      }
      isStudyObsolete = true;
    }

    // The numbered debug traces #1 to #5 mark how far a forward got before it stopped.
    genLogger.syslog(Syslog.LOG_DEBUG,"Object Forward "+study+" "+object+" "+hostid+" #1");

    

    ///////////////////////////////////////////////////////////////////////////
    // Get self device
    ///////////////////////////////////////////////////////////////////////////

    DotcomDevice thisDevice = null;
    try {
      // Without a self device there is nothing to stage against, so the task returns 1 and is
      // retried.
      thisDevice = DotcomConfig.selfDevice();
    } catch (IMException e) {
      genLogger.syslog(Syslog.LOG_ERR,"Dotcom Configuration contains no information on current device");
      return 1;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Check that the object file exists
    ///////////////////////////////////////////////////////////////////////////

    String loc = RepositoryHandler.getLocation(RepositoryHandler.DATA,study);
    // The file path is the study's data location plus the object name, e.g. "/store/1.2" and
    // "img.dcm" give "/store/1.2/img.dcm".
    String file = loc+"/"+object;

    // A missing file returns -1, which getWatsonMessage turns into a FAILED message.
    if (!(new File(file)).exists())
    {
      createLogEntry(study,object,hostid,user,false,"The dicom file does not exist");
      return -1;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Check that the order is not forwarded to the external archive.
    ///////////////////////////////////////////////////////////////////////////
    
    if (StudyToolbox.isOrder(study))
    {
      // An order study is dropped with 0 only when the archive mode is "external" and the target
      // is the configured ExternalStore; any other target proceeds.
      boolean isExternal = "external".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"));
      String externalStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore");
      if (isExternal && hostid.equals(externalStore))
      {
        createLogEntry(study,object,hostid,user,false,"Reject forwarding order to external archive");
        return 0;
      }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Check if object uid has been invalidated. If so, abort
    ///////////////////////////////////////////////////////////////////////////

    try
    {
      // The per-object check parses the file, so a parse exception returns 1 and the object is
      // retried rather than dropped.
      if (!isStudyObsolete && ObsolescenceInfo.isDicomFileObsolete(study,file))
      {
        if (!isPbR)
        {
          genLogger.syslog(Syslog.LOG_ERR,"The object "+study+"/"+object+" is invalidated");
          return 0;
        }
      }
    }
    catch (Exception e)
    {
      genLogger.syslog(Syslog.LOG_ERR,"The DICOM object "+study+"/"+object+" could not be parsed: "+
        Helper.throwable2String(e));
      return 1;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Get state from storestate.rec, load it
    ///////////////////////////////////////////////////////////////////////////

    StoreState ss = new StoreState(study);
    // sa is only assigned when the target is staged as a parent or child.
    StudyAttributes sa = null;

    genLogger.syslog(Syslog.LOG_DEBUG,"Object Forward "+study+" "+object+" "+hostid+" #2");

    

    ///////////////////////////////////////////////////////////////////////////
    // Register the target device when it is a parent or child of this device
    ///////////////////////////////////////////////////////////////////////////

    boolean sendStaged = false;
    // nextToStudyTop is read from the loaded store state for this device. The device it names gets
    // commit references and storage commitment.
    String nextToStudyTop;

    try
    {
      // The state must be loaded before getNextToStudyTop and getDotcomDevices return anything
      // current.
      ss.load();
      nextToStudyTop = ss.getNextToStudyTop(thisDevice);

      // Only parent or child devices are staged; any other target is sent without touching the
      // store state.
      if (thisDevice.isChild(hostid) || thisDevice.isParent(hostid))
      {
        // Make sure the target device is in staged list
        sendStaged = true;
        // A linear search for hostid in the staged device list; a null list counts as not
        // containing it.
        String[] staged = ss.getDotcomDevices();
        boolean contains = false;
        if (staged != null)
        {
          for (int i = 0; i < staged.length; ++i)
          {
            if (hostid.equals(staged[i]))
            {
              contains = true;
              break;
            }
          }
        }
        // A missing target is added with a --setstaged modification in mode 1. A STUDYDIR child_
        // reference is added as well unless the target is the next-to-study-top device.
        if (!contains)
        {
          Vector<String> modifyArgs = new Vector<String>();

          modifyArgs.add("--setstaged");
          modifyArgs.add(hostid);
          ss.setMode(1);
          ss.modify(modifyArgs);
          // Hook up incoming link if staged
          if (!hostid.equals(nextToStudyTop))
          {
            ReferenceCounter.createReference(
              "STUDYDIR", study, "child_"+hostid);
          }
        }

        // Anything but OK from setAttributes returns 1 for a retry, even though the staged list
        // may already have been modified above.
        sa = new StudyAttributes(study, hostid, context, ss);
        StudyAttributes.CheckResult cr = sa.setAttributes(false, false);
        if (cr == StudyAttributes.CheckResult.OK)
        {
          // Done
        }
        else
        {
          genLogger.syslog(Syslog.LOG_ERR, "Setting study attributes for "+study+" on the target device ("+hostid+") failed");
          return 1;
        }
      }

      // Keep the action for nexttostudytop in the ss record.

      if (hostid.equals(nextToStudyTop))
        ReferenceCounter.addReference("OBJECTFILE",study+"/"+object,"commit_"+hostid);
    }
    catch (IMException e)
    {
      // Load, staging and attribute failures inside the try all return 1 for a retry.
      genLogger.syslog(Syslog.LOG_ERR,"IMException caught when loading storestate.rec file for "+study);
      return 1;
    }

    genLogger.syslog(Syslog.LOG_DEBUG,"Object Forward "+study+" "+object+" "+hostid+" #3");

    

    ///////////////////////////////////////////////////////////////////////////
    // Send the object
    ///////////////////////////////////////////////////////////////////////////

    String pbr = null;
    // The PbR file is taken from the same study directory as the object.
    if (pbrFile != null)
      pbr = loc+"/"+pbrFile;

    // The thread name selects the sender process that batchOpen created on this same thread.
    String threadName = Thread.currentThread().getName();
    // The job id is passed only for staged sends that have a context; other sends pass null.
    SendMan.SendResult result = s_sendManager.sendObject(
      threadName,file,pbr,
      (sendStaged && context != null) ? context.getJobId() : null);

    genLogger.syslog(Syslog.LOG_DEBUG,"Object Forward "+study+" "+object+" "+hostid+" #4");

    

    ///////////////////////////////////////////////////////////////////////////
    // Error handling
    ///////////////////////////////////////////////////////////////////////////

    if (!result.isGood())
    {
      genLogger.syslog(Syslog.LOG_DEBUG,"Object Forward "+study+" "+object+" "+hostid+" #RESULT is error");

      // This releases the commit_ reference added before the send for the next-to-study-top host,
      // since a failed send will not be committed.
      if (hostid.equals(nextToStudyTop))
        ReferenceCounter.removeReference("OBJECTFILE",study+"/"+object,"commit_"+hostid);

      // An unknown device is logged and returns 0, so it is not retried.
      if (result.getCode() == SendMan.ResultCode.SEND_NODEVICE)
      {
        createLogEntry(study,object,hostid,user,false,"Device was not found in the devices table");
        return 0;
      }
      createLogEntry(study,object,hostid,user,false,result.getMessage());
      // Any other failure returns that result code's own exit code.
      return result.getCode().getExitCode();
    }

    genLogger.syslog(Syslog.LOG_DEBUG,"Object Forward "+study+" "+object+" "+hostid+" #5");

    
    ///////////////////////////////////////////////////////////////////////////
    // If the images were edited, resend the study against same rules
    ///////////////////////////////////////////////////////////////////////////
    if (hasEditChanges && result.getCode() == SendMan.ResultCode.SEND_OK_APPLY)
    {
      // After an applied edit, the other files of the study are forwarded again. The resource is
      // DELTA_FORWARD_OBJECT_EXTERNAL for the external store, DELTA_FORWARD_OBJECT_HIGH when the
      // tag read from the object equals "HIGH", and null otherwise.
      String externalStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore");
      boolean isHigh = "HIGH".equals(StudyToolbox.getDICOMTag(loc+"/"+object,
        new DicomTag(0x0032,0x000C)));
      String resource = null;
      if (hostid.equals(externalStore))
        resource = "DELTA_FORWARD_OBJECT_EXTERNAL";
      else if (isHigh)
        resource = "DELTA_FORWARD_OBJECT_HIGH";
      // The per-host forward rules file is optional; an IOException leaves the collection null,
      // which sends every file.
      Collection <String> fileRuleCollection = null;
      try
      {
        fileRuleCollection = StudyToolbox.readRulesFromFile(
          loc+"/.info/fwdrules."+hostid);
      }
      catch (IOException e)
      {
      }

      TreeSet<String> toBeSent = null;

    
      // Rules that include "study" also mean the whole study; otherwise only the objects collected
      // by the rules are resent.
      if ((fileRuleCollection != null) && !fileRuleCollection.contains("study"))
      {
        toBeSent = new TreeSet<String>();
        StudyToolbox.collectObjectsByRules(study, fileRuleCollection, toBeSent, null);
      }

      // The loop skips directories, hidden files and the object just sent, and starts a separate
      // forward for each remaining allowed file.
      File[] files = (new File(loc)).listFiles();

      // Don't forward if the file is the original file, toBeSent is not null
      // and the file is not in toBeSent.

      for (int i=0; i < files.length; ++i)
      {
        if (files[i].isDirectory())
          continue;
        if (files[i].isHidden())
          continue;
        String n = files[i].getName();
        if (object.equals(n))
          continue;
        if (toBeSent == null || toBeSent.contains(n))
          DcAutoForward.startForwardToDev(
            context, study, n, object, resource, hostid, null, false);
      }

      // This branch returns before the commitment step, so no storage commitment is sent for this
      // object.
      createLogEntry(study,object,hostid,user,true,"Resends entire study to apply edit changes");
      return 0;

    }

    ///////////////////////////////////////////////////////////////////////////
    // Send storage commitment
    ///////////////////////////////////////////////////////////////////////////

    if (commitHost != null)
    {
      genLogger.syslog(Syslog.LOG_DEBUG,"Object Forward "+study+" "+object+" "+hostid+" #Send Commitment");
      // Commitment is sent when the target is the next-to-study-top device, or when the archive is
      // external and the target is its ExternalStore.
      boolean doCommit = false;
      if (hostid.equals(nextToStudyTop))
        doCommit = true;
      else
      {
        // This reads archive.cfg under ARCHIVE_VAR, while the order check earlier reads
        // IMEnv.ARCHIVE_CONF.
        boolean isExternal = "external".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg", "Archive"));
        if (isExternal)
          doCommit = hostid.equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg",
            "ExternalStore"));
      }

      if (doCommit)
      {
        // run CommitmentSender as a child task
        String casesPath = IMEnvBase.getEnv("CASES_HOME");
        // Only the last path segment of CASES_HOME is kept as the package prefix, e.g.
        // "/opt/app/cases" gives "cases.CommitmentSender".
        int last =  casesPath.lastIndexOf('/');
        if (last != -1)
          casesPath = casesPath.substring(last+1);

        // Each argument is wrapped in quotes so the child command line keeps it as one value.
        context.createChildTask("COMMITMENT_SENDER", 
          casesPath+".CommitmentSender -f -s \""+study+"\" -o \""+object+"\" -H \""+commitHost+"\"", 
          "class"); 
      }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Log and return
    ///////////////////////////////////////////////////////////////////////////

    String opmsg = null;
    // A send skipped because of the SOP class list still counts as success, but its log entry
    // carries a note.
    if (result.getCode() == SendMan.ResultCode.SEND_OK_SOPLIST)
      opmsg = "Not sent due to object is not in the SOP class list";
    createLogEntry(study,object,hostid,user,true,opmsg);

    return 0;

  }

  void createLogEntry(String study,String file,String hostId,String user,boolean ok,String message)
  {
    // The study properties supply the patient name and modality for the log fields.
    Properties studyProps = StudyToolbox.getStudyDataForLogs(study);

    // A missing user is logged as "unknown".
    if(user==null) user="unknown";

    OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, "fwd");
    entry.setField(OperLogEntry.FIELD.USER,user);
    entry.setField(OperLogEntry.FIELD.FNAME,file);
    entry.setField(OperLogEntry.FIELD.STUDY,study);
    entry.setField(OperLogEntry.FIELD.PNAME,studyProps.getProperty("PNAME"));
    entry.setField(OperLogEntry.FIELD.MODALITY,studyProps.getProperty("MODALITY"));
    entry.setField(OperLogEntry.FIELD.HOST,hostId);
    if (null != message)
      entry.setField(OperLogEntry.FIELD.MESSAGE,message);

    // A successful forward logs at info level and a failed one at error level.
    if (ok)
      entry.log(operLogger,Syslog.LOG_INFO);
    else
      entry.log(operLogger,Syslog.LOG_ERR);


    // A second, study-level entry is written only when StudyForwarder.needLog approves it for this
    // location and host; a null location or an IOException means no second entry.
    boolean logStudy = false;
    try
    {
      String loc = RepositoryHandler.getLocation( RepositoryHandler.DATA,study );
      if (null != loc)
        logStudy = (StudyForwarder.needLog(loc, hostId));
    } catch(IOException ioe) {}
    if (!logStudy)
      return;
    // The same entry is reused with only its level changed, so both records carry identical
    // fields.
    entry.setLevel(OperLogEntry.LEVEL.STUDY);
    if (ok)
      entry.log(operLogger, Syslog.LOG_INFO);
    else
      entry.log(operLogger,Syslog.LOG_ERR);
  }

  ///////////////////////////////////////////////////////////////////////////
  // cleanup()
  ///////////////////////////////////////////////////////////////////////////

  protected void cleanup(Properties dict)
  {
    // Remove the object file references held for this forward.

    String study = dict.getProperty("study");
    // cleanup reads the same keys as runCommand and does nothing if any required key is missing.
    String object = dict.getProperty("file");
    String hostid = dict.getProperty("hostid");
    String pbrFile = dict.getProperty("pbrFile");
    if (null == study || null == object || null == hostid)
      return;


    // This removes the forward_ reference on the object, plus the fwd_ reference on the PbR file
    // named after the object and host.
    ReferenceCounter.removeReference("OBJECTFILE",study+"/"+object,"forward_"+hostid);

    if (pbrFile != null)
      ReferenceCounter.removeReference("OBJECTFILE",study+"/"+pbrFile,
        "fwd_"+object+"_"+hostid);

    // The commit_dev_ reference exists only for the external store, so it is removed only for that
    // target.
    boolean isExternal = "external".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg", "Archive"));
    if (isExternal && hostid.equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg",
      "ExternalStore")))
    {
      ReferenceCounter.removeReference("OBJECTFILE",study+"/"+object,"commit_dev_"+hostid);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // toPrintString()
  ///////////////////////////////////////////////////////////////////////////

  protected String toPrintString(Properties dict)
  {
    // An absent user prints as "null", e.g. "Forward DICOM file 1.2/a.dcm to PACS [user: null]".
    String study = dict.getProperty("study");
    String object = dict.getProperty("file");
    String hostid = dict.getProperty("hostid");
    String pbrFile = dict.getProperty("pbrFile");
    String user = dict.getProperty("user");

    String s = "Forward DICOM file "+study+"/"+object+" to "+hostid+" [user: "+user+"]";
    if (pbrFile != null)
      s += " [PbR: "+pbrFile+"]";
    return s;
  }

  ///////////////////////////////////////////////////////////////////////////
  // getWatsonMessage()
  ///////////////////////////////////////////////////////////////////////////

  protected DrWatson getWatsonMessage(Properties dict,int retry,int result)
  {
    String study = dict.getProperty("study");
    String hostid = dict.getProperty("hostid");
    // The default id is built from host and study, e.g. "fwd.PACS.1.2".
    String id = dict.getProperty("drWatsonId","fwd."+hostid+"."+study);
    String message = dict.getProperty("drWatsonMessage","Forwarding "+study+" to "+hostid);

    // Result -1 yields a FAILED message with id suffix ".failed".
    if (result == -1)
      return new DrWatson(id+".failed",1,0,"FAILED: "+message);

    // A positive result reports only on retries that are multiples of ten, e.g. retry 20 gives id
    // suffix ".20"; every other outcome returns null.
    if (result > 0 && retry % 10 == 0)
      return new DrWatson(id+"."+retry,1,0,"ERROR: "+message+" [Retry #"+retry+"]");

    return null;
  }

  ///////////////////////////////////////////////////////////////////////////
  // getDisplayName()
  ///////////////////////////////////////////////////////////////////////////

  protected String getDisplayName(Properties dict)
  {
    return "Forwards DICOM object to peer";
  }

  ///////////////////////////////////////////////////////////////////////////
  // getProperty()
  ///////////////////////////////////////////////////////////////////////////

  @Override
  protected String getProperty(String name,Properties dict)
  {
    // "1PST" maps to the study and "1PPE" to the peer, each with a fallback text; all other names
    // go to the superclass.
    if ("1PST".equals(name))
    {
      return dict.getProperty("study","Unknown study");
    }
    if ("1PPE".equals(name))
    {
      return dict.getProperty("hostid","Unknown peer");
    }
    return super.getProperty(name,dict);
  }

  ///////////////////////////////////////////////////////////////////////////
  // getResources()
  ///////////////////////////////////////////////////////////////////////////

  protected List<String> getResources(Properties dict)
  {
    // The list holds two resources: the device's DICOM resource and a batch resource, e.g.
    // "System.NET.Devices:PACS.DICOM".
    ArrayList<String> args = new ArrayList<String>();

    String id=getPeer(dict);
    args.add("System.NET.Devices:"+id+".DICOM");

    // See if this forward should be run in batch or not

    IMEnv.debugLog("ObjectForward KEEP_ALIVE_BETWEEN_STUDIES setting for "+id+" is "+
      IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR")+"/devices/"+id+".cfg",
      "KEEP_ALIVE_BETWEEN_STUDIES","true"));

    // KEEP_ALIVE_BETWEEN_STUDIES defaults to true and then shares "Batch.ForwardTo_PACS" across
    // studies. Otherwise the batch is per study with dots replaced: study "1.2.3" gives
    // "Batch.ForwardTo_PACS_1_2_3".
    if ("true".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR")+"/devices/"+id+".cfg",
      "KEEP_ALIVE_BETWEEN_STUDIES","true")))
    {
      IMEnv.debugLog("ObjectForward BATCH RESOURCE: [Batch.ForwardTo_"+id+"]");

      args.add("Batch.ForwardTo_"+id);
    }
    else
    {
      IMEnv.debugLog("ObjectForward BATCH RESOURCE: [Batch.ForwardTo_"+id+"_"+
        dict.getProperty("study")+"]");
      args.add("Batch.ForwardTo_"+id+"_"+
        dict.getProperty("study","unknown").replace(".","_"));
    }

    return args;
  }

  ///////////////////////////////////////////////////////////////////////////
  // batchClose()
  ///////////////////////////////////////////////////////////////////////////

  protected boolean batchClose(Properties dict,int retry)
  {
    // This deletes the sender process keyed by this thread's name and always reports success.
    s_sendManager.deleteProcess(Thread.currentThread().getName());
    return true;
  }

  ///////////////////////////////////////////////////////////////////////////
  // batchOpen()
  ///////////////////////////////////////////////////////////////////////////

  protected int batchOpen(Properties dict,int retry)
  {
    // Failing to create the manager returns 1, so the batch is retried.
    if (!checkAndCreateSendMan())
    {
      genLogger.syslog(Syslog.LOG_ERR,"Send Manager could not be started");
      return 1;
    }

    String peer = getPeer(dict);
    // A null peer returns -1; a peer reported down by isPeerDown returns 1.
    if (null == peer)
    {
      genLogger.syslog(Syslog.LOG_ERR,"Peer is null");
      return -1;
    }
    else if (isPeerDown(peer))
    {
      return 1;
    }

    String threadName = Thread.currentThread().getName();
    // The process is keyed by the thread name, which runCommand on the same thread uses to send.
    if (s_sendManager.createProcess(threadName,peer))
      return 0;
    return 1;
  }

}
