// Test stand-in for the registration task the archive tasks queue (cases.StorescpReg): records "study/file" of each run.
package cases;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;

/**
 * Registration task that does nothing but append one line per run to s_registered and report
 * success with 0.
 */
public class StorescpReg extends IMScript
{
    /**
     * Shared by all instances. The synchronized wrapper guards adds and reads made from different
     * threads, and nothing here clears it.
     */
    public static final List<String> s_registered = Collections.synchronizedList(new ArrayList<String>());

    protected boolean parseArguments(String[] argv, Properties a)
    {
        // f, s and S each take a value, stored under the option letter. The parse succeeds only
        // when GetOpt reports no error.
        GetOpt o = new GetOpt(argv, "f:s:S:");
        String opt;
        while ((opt = o.getNextOption()) != null)
            a.setProperty(opt, o.getArgument());
        return o.getError() == 0;
    }

    protected int runCommand(Properties a, int retry, IMScriptContext context)
    {
        // Line format "study/file S-value", e.g. "1.2/a.dcm x"; an absent option shows as null.
        s_registered.add(a.getProperty("s") + "/" + a.getProperty("f") + " " + a.getProperty("S"));
        return 0;
    }

    protected String getDisplayName(Properties a) { return "register"; }

    protected List<String> getResources(Properties a) { return new ArrayList<String>(); }

    protected String toPrintString(Properties a) { return "register " + a; }
}
