package mellevex.taskd;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

/**
 * Interface for online manipulation with EradTaskd threads.
 * 
 */
public interface TaskInfo extends Remote {
	/**
	 * Result codes of writeInfo, from all files written through some failed to none written.
	 */
	public static final int TASKINFO_SUCCESS    = 0; // Wrote all files successfully
	public static final int TASKINFO_INCOMPLETE = 1; // Failed to write some files
	public static final int TASKINFO_FAILED     = 2; // Failed to write any files
	public int writeInfo(
			String[] files, 
			String varPrefix, 
			Properties props, 
			String parsableStr
	) throws RemoteException;
	
	/**
	 * Callers get a Throwable from these methods, not only RemoteException, so anything thrown in
	 * the daemon reaches the client unchanged.
	 */
	public boolean changeRelPriority(
			String url, 
			int cmd, 
			String user, 
			String pwd
	) throws Throwable;    
	
	public boolean suspend(
			String url, 
			String user, 
			String pwd
	) throws Throwable;
 
	/**
	 * The one-argument schedule and delete take no credentials.
	 */
	public boolean schedule(String url) throws Throwable;  
	
	public boolean schedule(
			String url, 
			String user, 
			String pwd
	) throws Throwable;  

	public boolean delete(String url) throws Throwable;  
	
	public boolean delete(
			String url, 
			String user, 
			String pwd
	) throws Throwable;
}
