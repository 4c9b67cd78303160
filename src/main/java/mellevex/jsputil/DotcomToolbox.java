package mellevex.jsputil;

/** Helpers of the device network (Dotcom) pages. */

public class DotcomToolbox
{
    /** Spreads the given file to the other devices of the device network. */
    public static void proliferateFile(String fileName)
    {
        throw new UnsupportedOperationException("gap");
    }
}
