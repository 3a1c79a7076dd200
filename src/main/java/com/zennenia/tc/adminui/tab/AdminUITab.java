/*
 * Base Swing panel for admin tabs. It keeps the owning frame, offers updateTabData for subclasses
 * to reload their data, and reports changes by passing itself to its entity listeners.
 */
package com.zennenia.tc.adminui.tab;

import com.zennenia.tc.tools.editor.EntityNotifier;

import java.awt.LayoutManager;

import javax.swing.JFrame;
import javax.swing.JPanel;

public abstract class AdminUITab extends JPanel implements EntityNotifier<AdminUITab> {

    protected JFrame owner;
    /**
     * False by default; only subclasses can change it, and other code reads it through
     * isListenServiceStateChange.
     */
    private boolean listenServiceStateChange = false;

    protected AdminUITab(JFrame owner, LayoutManager layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }

    /**
     * Does nothing by default; a tab that shows stored data overrides it to refresh.
     */
    public void updateTabData(){}

    protected void setListenServiceStateChange(boolean value){
        listenServiceStateChange = value;
    }

    public boolean isListenServiceStateChange() {
        return listenServiceStateChange;
    }

    protected void notifyDataChanged(){
        notifyEntityListeners(this);
    }
}
