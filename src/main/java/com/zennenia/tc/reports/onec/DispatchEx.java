package com.zennenia.tc.reports.onec;

import com.zennenia.tc.Common;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.util.Arrays;

/**
 * The JACOB Dispatch calls, with an optional log line for each call (name, arguments, result).
 */
public class DispatchEx {

    /**
     * Declared volatile so a change made on one thread is seen by threads making COM calls.
     */
    private static volatile boolean debugLog = false;

    public static void setDebugLog(boolean bDebugLog) {
        debugLog = bDebugLog;
    }

    public static Variant call(Dispatch dispatch, String name, Object... args) {
        if (debugLog) Common.log("DispatchEx.call " + name + " " + Arrays.toString(args));
        // A call that throws logs only the line before it, which marks the failing call.
        Variant result = Dispatch.callN(dispatch, name, args);
        if (debugLog) Common.log("DispatchEx.call " + name + " -> " + result);
        return result;
    }

    public static Variant get(Dispatch dispatch, String name) {
        if (debugLog) Common.log("DispatchEx.get " + name);
        Variant result = Dispatch.get(dispatch, name);
        if (debugLog) Common.log("DispatchEx.get " + name + " -> " + result);
        return result;
    }

    public static void put(Dispatch dispatch, String name, Object value) {
        if (debugLog) Common.log("DispatchEx.put " + name + " = " + value);
        Dispatch.put(dispatch, name, value);
    }
}
