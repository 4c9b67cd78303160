package mellevex.checkintegrity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

/** A queued task found by TaskFinder; read from and printed to the task list text exchanged between devices. */

public class Task
{
    /** Reads the next task from the list; null at the end of the input. */
    public static Task readNextTask(BufferedReader in) throws IOException
    {
        throw new UnsupportedOperationException("gap");
    }

    public void print(Writer out) throws IOException
    {
        throw new UnsupportedOperationException("gap");
    }
}
