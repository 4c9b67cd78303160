package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

/**
 * Utility class for accessing the EradTaskd threads on line through remote interface.
 * The class delegates calls to the data members in Taskd class, 
 * which contains all RMI methods impementations and thus can be used within 
 * Taskd JVM only. 
 * <p>
 * Registry, used for remote calls, is the same, RMI REGISTRY
 */
 
public class TaskInfoObject implements TaskInfo {
    /**
     * Kept in a static field so the exported object stays reachable for as long as it is bound.
     */
    static TaskInfoObject m_obj;

    /**
     * Exports this object and binds it as "EradTaskInfo" in the local RMI registry, retrying if
     * that fails.
     */
    public static void main(String args[]) {
	
    // i works as a success flag. SleepTime doubles after each failure: 1000, 2000, 4000, 8000,
    // then 16000 ends the loop. That gives at most four attempts and about 15 s of waiting.
    int SleepTime = 1000, i = 0;
    Exception ex = null;
    
    while ((0 == i) && (8000 >= SleepTime)){    
      try {
        // Instantiate the object
        m_obj = new TaskInfoObject();

        // Port 0 exports the object on any free port; the stub carries the real one.
        TaskInfo stub = (TaskInfo)UnicastRemoteObject.exportObject(m_obj, 0);

        // Bind the remote object's stub in the registry
        Registry registry = LocateRegistry.getRegistry("127.0.0.1", 
                Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
              
        // bind, unlike rebind, fails if the name is already bound, so a stale binding uses up
        // every retry.
        registry.bind("EradTaskInfo", stub);
        i=1;
      } catch (Exception e) {
        Helper.ERRORLOG("RMI binding failed, try again i="+SleepTime);
        ex = e;
        // the next attempt exports a new object: this one is released
        try { UnicastRemoteObject.unexportObject(m_obj, true); } catch (Exception e2) {}
        try {
            // This also sleeps after the last failed attempt, before the loop gives up.
            Thread.sleep(SleepTime);
        } catch(InterruptedException e1) {}
        SleepTime *= 2;
      }
    }
    // ex holds only the last failure; earlier ones appear just in the retry log lines.
    if (0 == i) {
    	Helper.ERRORLOG("NewTaskd remote interface (1)", "Exception: "+ex.toString());
    }
  }
    
  /**
   * Errors here are only logged, so stopping never throws even if the name was never bound.
   */
  public static void stop() {
    try {
        // Unbind from RmiRegistry
        Registry registry = LocateRegistry.getRegistry("127.0.0.1", 
                Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
              
        registry.unbind("EradTaskInfo");
    } catch (Exception e) {
    	Helper.ERRORLOG("NewTaskd remote interface stop", "Exception: "+e.toString());
    }
  }

    // --- Methods for accessing the classes methods remotelly are there:
    
    public int writeInfo(String files[], String varPrefix, Properties props, String parsableStr) throws RemoteException {
        // Every remote method only forwards to the static method of the same name in Taskd.
        return Taskd.writeInfo(files,varPrefix,props,parsableStr);
    }
    
    public boolean changeRelPriority(String url, int cmd, String user, String pwd) throws Throwable {
        return Taskd.changeRelPriority(url,cmd,user,pwd);
    }
    
    public boolean suspend(String url, String user, String pwd) throws Throwable {
        return Taskd.suspend(url,user,pwd);
    }
 
    public boolean schedule(String url) throws Throwable {
        return Taskd.schedule(url);
    }
    
    public boolean schedule(String url, String user, String pwd) throws Throwable {
        return Taskd.schedule(url,user,pwd);
    }

    public boolean delete(String url) throws Throwable {
        return Taskd.delete(url);        
    } 
    
    public boolean delete(String url, String user, String pwd) throws Throwable {
        return Taskd.delete(url,user,pwd);        
    }
}
