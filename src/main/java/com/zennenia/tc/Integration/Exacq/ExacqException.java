/*
 * A checked error carrying several message lines, which are joined into one error dialog.
 */
package com.zennenia.tc.Integration.Exacq;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;

import java.awt.Component;

class ExacqException extends Exception {
    
    private String[] messages;
    
    public ExacqException(String... messages) {
        this.messages = messages;
    }
    
    public void showErrorDialog(Component owner) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < messages.length - 1; i++) {
            sb.append(messages[i]).append("\n");
        }
        // Needs at least one message; the last one is appended with no trailing newline, and a
        // null owner falls back to the main window.
        sb.append(messages[messages.length - 1]);
        if (owner == null) owner = MainWindow.get();
        Common.error(owner, sb.toString());
    }
}
