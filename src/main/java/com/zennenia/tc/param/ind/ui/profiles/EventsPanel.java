package com.zennenia.tc.param.ind.ui.profiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.models.ActionsComboBoxModel;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.utils.IndicationEvent;
import com.zennenia.tc.param.ind.utils.Priority;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * <p>The class implements the base panel with events and actions relations.</p>
 * <p>It displays a list of events and an action on each of them. Action--event relation is set by
 * choice from list of available actions.</p>
 */
public class EventsPanel extends JPanel {

    /**
     * Grid of rows with one event, one action and one priority per row, plus a header row with
     * column titles.
     */
    private final ChangeListener changeListener;
    private final List<IndicationEvent> events;

    private final Map<IndicationEvent, FilterableComboBox> actionControls = new HashMap<>();
    private final Map<IndicationEvent, FilterableComboBox> priorityControls = new HashMap<>();

    private final JLabel priorityLabel;

    private boolean isActionFilterNeeded = true;

    private List<IndicationAction> actions;

    /**
     * Creates panel with given events and actions.
     *
     * @param changeListener listener to notify on model changed
     * @param events         list of events
     * @param actions        list of actions
     */
    public EventsPanel(ChangeListener changeListener, List<IndicationEvent> events, List<IndicationAction> actions) {
        this(changeListener, events, actions, true);
    }

    /**
     * Creates panel with given events and actions.
     *
     * @param changeListener        listener to notify on model changed
     * @param events                list of events
     * @param actions               list of actions
     * @param isActionFilterNeeded  whether actions should optionally be filtered by events
     */
    public EventsPanel(ChangeListener changeListener, List<IndicationEvent> events,
            List<IndicationAction> actions, boolean isActionFilterNeeded) {
        super(new GridBagLayout());
        this.priorityLabel = new JLabel(Common.getStr("OsdpStandardPanel.Priority"));
        this.changeListener = changeListener;
        this.events = events;
        this.actions = actions;
        // Adds ACTION_NONE to the caller's list itself, so the caller sees the change, and each
        // call appends another entry.
        this.actions.add(ActionsComboBoxModel.ACTION_NONE);

        this.isActionFilterNeeded = isActionFilterNeeded;

        // Shared constraints object; createHeader and createBody move gridy forward, so the header
        // must be added first.
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0);

