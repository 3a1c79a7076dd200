/*
 * Base class for the per-type parameter panels. Subclasses load and build an SMSSender, report
 * whether their input is valid and must supply the first two parameters. Parameters three to six
 * are empty strings unless a subclass overrides them.
 */
package com.zennenia.tc.param.sms;

import com.zennenia.tc.tools.editor.Notifier;

import javax.swing.JPanel;

abstract class SenderParamsPanel extends JPanel implements Notifier {

    abstract public void setSender(SMSSender smsSender);

    abstract public SMSSender getSender();

    abstract public String getParam1();

    abstract public String getParam2();

    public String getParam3() {
        return "";
    }

    public String getParam4() {
        return "";
    }

    public String getParam5() {
        return "";
    }

    public String getParam6() {
        return "";
    }

    /**
     * Tells the editor that a field changed.
     */
    protected void fireActions() {
        notifyNotifierListeners();
    }

    abstract public boolean isValidate();

}
