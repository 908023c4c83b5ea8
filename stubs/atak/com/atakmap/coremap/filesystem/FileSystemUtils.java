/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.coremap.filesystem;

import java.io.File;

/** Resolves paths under the host's data folder (on a device, the atak folder on shared storage). */
public class FileSystemUtils {
    private static File root = new File(System.getProperty("java.io.tmpdir"), "atak");

    public static File getItem(String path) { return new File(root, path); }

    /** Host side: where the data folder lies. */
    public static void setRoot(File dir) { root = dir; }
}
