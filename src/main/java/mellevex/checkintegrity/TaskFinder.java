/*
 * Finds the queued tasks that belong to one reference, given as a type and a value, here and on
 * the next server towards a target device. findTaskForReference picks the first entry of the
 * static descriptor table whose isReferenceMatching accepts the reference and gets a new
 * descriptor from it with createTaskDescriptor and the caller's macros. That descriptor adds the
 * local tasks to m_tasks. When it asks for remote tasks, the same reference and macros are posted
 * to the remote collectTasks.jsp page and the tasks parsed from the reply are appended. m_tasks is
 * never cleared, so one finder keeps adding across calls, and writeTaskList prints that list.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class TaskFinder
{
	/**
	 * Device the tasks are traced towards; when it is null or empty no next server is looked up
	 * and no cTargetDevice parameter is sent.
	 */
	String m_targetDevice;
	/**
	 * Result list shared by local and remote collection; findTaskForReference returns this list
	 * itself, so later calls on the same finder change what earlier callers hold.
	 */
	List<Task> m_tasks;
	Writer     m_debugOut;
	/**
	 * Passed unchanged to collectLocalTasks; only the three-argument constructor sets it,
	 * otherwise it stays null.
	 */
	String	   m_peer;

	/**
	 * getTaskDescriptorFor tries these entries in array order and uses the first match, so the
	 * order of entries decides which descriptor applies. Queue names are read from the environment
	 * once, when the class is initialised, so later changes to TASKD_CPU_QUEUE or TASKD_NET_QUEUE
	 * are not seen. The $$...$$ markers in names and argument patterns are left for
	 * createTaskDescriptor, which receives the caller's macros.
	 */
	static TaskDescriptor[] m_knownTasks = 
	{
	  new TaskDescriptor("OBJECTFILE","storescp_reg", new TaskDescriptorRule[]{
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_CPU_QUEUE"),0,new String[]{"/storescp_reg.sh", "\\\"*\\<$$OBJECT$$\\>\\\"*","\\\"*\\<$$STUDY$$\\>\\\"*"}),
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_CPU_QUEUE"),0,new String[]{"cases.StorescpReg","\\\"*\\<$$OBJECT$$\\>\\\"*","\\\"*\\<$$STUDY$$\\>\\\"*"})}),
	  new TaskDescriptor("OBJECTFILE","archive", new TaskDescriptorRule[]{
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),0,new String[]{"/put.sh", "\\\"*\\<$$OBJECT$$\\>\\\"*","\\\"*\\<$$STUDY$$\\>\\\"*"}),
	     new TaskDescriptorRule(null,0,new String[]{"archive.Put","\\\"*\\<$$OBJECT$$\\>\\\"*","\\\"*\\<$$STUDY$$\\>\\\"*"})}),
      new TaskDescriptor("OBJECTFILE","forward_$$DEVICE$$", new TaskDescriptorRule[]{
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),0,new String[]{"cases.ObjectForward","-s \\\"*\\<$$STUDY$$\\>\\\"*","-o \\\"*\\<$$OBJECT$$\\>\\\"*"," -H \\\"*\\<$$DEVICE$$\\>\\\"*"}),
   	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),0,new String[]{"/objfwd.sh", "-s \\\"*\\<$$STUDY$$\\>\\\"*","-o \\\"*\\<$$OBJECT$$\\>\\\"*"," -H \\\"*\\<$$DEVICE$$\\>\\\"*"})
	  }),
 	  new TaskDescriptor("OBJECTFILE","dcreg", new TaskDescriptorRule[]{
 	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_CPU_QUEUE"),0,new String[]{"cases.Dcreg","-s \\\"*\\<$$STUDY$$\\>\\\"*","-f \\\"*\\<$$OBJECT$$\\>\\\"*"})
      }),
 	  new TaskDescriptor("STUDYDB","autoretrieve", new TaskDescriptorRule[]{
 	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),0,new String[]{"/autoretrieve.sh","\\<$$STUDY$$\\>"}),
 	     new TaskDescriptorRule(null,0,new String[]{"prior.AutoRetrieve","\\<$$STUDY$$\\>"})
      }),
 	  new TaskDescriptor("OBJECTFILE","commit_$$DEVICE$$", new TaskDescriptorRule[]{
	     new TaskDescriptorRule(null,3,new String[]{"archive.Put","-s \\\"*\\<$$STUDY$$\\>\\\"*","-f \\\"*\\<$$OBJECT$$\\>\\\"*"}),
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),3,new String[]{"put.sh", "-s \\\"*\\<$$STUDY$$\\>\\\"*","-f \\\"*\\<$$OBJECT$$\\>\\\"*"}),
	     new TaskDescriptorRule(null,1,new String[]{"cases.CommitChild","-s \\\"*\\<$$STUDY$$\\>\\\"*","-f \\\"*\\<$$OBJECT$$\\>\\\"*"}),
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),1,new String[]{"/commitChild.sh","-s \\\"*\\<$$STUDY$$\\>\\\"*","-f \\\"*\\<$$OBJECT$$\\>\\\"*"}),
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_CPU_QUEUE"),1,new String[]{"cases.CommitmentSender","-s \\\"*\\<$$STUDY$$\\>\\\"*","-o \\\"*\\<$$OBJECT$$\\>\\\"*"}),
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_CPU_QUEUE"),3,new String[]{"cases.DcAutoForward","-f \\\"*\\<$$OBJECT$$\\>\\\"*","-s \\\"*\\<$$STUDY$$\\>\\\"*"}),
 	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),3,new String[]{"cases.ObjectForward","-f \\\"*\\<$$OBJECT$$\\>\\\"*","-s \\\"*\\<$$STUDY$$\\>\\\"*"}),
 	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),3,new String[]{"/objfwd.sh", "-s \\\"*\\<$$STUDY$$\\>\\\"*","-o \\\"*\\<$$OBJECT$$\\>\\\"*"})
      }),
	  new TaskDescriptor("STUDYDIR","archive_get", new TaskDescriptorRule[]{
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),1,new String[]{"archive.GetObject","-s \\\"*\\<$$STUDY$$\\>\\\"*"}),
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),1,new String[]{"/archive/getobject.sh", "\\\"*\\<$$STUDY$$\\>\\\"*"}),
 	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),2,new String[]{"cases.ObjectForward","-s \\\"*\\<$$STUDY$$\\>\\\"*"," -H \\\"*\\<$$DEVICE$$\\>\\\"*"}),
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),2,new String[]{"/objfwd.sh", "-s \\\"*\\<$$STUDY$$\\>\\\"*"," -H \\\"*\\<$$DEVICE$$\\>\\\"*"}),
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_CPU_QUEUE"),3,new String[]{"/storescp_reg.sh", "\\\"*\\<$$STUDY$$\\>\\\"*"}),
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_CPU_QUEUE"),0,new String[]{"cases.StorescpReg","\\\"*\\<$$OBJECT$$\\>\\\"*","\\\"*\\<$$STUDY$$\\>\\\"*"})}),
	  new TaskDescriptor("STUDYDIR","archive_$$QRDEV$$@$$DEVICE$$_get", new TaskDescriptorRule[]{
		 new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),1,new String[]{"/qr/retrieve.sh", "\\\"*\\<$$STUDY$$\\>\\\"*"}),
		 new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),2,new String[]{"cases.ObjectForward","-s \\\"*\\<$$STUDY$$\\>\\\"*"," -H \\\"*\\<$$DEVICE$$\\>\\\"*"}),
		 new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),2,new String[]{"/objfwd.sh", "-s \\\"*\\<$$STUDY$$\\>\\\"*"," -H \\\"*\\<$$DEVICE$$\\>\\\"*"}),
		 new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_CPU_QUEUE"),3,new String[]{"/storescp_reg.sh", "\\\"*\\<$$STUDY$$\\>\\\"*"}),
		 new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_CPU_QUEUE"),0,new String[]{"cases.StorescpReg","\\\"*\\<$$OBJECT$$\\>\\\"*","\\\"*\\<$$STUDY$$\\>\\\"*"})}),
      new TaskDescriptor("STUDYDIR","archive_$$DEVICE$$_get", new TaskDescriptorRule[]{
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),1,new String[]{"archive.GetObject","-s \\\"*\\<$$STUDY$$\\>\\\"*"}),
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),1,new String[]{"/archive/getobject.sh", "\\\"*\\<$$STUDY$$\\>\\\"*"}),
 	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),2,new String[]{"cases.ObjectForward","-s \\\"*\\<$$STUDY$$\\>\\\"*"," -H \\\"*\\<$$DEVICE$$\\>\\\"*"}),
 	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),2,new String[]{"/objfwd.sh", "-s \\\"*\\<$$STUDY$$\\>\\\"*"," -H \\\"*\\<$$DEVICE$$\\>\\\"*"}),
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_CPU_QUEUE"),3,new String[]{"/storescp_reg.sh", "\\\"*\\<$$STUDY$$\\>\\\"*"}),
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_CPU_QUEUE"),0,new String[]{"cases.StorescpReg","\\\"*\\<$$OBJECT$$\\>\\\"*","\\\"*\\<$$STUDY$$\\>\\\"*"})}),
      new TaskDescriptor("STUDYDIR","qr_$$DEVICE$$_get", new TaskDescriptorRule[]{
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_NET_QUEUE"),0,new String[]{"/qr/retreive.sh", "-s \\\"*\\<$$STUDY$$\\>\\\"*"})
        }),
	  new TaskDescriptor("OBJECTFILE","autofwd", new TaskDescriptorRule[]{
	     new TaskDescriptorRule(IMEnvBase.getEnv("TASKD_CPU_QUEUE"),0,new String[]{"cases.DcAutoForward","-s \\\"*\\<$$STUDY$$\\>\\\"*","-f \\\"*\\<$$OBJECT$$\\>\\\"*"})
	 }) 
	};

	/**
	 * A null writer is replaced by an in-memory StringWriter, so DEBUG always has somewhere to
	 * write and the messages are then only kept in memory.
	 */
	public TaskFinder(Writer debugOut, String targetDeviceId)
	{
		m_debugOut = debugOut;
		if (m_debugOut == null)
		{
			m_debugOut = new StringWriter();
		}
		m_targetDevice = targetDeviceId;	
		m_tasks = new LinkedList<Task>();
		m_peer = null;
	}
	
	public TaskFinder(Writer debugOut, String targetDeviceId, String peer)
	{
		this(debugOut, targetDeviceId);
		m_peer = peer;
	}
	
	/**
	 * Each message is followed by a newline and flushed at once, so the log is complete up to the
	 * step that throws.
	 */
	void DEBUG(String message) throws IOException
	{
		if (m_debugOut != null)
		{
			m_debugOut.write(message);
			m_debugOut.write("\n");
			m_debugOut.flush();
		}
	}
	
	/**
	 * Asks the server named by device for its tasks on this reference and appends them to m_tasks.
	 * A null or empty device returns before any request: device stays "" when no target device is
	 * set, and it is null when the next server is this one.
	 */
	void collectRemoteTasks(String referenceType,
		String reference, Properties macros, String device) throws IOException, IMException
	{
		DEBUG("Collect Remote tasks");
		if (device == null || "".equals(device))
		{
			DEBUG("device = null or \"\"");
			return;
		}

		String cgi = "/checkintegrity/collectTasks.jsp";
		Properties properties = new Properties();

		String content = "cReferenceType=" + Helper.URLEncodeUTF8(referenceType) + "&cReference=" + Helper.URLEncodeUTF8(reference);
		if (m_targetDevice != null && !"".equals(m_targetDevice))
		{
		  content += "&cTargetDevice=" + Helper.URLEncodeUTF8(m_targetDevice);
		}
		// Every macro is forwarded as a cMacro_ parameter so the remote side can expand the same
		// patterns; keys and values are URL-encoded.
		Enumeration e = macros.propertyNames();
		while (e.hasMoreElements())
		{
		  String key = (String) e.nextElement();
		  String value = macros.getProperty(key);
		  content += "&cMacro_" + Helper.URLEncodeUTF8(key) + "=" + Helper.URLEncodeUTF8(value);
		}
		// If the request throws SQLException, res stays empty, the OK marker is missing and the
		// IMException below is thrown, so a failed connection is never mistaken for an empty task
		// list.
		String res = "";
		try
		{		  
		  res = Dotcom.getHttpPage(device,cgi,content,properties,null);
		}
		catch (SQLException ex)
		{
          DEBUG("Can not make connection to database.");
		}
		DEBUG("The URL result: " + res );
		if (res.indexOf("#RESULT: OK\n") == -1) // remote side did not report success
        {
           throw new IMException("An error occured while collecting tasks at " + device);         
		}
		BufferedReader br = new BufferedReader(new StringReader(res));
		Task t = null;
		// Task.readNextTask is called until it returns null; each parsed task goes after the local
		// tasks already in the list.
		while (null != (t = Task.readNextTask(br)))
		{
        	m_tasks.add(t);
		}
		br.close();
	}
	
	/**
	 * Prints m_tasks, the tasks gathered so far.
	 */
	void writeTaskList(Writer out) throws IOException
	{
		writeTaskList(null, out);
	}
	
	/**
	 * A null list means m_tasks; each task prints itself to out, in list order.
	 */
	public void writeTaskList(List<Task> tasks, Writer out) throws IOException
	{
		if (tasks == null)
		  tasks = m_tasks;
    	for (Task t : tasks)
    	  t.print(out);
	}
	
	/**
	 * Returns the shared static entry; the result of isReferenceMatching is only tested for null.
	 * Null means no entry accepts this reference type and value.
	 */
	TaskDescriptor getTaskDescriptorFor(String referenceType, String reference)
	{
		for (int i = 0; i < m_knownTasks.length; i++)
		{
			if (m_knownTasks[i].isReferenceMatching(referenceType, reference) != null)
			{
				return m_knownTasks[i];
			}
		}
		return null;
	}
	
	/**
	 * Returns null when no descriptor matches or createTaskDescriptor gives null; otherwise
	 * returns m_tasks, which may be empty.
	 */
	public List<Task> findTaskForReference(String referenceType,
			String reference, Properties macros) throws IOException
	{
		DEBUG("findTaskForReference started");

		TaskDescriptor taskDescriptor = getTaskDescriptorFor(referenceType, reference);
		
		DEBUG("getTaskDescriptor finished");

		if (taskDescriptor == null) 
		{
			DEBUG("getTaskDescriptorFor() returned null");
			return null;
		}
		try {
			taskDescriptor = taskDescriptor.createTaskDescriptor(macros);
			if (taskDescriptor == null)
			{
				DEBUG("Task Descriptor is null after replacing macros!!!");
				return null;	
			}
			DEBUG("target device ID = " + m_targetDevice);
			// An empty string means no target, and collectRemoteTasks then returns at once. If
			// getServerNameTowards gives the same name as DotcomConfig.selfId(), device becomes
			// null with the same effect, so this server never posts the request to itself.
			String device = "";
			if (m_targetDevice != null && !"".equals(m_targetDevice))
			{
				device = DotcomConfig.getConfig().getServerNameTowards(m_targetDevice);
				if (DotcomConfig.selfId().equals(device)) device = null;
				DEBUG("Next device = " + device);
			}

        	// Local tasks are added before any remote ones, so tasks from the remote server always
        	// come after them in m_tasks.
        	taskDescriptor.collectLocalTasks(m_debugOut, m_peer, m_targetDevice, m_tasks);			

			// Remote collection runs only when the descriptor asks for it; device may still be
			// null or empty here, in which case collectRemoteTasks sends nothing.
			if (taskDescriptor.needCollectRemoteTasks(m_debugOut, m_targetDevice))
			{
				DEBUG("Collect remote task");				
				collectRemoteTasks(referenceType, reference, macros, device);
			}
		} catch (Throwable throwable)
		{
			// Any error, including runtime errors from the descriptor or the remote call, is
			// logged in full and rethrown as IOException with the cause kept; tasks added to
			// m_tasks before the error stay in the list.
			DEBUG(Helper.throwable2String(throwable));
			// the tasks found so far are not all: the search fails
			throw new IOException("Collecting the tasks failed: " + throwable.getMessage(), throwable);
		}
		// Both branches return the same list; an empty list, unlike null, means a descriptor
		// matched but no task was found.
		if (m_tasks.isEmpty()) {
			DEBUG("No task FOUND!!!!!");
			return m_tasks;
		}
		DEBUG("Return tasks list");
		return m_tasks;		
	}
}
