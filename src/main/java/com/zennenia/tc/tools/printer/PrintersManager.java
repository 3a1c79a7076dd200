/*
 * Holds one shared array of print services. Each call to update starts a new thread that looks the
 * services up through PrinterJob, stores the array and then notifies the registered listeners.
 */
package com.zennenia.tc.tools.printer;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.print.PrinterJob;

import javax.print.PrintService;

public class PrintersManager implements Runnable, Notifier {

    private static PrintersManager instance = new PrintersManager();

    public static PrintersManager get(){
        return instance;
    }

    private PrintService[] printers;
    public void update(){
        new Thread(this).start();
    }

    @Override
    public void run() {
        getPrintersAsync();
    }

    private void getPrintersAsync(){
          printers =  PrinterJob.lookupPrintServices();
          try
          {
              notifyNotifierListeners();
          }catch (Exception xE)
          {
              Common.logException(xE);
              System.out.println("Error");
          }
    }

    /**
     * Returns null until a lookup has stored its result.
     */
    public PrintService[] getPrintersData(){
         return printers;
    }
}
