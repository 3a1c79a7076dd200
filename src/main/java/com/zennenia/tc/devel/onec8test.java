/*
 * Runs a standalone console check of a COM automation server through the JACOB library. It sets up
 * a multithreaded COM apartment, creates the server object and connects it with a fixed connection
 * string. It then calls a method by name, and again by a dispatch ID looked up through WinTools.
 * Finally it reads a property by its looked-up dispatch ID and prints the results. main logs and
 * prints any exception and always exits with the default exit code.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.platform.win32.WinTools;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class onec8test {
    /**
     * Kept in a static field so mainImpl can pass its m_pDispatch to the WinTools lookups.
     */
    private static ActiveXComponent app;

    private static void mainImpl(String[] argv) throws Exception {
        // Must run before the ActiveXComponent is created; COM calls from this thread then use the
        // multithreaded apartment.
        ComThread.InitMTA();
        
        app = new ActiveXComponent("V81.Application");
        System.out.println("app: " + app);
      
        Dispatch.call(app, "Connect", new Object[] { 
            "FILE=\"C:\\Program Files\\1Cv8\\DB\\HRM\";Usr=\"q\";Pwd=\"q\";"
        });

        Dispatch.call(app, "Message", new Object[] { "hello" });

        String utf8name = "Сообщить";
        // The non-ASCII member name is turned into a dispatch ID with
        // WinTools.GetIDOfAutomationName, and the call is made by that ID instead of by name.
        Dispatch.call(app, WinTools.GetIDOfAutomationName(app.m_pDispatch, utf8name), new Object[] { "hello" }); 

        int propDispId = WinTools.GetIDOfAutomationName(app.m_pDispatch, "Документы");
        System.out.println("propDispId: " + propDispId);
        // Dispatch.get with the looked-up ID reads the property value as a Variant, which is then
        // printed.
        Variant docsManager = Dispatch.get(app, propDispId);
        System.out.println("docsManager: " + docsManager);
    }

    public static void main(String[] argv)
    {
        try {
            mainImpl(argv);
        } catch (Exception e) {
            Common.logException(e);
            System.out.println(e);
            e.printStackTrace();
        }
        // The exit runs whether or not mainImpl threw, and it always uses the default code.
        System.exit(SystemExitCode.DEFAULT.getExitCode());
    }
}
