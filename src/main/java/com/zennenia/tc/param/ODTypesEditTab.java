/*
 * Settings tab that wraps an ODTypesPanel in the ParamEditTab contract. Any panel change sets a
 * modified flag and is forwarded to the tab's listeners, saving is delegated to the panel, and
 * discarding reloads the types through ODTypesManager.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.od.ODTypesManager;
import com.zennenia.tc.od.ODTypesPanel;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Вкладка для настройки типов операций для разрешения/запрещения
 */
public class ODTypesEditTab extends ParamEditTab
{

    public static String NAME = Common.getStr("ODTypesEditTab.Title");
    ODTypesPanel panel;
    /**
     * Set by any panel change and reset nowhere in this class; isModified reports it.
     */
    boolean isModified = false;

    public ODTypesEditTab()
    {
        initComponents();
    }

    private void initComponents()
    {
        setLayout(null);

        panel = new ODTypesPanel();
        panel.setLocation(0, 0);
        panel.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                isModified = true;
                notifyChangeListener();
            }
        });

        add(panel);
    }

    @Override
    public void panelToCfg()
    {
        panel.panelToCfg();
    }

    /**
     * Does nothing, so the panel is not refilled from configuration here.
     */
    @Override
    public void cfgToPanel()
    {
    }

    @Override
    public boolean validateTab()
    {
        return true;
    }

    @Override
    public boolean isModified()
    {
        return isModified;
    }

    @Override
    public void discardChanges()
    {
        // Drops unsaved edits by reloading the manager's data; the isModified flag is not cleared.
        ODTypesManager.get().reload();
    }

}
