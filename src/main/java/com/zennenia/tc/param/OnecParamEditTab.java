/*
 * Tab that puts an OnecParamsEditPanelV2 in the center of a BorderLayout and forwards the panel's
 * change notifications through the tab's own notifyChangeListener. cfgToPanel loads values with
 * dbToPanel and panelToCfg writes them back with panelToDb.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;

import java.awt.BorderLayout;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OnecParamEditTab extends ParamEditTab {
    
    public static String NAME = Common.getStr("OnecParamEditTab.Title");
    
    private OnecParamsEditPanelV2 panel;
    
    /**
     * Starts true, so notifications raised while the panel is being built or first filled are
     * dropped; cfgToPanel clears it after dbToPanel, and from then on each panel change is
     * forwarded.
     */
    private boolean m_bSuppressSpuriousChange = true;

    public OnecParamEditTab() {
        initComponents();
    }
    
    private void initComponents() {
        this.setLayout(new BorderLayout());
        
        panel = new OnecParamsEditPanelV2();
        
        panel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                if (m_bSuppressSpuriousChange == false) notifyChangeListener();
            }
        });
        
        add(panel, BorderLayout.CENTER);
    }

    @Override
    public void cfgToPanel() {
        panel.dbToPanel();
        m_bSuppressSpuriousChange = false;
    }

    @Override
    public void panelToCfg() {
        panel.panelToDb();
    }

    @Override
    public boolean validateTab() {
        return(true);
    }

    @Override
    public boolean isModified() {
        return(true);
    }
}
