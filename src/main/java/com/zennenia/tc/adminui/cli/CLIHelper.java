/*
 * Formats help lines for commands and checks that the database service is usable before a command
 * runs.
 */
package com.zennenia.tc.adminui.cli;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;

import java.util.Arrays;
import java.util.stream.Collectors;

public class CLIHelper {
    public static String get(String command) {
        return get(command, null);
    }

    public static String get(String command, String currentValue) {
        return get(command, currentValue, null);
    }

    /**
     * For example, get("x", "1", new Object[]{"a","b"}) gives "\"x\"", then a line with the
     * CurrentValue label and [1], then a line with the AvailableValues label and [a,b]. Each of
     * these lines is indented by two tabs.
     */
    public static String get(String command, String currentValue, Object[] availableValues) {
        String result = "\"" + command + "\"";
        if (currentValue != null) {
            result += "\n\t\t" + Common.getStr("AdminUI.CLI.CurrentValue") + "[" + currentValue + "]";
        }
        if (availableValues != null) {
            result += "\n\t\t" + Common.getStr("AdminUI.CLI.AvailableValues") + Arrays.stream(availableValues).map(Object::toString)
                    .collect(Collectors.joining(",", "[", "]"));
        }
        return result;
    }

    /**
     * Returns true only when the database is running and reports version 392. A negative version
     * gets the same message as a stopped database.
     */
    public static boolean checkDb() {
        if (!ServiceMonitor.get().isDbRunning()) {
            System.err.println(Common.getStr("AdminUI.error.sphinxd.start.service.105"));
            return false;
        }
        int dbVer = ServiceMonitor.get().getDbVer();
        if (dbVer < 0) {
            System.err.println(Common.getStr("AdminUI.error.sphinxd.start.service.105"));
            return false;
        }
        // the database schema must match the version this client expects
        if (dbVer != 392) {
            System.err.println(Common.getStr("AdminUI.error.sphinxd.start.service.106"));
            return false;
        }
        return true;
    }
}
