package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.Limited;
import mellevex.tables.TableDescriptor;
import mellevex.taskd.TaskInfo;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * show tasks final result i.e. tasks.
 */
public class TasksResult extends DBLDSWrapperNatSqlResult implements Limited {

     /**
     * task sub type
     */
    private String m_subType;
     /**
     * value returned by TaskInfo.writeInfo(), 2 if the call failed
     */
    public int m_infoResult;
      /**
     * Task ID
     */
   private String m_jobID;

    /**
	 * @param descriptor
	 * @param dataSource
     * @param subType
     * @param jobID
     * @throws mellevex.exception.IMException
	 */
	public TasksResult(TableDescriptor descriptor,
                       DBLayoutDataSource dataSource, String subType, String jobID) throws IMException
	{
		super(descriptor, dataSource);
        m_subType = subType;
        m_infoResult = 0;
        m_jobID = jobID;
	}

    
	/**
	 * The task registry write is attempted first; its outcome only sets m_infoResult and never
	 * stops the local query below.
	 */
	public boolean generateResult() {
        try {
            // A missing or non-numeric port fails the registry write only.
            int registryPort = Integer
                   .parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT"));
            Helper.DEBUG("JobWrite: subtype:" + m_subType + " Port:" + registryPort);
            // The registry is looked up on the loopback address only, at the port taken from
            // RMIREGISTRY_PORT.
            Registry registry = LocateRegistry.getRegistry("127.0.0.1", registryPort);
            TaskInfo registryObj = (TaskInfo) registry.lookup("EradTaskInfo");
            // first find all fields of the main table that are in the result
            
            Set mainTableColidSet = IMBaseFieldManager.getColidSet(m_dataSource.getMainTable());
            // Only fields that are columns of the main table are passed on; a set removes
            // duplicates between displayed and required fields.
            List match = new ArrayList();
            Set fields = new HashSet();
            fields.addAll(Arrays.asList(m_descriptor.getFields()));
            if (m_requiredFields != null)
                fields.addAll(Arrays.asList(m_requiredFields));
            for (Iterator itrr = fields.iterator(); itrr.hasNext();) {
                String element = (String) itrr.next();
                if (mainTableColidSet.contains(element))
                    match.add(element);
            }
            m_infoResult =
                    registryObj.writeInfo((String[]) match.toArray(new String[0]), m_subType, m_descriptor
                            .getFilters(), m_jobID);

        } catch (Exception e) {
           	Helper.ERRORLOG("generateResult exception:" + Helper.throwable2String(e));
            // A failed call; isComplete treats every value except TASKINFO_INCOMPLETE as complete.
            m_infoResult = TaskInfo.TASKINFO_FAILED;
        }
		return super.generateResult();
	}

    public int getLimit() {
        // -1 means no row limit is applied to this result.
        return -1;
    }

    public boolean isComplete() {
        // Only a writeInfo result of TASKINFO_INCOMPLETE marks the task list as partial, which
        // shows partialMessage.
        return m_infoResult != TaskInfo.TASKINFO_INCOMPLETE;
    }

    public boolean isPostLimit() {
        return false;
    }

    public String partialMessage() {
        return LocalizedMessage.getSimpleMessage("TABLE_PARTIAL_RESULTS_TASKS");
    }
}
