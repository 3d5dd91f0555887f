// Stand-in for the camera P2P SDK's constants: folders and buffer sizes (the app assigns several of them).
package com.welteren.gcd10000.core.global;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class ConstantsCore {

    /** Folder of snapshots, recordings and downloads, ending with "/"; the app points it at its files folder. */
    public static String SCREENSHOT_DIR = System.getProperty("java.io.tmpdir") + File.separator + "camera-sdk" + File.separator;
    public static int lMaxMemory = 1024 * 500;
    public static int lMaxVideoBuff = 1024 * 1000;
    /** First bytes of a local recording file. */
    public static byte[] LOCAL_FILE_HEAD = "SIMREC1\n".getBytes(StandardCharsets.US_ASCII);
}
