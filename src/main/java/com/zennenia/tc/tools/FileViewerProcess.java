/*
 * Opens a file with the operating system's default handler: cmd.exe /C with the quoted path on
 * Windows, xdg-open otherwise. The static proc field holds the last launched process. Each call
 * destroys that process before starting the next. If the start fails, the error is logged and
 * printed and proc stays null.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;

import java.io.File;

/**
 * Open file with OS shell
 */
public class FileViewerProcess {
    public static Process proc = null;
    /**
     * start process
     *
     * @param xFile file path
     */
    public static void processStart(File xFile) {
        ProcessBuilder pb;

        if (Common.getOsType() == OsType.WINDOWS) {
            pb = new ProcessBuilder("cmd.exe", "/C", "^\"\"" + xFile.toString() + "\"\"");
        } else {
            pb = new ProcessBuilder("xdg-open", xFile.toString());
        }

// Kill before next opening
        if (proc != null) {
            proc.destroy();
            proc = null;
        }

// Run
        try {
            proc = pb.start();
        } catch (Exception xE) {
            Common.logException(xE);
            System.out.println(xE.getMessage());
        }
    }


}
