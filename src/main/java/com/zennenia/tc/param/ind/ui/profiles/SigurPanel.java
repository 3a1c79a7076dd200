/*
 * Edits a profile's event-to-action bindings through up to three event panels and a shared
 * priority selector, showing only the parts that apply to the profile type. fromProfile reads
 * actions and priorities from IndContext into the panels. toProfile writes the panels' maps and
 * the selected priority back through IndContext.bind. setProfileType switches visibility and
 * action lists without loading any values. All component fields are created by
 * createOrRefreshTabs, which the constructor runs first; calling it again replaces every component
 * and drops what it showed.
 */
package com.zennenia.tc.param.ind.ui.profiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.BindingsRepository;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.utils.IndicationEvent;
import com.zennenia.tc.param.ind.utils.Priority;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class SigurPanel extends JPanel {
    /**
     * Zero insets shared by every grid cell, so the panels sit edge to edge.
     */
    private static final Insets insets = new Insets(0, 0, 0, 0);
    private JLabel priorityLabel;
    private FilterableComboBox priorityComboBox;
    private EventsPanel mrEventsPanel;
    private EventsPanel mrUsbEventsPanel;
    private EventsPanel sysEventsPanel;
    private ChangeListener listener;

    public SigurPanel(ChangeListener listener)
    {
        super(new GridBagLayout());
        // Assigned before createOrRefreshTabs because that method hands this listener to each
        // EventsPanel it builds; in the other order the panels would receive null.
        this.listener = listener;
        createOrRefreshTabs();
    }

    public void fromProfile(IndicationProfile profile)
    {
        IndicationProfile.ProfileType type = profile.getType();
        // SSDP shows both the MR and system panels, the Wiegand and OSDP reader types show only
        // MR, OSDP_STANDARD only system, and SIGUR_READER_USB only the MR USB panel; the priority
        // row follows the MR panel.
        boolean needMrEvents = type == IndicationProfile.ProfileType.SSDP || type == IndicationProfile.ProfileType.SIGUR_READER_WIEGAND
                || type == IndicationProfile.ProfileType.SIGUR_READER_OSDP;
        boolean needSysEvents = type == IndicationProfile.ProfileType.SSDP || type == IndicationProfile.ProfileType.OSDP_STANDARD;
        boolean needMrUsbEvents = type == IndicationProfile.ProfileType.SIGUR_READER_USB;

        priorityLabel.setVisible(needMrEvents);
        priorityComboBox.setVisible(needMrEvents);
        mrEventsPanel.setVisible(needMrEvents);
        sysEventsPanel.setVisible(needSysEvents);
        mrUsbEventsPanel.setVisible(needMrUsbEvents);
        // Two scratch maps are reused for all three panels, so a panel whose type doesn't apply is
        // given them empty.
        Map<IndicationEvent, IndicationAction> actionMap = new HashMap<>();
        Map<IndicationEvent, Priority> priorityMap = new HashMap<>();
        if (needMrEvents)
        {
            mrEventsPanel.setActions(IndContext.getVisibleSigurActions());
            // Events with no bound action, or no binding, are left out of the maps, so each panel
            // gets entries only for events the profile already defines.
            mrEventsPanel.getEvents().forEach(e -> {
                IndicationAction action = IndContext.getActionForEvent(profile, e.getCode());
                if (action != null)
                    actionMap.put(e, action);
            });
            mrEventsPanel.getEvents().forEach(e -> {
                BindingsRepository.Binding binding = IndContext.getBindingForEvent(profile, e.getCode());
                if (binding != null)
                    priorityMap.put(e, binding.getPriority());
            });
            // The priority selector shows the priority bound to event 32805; with no binding it
            // falls back to priority 0xf, which is 15.
            BindingsRepository.Binding binding = IndContext.getBindingForEvent(profile, 32805);
            priorityComboBox.setSelectedItem(binding != null ? binding.getPriority() : new Priority(0xf));
        }
        mrEventsPanel.setValue(actionMap, priorityMap);

        // Cleared so entries from the MR events don't carry into the system panel's maps.
        actionMap.clear();
        priorityMap.clear();
        if (needSysEvents)
        {
            // The system panel's action list depends on the type: Sigur actions for SSDP,
            // OSDP-standard actions for OSDP_STANDARD.
            if (type == IndicationProfile.ProfileType.SSDP)
                sysEventsPanel.setActions(IndContext.getVisibleSigurActions());
            else if (type == IndicationProfile.ProfileType.OSDP_STANDARD)
                sysEventsPanel.setActions(IndContext.getVisibleActionsForOSDPStandard());
            sysEventsPanel.getEvents().forEach(e -> {
                IndicationAction action = IndContext.getActionForEvent(profile, e.getCode());
                if (action != null)
                    actionMap.put(e, action);
            });
            sysEventsPanel.getEvents().forEach(e -> {
                BindingsRepository.Binding binding = IndContext.getBindingForEvent(profile, e.getCode());
                if (binding != null)
                    priorityMap.put(e, binding.getPriority());
            });
        }
        sysEventsPanel.setValue(actionMap, priorityMap);

        actionMap.clear();
        priorityMap.clear();
        if (needMrUsbEvents)
        {
            mrUsbEventsPanel.setActions(IndContext.getVisibleSigurActions());
            mrUsbEventsPanel.getEvents().forEach(e -> {
                IndicationAction action = IndContext.getActionForEvent(profile, e.getCode());
                if (action != null)
                    actionMap.put(e, action);
            });
            mrUsbEventsPanel.getEvents().forEach(e -> {
                BindingsRepository.Binding binding = IndContext.getBindingForEvent(profile, e.getCode());
                if (binding != null)
                    priorityMap.put(e, binding.getPriority());
            });
        }
        mrUsbEventsPanel.setValue(actionMap, priorityMap);

        // Read-only profiles are shown with every control disabled.
        setControlsEnabled(!profile.isIsReadOnly());
    }

    public final void toProfile(IndicationProfile profile)
    {
        // An empty selection falls back to priority 15, the same default fromProfile shows.
        Priority priority = Optional.ofNullable((Priority)priorityComboBox.getSelectedItem()).orElse(new Priority(0xf));

        // Events 32805 and 32806 are both bound with the selected priority, keeping the action
        // already bound or creating a priority action when there is none; this runs for every
        // profile type, even when the selector is hidden.
        IndicationAction oldAction = Optional.ofNullable(IndContext.getActionForEvent(profile, 32805))
                .orElseGet(IndContext::createPriorityAction);
        IndContext.bind(profile, 32805, oldAction, priority);

        oldAction = Optional.ofNullable(IndContext.getActionForEvent(profile, 32806))
                .orElseGet(IndContext::createPriorityAction);
        IndContext.bind(profile, 32806, oldAction, priority);

        // apply actions for MR events
        HashMap<IndicationEvent, Priority> priorityMrHashMap = mrEventsPanel.getIndicationPriorityMap();
        // Every entry in each panel's action map is bound, hidden panels included; an event
        // missing from the priority map is bound with a null priority, since HashMap.get returns
        // null for it.
        mrEventsPanel.getIndicationActionMap().forEach((e, a) -> IndContext.bind(profile, e.getCode(), a,
                priorityMrHashMap.get(e)));

        // apply actions for SYS events
        HashMap<IndicationEvent, Priority> prioritySysHashMap = sysEventsPanel.getIndicationPriorityMap();
        sysEventsPanel.getIndicationActionMap().forEach((e, a) -> IndContext.bind(profile, e.getCode(), a,
                prioritySysHashMap.get(e)));

        // apply actions for MRusb events
        HashMap<IndicationEvent, Priority> priorityMrUsbHashMap = mrUsbEventsPanel.getIndicationPriorityMap();
        mrUsbEventsPanel.getIndicationActionMap().forEach((e, a) -> IndContext.bind(profile, e.getCode(), a,
                priorityMrUsbHashMap.get(e)));
    }

    public void setProfileType(IndicationProfile.ProfileType type)
    {
        // Same visibility rules as fromProfile, but no values are reloaded; only the panels that
        // become visible get new action lists.
        boolean needMrEvents = type == IndicationProfile.ProfileType.SSDP || type == IndicationProfile.ProfileType.SIGUR_READER_WIEGAND
                || type == IndicationProfile.ProfileType.SIGUR_READER_OSDP;
        boolean needSysEvents = type == IndicationProfile.ProfileType.SSDP || type == IndicationProfile.ProfileType.OSDP_STANDARD;
        boolean needMrUsbEvents = type == IndicationProfile.ProfileType.SIGUR_READER_USB;

        mrEventsPanel.setVisible(needMrEvents);
        sysEventsPanel.setVisible(needSysEvents);
        priorityLabel.setVisible(needMrEvents);
        priorityComboBox.setVisible(needMrEvents);
        mrUsbEventsPanel.setVisible(needMrUsbEvents);
        if (needSysEvents)
        {
            if (type == IndicationProfile.ProfileType.SSDP)
                sysEventsPanel.setActions(IndContext.getVisibleSigurActions());
            else if (type == IndicationProfile.ProfileType.OSDP_STANDARD)
                sysEventsPanel.setActions(IndContext.getVisibleActionsForOSDPStandard());
        }
        if (needMrUsbEvents)
            mrUsbEventsPanel.setActions(IndContext.getVisibleSigurActions());
        if (needMrEvents)
            mrEventsPanel.setActions(IndContext.getVisibleSigurActions());
    }

    public void setControlsEnabled(boolean enabled)
    {
        // Toggles all editors together; fromProfile uses it to lock read-only profiles.
        mrEventsPanel.setControlsEnabled(enabled);
        mrUsbEventsPanel.setControlsEnabled(enabled);
        sysEventsPanel.setControlsEnabled(enabled);
        priorityLabel.setEnabled(enabled);
        priorityComboBox.setEnabled(enabled);
    }

    public void createOrRefreshTabs()
    {
        // Clears the panel so the rebuilt components don't stack on the old ones; the old
        // components and any values in them are discarded.
        removeAll();

        priorityComboBox = new FilterableComboBox();
        priorityComboBox.putClientProperty("FlatLaf.style", "editorColumns: 10");
        // Offers priorities 0 to 31, which is 0x20 items.
        IntStream.range(0, 0x20).forEach(i -> priorityComboBox.addItem(new Priority(i)));
        priorityComboBox.addItemListener(e -> {
            // Only SELECTED events notify, so a new choice fires the listener once rather than
            // also for the DESELECTED event of the old item.
            if (e.getStateChange() == ItemEvent.SELECTED)
                listener.stateChanged(null);
        });
        priorityLabel = new JLabel(Common.getStr("OsdpStandardPanel.priorityComboBoxPanel.border"));

        mrEventsPanel = new EventsPanel(listener, IndicationEvent.mrEvents,
                IndContext.getVisibleSigurActions());
        mrEventsPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("SigurPanel.mrEventsPanel.border")));

        // Starts with OSDP-standard actions; fromProfile and setProfileType swap in Sigur actions
        // for SSDP.
        sysEventsPanel = new EventsPanel(listener, IndicationEvent.sysEvents,
                IndContext.getVisibleActionsForOSDPStandard());
        sysEventsPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("OsdpStandardPanel.sysEventsPanel.border")));

        /* ### MR USB panel ### */
        mrUsbEventsPanel = new EventsPanel(listener, IndicationEvent.mrUsbEvents, IndContext.getVisibleSigurActions(), false);
        // Uses the same border title as the MR panel.
        mrUsbEventsPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("SigurPanel.mrEventsPanel.border")));

        // Rows 1 to 3 hold the three event panels across both columns; row 4 puts the label in
        // column 0, which takes the extra width, and the combo in column 1 at its preferred width.
        add(mrEventsPanel, new GridBagConstraints(0, 1, 2, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        add(mrUsbEventsPanel, new GridBagConstraints(0, 2, 2, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        add(sysEventsPanel, new GridBagConstraints(0, 3, 2, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

        add(priorityLabel, new GridBagConstraints(0, 4, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        add(priorityComboBox, new GridBagConstraints(1, 4, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    }
}
