/*
 * Standalone console program that starts COM in a multithreaded apartment through JACOB. It
 * creates the ActiveX component with ProgID test1.My2, prints it, and calls its doSomethingStupid
 * method with 123 through DispatchEx with debug logging on.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.reports.onec.DispatchEx;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;

public class AutomationTest {

    private static ActiveXComponent app;
    
    private static void mainImpl(String[] argv) throws Exception
    {
        ComThread.InitMTA();
        
        app = new ActiveXComponent("test1.My2");
        System.out.println("app: "+app);
        
        DispatchEx.setDebugLog(true);
        DispatchEx.call(app, "doSomethingStupid", 123 );
    }
    
    public static void main(String[] argv)
    {
        try{
            mainImpl(argv);
        } catch(Exception e) {
            System.out.println( e );
            e.printStackTrace();
        }
        // Reached after success or after a printed failure, so the exit code is the same either
        // way.
        System.exit( SystemExitCode.DEFAULT.getExitCode() );
    }

}
