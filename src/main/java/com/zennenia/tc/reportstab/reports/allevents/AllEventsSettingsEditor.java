/*
 * Builds the settings panel for the all-events report from three parts: an event-type filter, the
 * column display options and a short-name checkbox. setDataImplementation pushes a stored
 * AllEventsSettings into those controls, and getData reads them back into a new AllEventsSettings,
 * refusing an empty event-type mask. Changes in any of the three parts are forwarded to this
 * editor's own notifier listeners.
 */
package com.zennenia.tc.reportstab.reports.allevents;

import com.zennenia.tc.Common;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.tools.EventTypeFilterPanel;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;

public class AllEventsSettingsEditor extends SwingPanelDataEditor<AllEventsSettings> {
    EventTypeFilterPanel eventTypeFilterPanel;
    SwingPanelDataEditor<Display> displayEditor = new DisplayEditor();
    JCheckBox shortFIOCheck = new JCheckBox(Common.getStr("ReportsTab.ShortFIO"));

    public AllEventsSettingsEditor() {
        // The set is passed to EventTypeFilterPanel as exclusions. Three group keys are always
        // added, and PALMJET_EVENTS is added too when the licence value read below is zero or
        // negative.
        Set<String> exclusions = new HashSet<>();
        exclusions.add("OPS_BOLID");
        exclusions.add("OS_RUBEZH");
        exclusions.add("ECOS_EVENTS");
        int biosmartPalmjetLicCount = ModuleManager.get().getInt(LicenceField.INTEGRATION_BIOSMART_PALMJET_COUNT, LicenceField.INTEGRATION_BIOSMART_PALMJET_EXPTIME);
        if (biosmartPalmjetLicCount <= 0) {
            exclusions.add("PALMJET_EVENTS");
        }

        eventTypeFilterPanel = new EventTypeFilterPanel(true, exclusions, "EVENTS");
        add(eventTypeFilterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(10, 5, 0, 5), 0, 0));
        this.setLayout(new GridBagLayout());
        this.setAlignmentX(LEFT_ALIGNMENT);

        displayEditor.setAlignmentX(LEFT_ALIGNMENT);
        add(displayEditor, new GridBagConstraints(0, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 0, 5), 0, 0));

        shortFIOCheck.setAlignmentX(LEFT_ALIGNMENT);
        add(shortFIOCheck, new GridBagConstraints(0, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 5), 0, 0));

        // Forwarding the children's notifications lets a listener on this editor hear edits made
        // anywhere inside it.
        eventTypeFilterPanel.addNotifierListener(this::notifyNotifierListeners);
        displayEditor.addNotifierListener(this::notifyNotifierListeners);

        shortFIOCheck.addActionListener(e -> notifyNotifierListeners());
    }

    @Override
    public void setDataImplementation(AllEventsSettings data) {
        eventTypeFilterPanel.setMask(data.eventTypes);
        displayEditor.setData(data.display);
        shortFIOCheck.setSelected(data.shortFIO);
    }

    @Override
    public AllEventsSettings getData() throws IncompleteEntityException {
        // An empty mask means no event type is chosen, so the localized message is thrown as
        // IncompleteEntityException instead of returning settings.
        if (eventTypeFilterPanel.getMask().isEmpty()) {
            throw new IncompleteEntityException(Common.getStr("ReportsTab.Param.AllEventsPanel.SelectSomething"));
        }
        // getMask is read a second time here, and displayEditor.getData builds a fresh Display
        // from its checkboxes.
        return new AllEventsSettings(eventTypeFilterPanel.getMask(), displayEditor.getData(), shortFIOCheck.isSelected());
    }
}