        createHeader(constraints);
        createBody(constraints);
    }

    /**
     * Creates panel header.
     */
    private void createHeader(GridBagConstraints constraints) {
        constraints.gridx = 0;
        add(new JLabel(Common.getStr("OsdpStandardPanel.Event")), constraints);
        constraints.gridx = 1;
        // Only the action column takes extra width.
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(new JLabel(Common.getStr("OsdpStandardPanel.Action")), constraints);

        constraints.weightx = 0;
        constraints.gridx = 2;
        constraints.fill = GridBagConstraints.NONE;
        add(priorityLabel, constraints);

        constraints.gridy++;
    }

    /**
     * Creates panel body with events and actions to control.
     */
    private void createBody(GridBagConstraints constraints) {
        events.forEach(e -> {
            JLabel eventLabel = new JLabel(e.getName());

            FilterableComboBox cb;

            if (isActionFilterNeeded) {
                cb = new FilterableComboBox(actions.stream()
                        .filter(a -> (e.getCode() & 0x8000) != 0 || !a.isContinuous()).toArray());
            } else {
                cb = new FilterableComboBox(actions.toArray());
            }

            // A FlatLaf style hint that sets the width of the editor in columns.
            cb.putClientProperty("FlatLaf.style", "editorColumns: 19");

            // Set before the listener is added, so this first selection does not notify
            // changeListener.
            cb.setSelectedItem(ActionsComboBoxModel.ACTION_NONE);
            cb.addItemListener(this::itemStateChanged);

            FilterableComboBox priorityComboBox = new FilterableComboBox();
            priorityComboBox.putClientProperty("FlatLaf.style", "editorColumns: 10");

            // Priorities run from 0 to 31 inclusive.
            IntStream.range(0, 32).forEach(i -> priorityComboBox.addItem(new Priority(i)));
            priorityComboBox.addItemListener(this::itemStateChanged);

            actionControls.put(e, cb);
            priorityControls.put(e, priorityComboBox);

            constraints.gridx = 0;
            add(eventLabel, constraints);
            constraints.gridx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            add(cb, constraints);

            constraints.gridx = 2;
            constraints.fill = GridBagConstraints.NONE;
            add(priorityComboBox, constraints);

            constraints.gridy++;
        });
    }

    /**
     * Actions on model changed.
     *
     * @param e the event from combobox that model has changed
     */
    private void itemStateChanged(ItemEvent e) {
        // Combo boxes send DESELECTED and SELECTED for one change; reacting only to SELECTED gives
        // one notification.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            // Listeners get a null event and must not read its source.
            changeListener.stateChanged(null);
        }
    }

    /**
     * Set the action--event relations and priority--event relations to combo boxes corresponding to each event.
     *
     * @param eventActions    the actions and events relation
     * @param eventPriorities the priorities and events relation
     */
    public void setValue(Map<IndicationEvent, IndicationAction> eventActions, Map<IndicationEvent, Priority> eventPriorities) {
        actionControls.forEach((e, v) -> {
            IndicationAction action = eventActions.get(e);
            if (action != null) {
                for (int i = 0; i < v.getItemCount(); ++i) {
                    // Matched by id, not by equality, so action objects loaded separately still
                    // match. An action the filter removed is not found and falls back to
                    // ACTION_NONE.
                    if (((IndicationAction) v.getItemAt(i)).getId() == action.getId()) {
                        v.setSelectedIndex(i);
                        // Returns from this lambda only, moving on to the next event.
                        return;
                    }
                }
            }

            v.setSelectedItem(ActionsComboBoxModel.ACTION_NONE);
        });

        // Events with no stored priority get priority 0.
        priorityControls.forEach((e, v) -> v.setSelectedItem(eventPriorities.getOrDefault(e, new Priority(0))));
    }

    /**
     * Retrieves the event and action relations in form of map from the corresponding combo boxes.
     *
     * @return a map of relations
     */
    public HashMap<IndicationEvent, IndicationAction> getIndicationActionMap() {
        HashMap<IndicationEvent, IndicationAction> map = new HashMap<>();
        // Events with no action map to ACTION_NONE, not to a missing key.
        actionControls.forEach((e, v) -> map.put(e, (IndicationAction)v.getSelectedItem()));
        return map;
    }

    /**
     * Retrieves the event and priority relations in form of map.
     * @return a map of relations
     */
    public HashMap<IndicationEvent, Priority> getIndicationPriorityMap() {
        HashMap<IndicationEvent, Priority> map = new HashMap<>();
        priorityControls.forEach((e, v) -> map.put(e, (Priority)v.getSelectedItem()));
        return map;
    }

    /**
     * Returns the events list.
     *
     * @return the events list
     */
    public List<IndicationEvent> getEvents() {
        return events;
    }

    /**
     * Sets the actions.
     *
     * @param actions actions to set
     */
    public void setActions(List<IndicationAction> actions) {
        this.actions = actions;
        // Like the constructor, this adds ACTION_NONE to the list it is given.
        this.actions.add(ActionsComboBoxModel.ACTION_NONE);

        actionControls.forEach((k, v) -> {
            // Clearing and refilling fires selection events, so changeListener may be notified
            // while the lists are rebuilt.
            v.removeAllItems();

            if (isActionFilterNeeded) {
                this.actions.stream()
                        .filter(a -> (k.getCode() & 0x8000) != 0 || !a.isContinuous())
                        .forEach(v::addItem);
            } else {
                this.actions.forEach(v::addItem);
            }

            // Earlier selections are not kept; call setValue afterwards to restore them.
            v.setSelectedItem(ActionsComboBoxModel.ACTION_NONE);
        });
    }

    /**
     * Sets the controls enabled or disabled.
     * @param enabled whether to enabled or disable controls
     */
    public void setControlsEnabled(boolean enabled) {
        actionControls.forEach((k, v) -> v.setEnabled(enabled));
        priorityControls.forEach((k, v) -> v.setEnabled(enabled));
    }
}
