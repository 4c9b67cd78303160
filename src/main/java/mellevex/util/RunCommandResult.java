package mellevex.util;

/** Outcome of an external command run by Helper.runCommandEx: exit code, standard output and error output. */

public class RunCommandResult {

    private final int m_exitCode;
    private final String m_output;
    private final String m_error;

    /**
     * Package-private, so only classes of mellevex.util create results.
     */
    RunCommandResult( int exitCode, String output, String error ) {
        m_exitCode = exitCode;
        m_output = output;
        m_error = error;
    }

    public int getExitCode() {
        return m_exitCode;
    }

    public String getOutput() {
        return m_output;
    }

    public String getError() {
        return m_error;
    }
}
