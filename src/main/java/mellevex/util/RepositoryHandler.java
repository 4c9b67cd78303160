package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * Locations of studies in the repositories. A repository named N is the folder of the setting
 * REPOSITORY_N (e.g. REPOSITORY_DATA); a study's folder there is &lt;folder&gt;/&lt;study&gt;.
 */

public class RepositoryHandler
{
    /** name of the DICOM data repository */
    public static String DATA = "DATA";

    /** Directory of the study in the repository; null when the repository or the folder is unknown. */
    public static String getLocation(String repository, String study)
    {
        String dir = getStudyFolder(repository, study);
        // Existence is checked only here; getStudyFolder also serves folders that are not created
        // yet.
        return dir != null && new File(dir).isDirectory() ? dir : null;
    }

    /** Where the study's folder is or would be in the repository; null for an unknown repository. */
    static String getStudyFolder(String repository, String study)
    {
        // A null repository is refused before any setting is looked up.
        String root = repository == null ? null : IMEnvBase.getEnv("REPOSITORY_" + repository);
        // An empty setting counts as an unknown repository; a null study gives no folder.
        if (root == null || root.length() == 0 || study == null)
            return null;
        return root + "/" + study;
    }
}
