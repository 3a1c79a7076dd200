/*
 * Shows the monitoring settings as one generated editor panel and moves them between that panel
 * and the Database store. cfgToPanel loads the stored MonitoringSettings into the editor, and
 * panelToCfg reads them back and stores them. Edits in the panel are passed on to this tab's
 * change listeners.
 */
package com.zennenia.tc.param.monitoringparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.param.monitoringparam.model.MonitoringSettings;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.SwingPanelDateEditorGenerator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class MonParamEditTab extends ParamEditTab {

    public static String NAME = Common.getStr("MonParamEditTab.Title");

    SwingPanelDataEditor<MonitoringSettings> monitoringSettingsEditor;

    public MonParamEditTab() {
        monitoringSettingsEditor = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(MonitoringSettings.class);

        setLayout(new GridBagLayout());

        // Edits made in the generated panel reach whoever listens to this tab.
        monitoringSettingsEditor.addNotifierListener(this::notifyChangeListeners);
        add(monitoringSettingsEditor, new GridBagConstraints(0, 0, 1, 1, 1,
                0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        // This empty filler in row 1 takes all spare height (weighty 1), so the editor stays
        // pinned at the top.
        add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
    }

    @Override
    public void cfgToPanel() {
        monitoringSettingsEditor.setData(Database.getData(MonitoringSettings.class));
    }

    @Override
    public void panelToCfg() {
        // When the editor reports an incomplete entity, its errors are shown and nothing is
        // stored.
        try {
            Database.setData(monitoringSettingsEditor.getData());
        } catch (IncompleteEntityException e) {
            e.showErrors();
        }
    }

    @Override
    public boolean validateData() {
        return true;
    }
}
