/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.v2.build.agent.capability;

import java.io.File;

public class ExecutablePathUtils {
    /** The first file of that name in a folder on PATH, or null. */
    public static String findExecutablePath(String executableName) {
        String path = System.getenv("PATH");
        for (String folder : path == null ? new String[0] : path.split(File.pathSeparator)) {
            File executable = new File(folder, executableName);
            if (executable.isFile()) {
                return executable.getAbsolutePath();
            }
        }
        return null;
    }

    /** The folder above bin for an executable in HOME/bin, else null. */
    public static File getHomeFromExecutableInHomeBin(File executable) {
        File bin = executable.getAbsoluteFile().getParentFile();
        return bin != null && bin.getName().equals("bin") ? bin.getParentFile() : null;
    }
}
