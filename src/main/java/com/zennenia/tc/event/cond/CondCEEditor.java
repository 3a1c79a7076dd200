/*
 * Swing panel that edits a CondCE: a label and button for the chosen common event types, three id
 * filter panels for access points, employees and alarm zones, a direction editor and an
 * online-only check box, placed top to bottom with absolute bounds. setData copies the condition's
 * values into the editor's own sets and filters, which the panels then edit in place. Every later
 * change from a control, a filter panel or a chooser dialog goes through onDataChanged, which
 * writes all fields back to the condition and notifies listeners.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.alarm.AlarmChooserFrame;
import com.zennenia.tc.commonevent.CommonEventType;
import com.zennenia.tc.dialogs.OptionsChooserDialog;
import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.condhelpers.DirSetEditor;
import com.zennenia.tc.hw.ApChooserFrame;
import com.zennenia.tc.hw.UserRestrictionApPrefilter;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

public class CondCEEditor extends CondEditor<CondCE> {

    private JLabel m_xEventsLabel;
    /**
     * This set, like the employee and alarm zone sets, is copied into the condition in
     * onDataChanged, while the AP mask is handed over by reference and then shared.
     */
    private HashSet<Integer> m_xCommonEventsTypesSelectedSet = new HashSet<Integer>();

    /**
     * m_xApIdSet is the set the AP filter panel shows, while m_xApMask is what onDataChanged hands
     * to the condition; setData and editApIdSet keep the two in step.
     */
    private IdFilterParamPanel m_xApFilterPanel;
    private IdFilter m_xApFilter = new IdFilter();
    private HashSet<Integer> m_xApIdSet = new HashSet<Integer>();
    private ApMask  m_xApMask = new ApMask();

    private IdFilterParamPanel m_xEmpFilterPanel;
    private IdFilter m_xEmpFilter = new IdFilter();
    private HashSet<Integer> m_xEmpIdSet = new HashSet<Integer>();

    private IdFilterParamPanel m_xAlarmZoneFilterPanel;
    private IdFilter m_xAlarmZoneFilter = new IdFilter();
    private HashSet<Integer> m_xAlarmZoneIdSet = new HashSet<Integer>();

    private DirSetEditor m_xDirSetEditor;
    private JCheckBox m_xOnlineOnlyCheck;

    public CondCEEditor() {
        // y holds the top of the next row; each block adds its height plus a 5 pixel gap.
        int y = 0;

        // Events to check on
        JLabel xEventsTitleLabel = new JLabel(Common.getStr("CondEditor.OnCE.SelectedCondTypes"));
        xEventsTitleLabel.setBounds(0, y, 200, 20);
        add(xEventsTitleLabel);

        m_xEventsLabel = new JLabel();
        m_xEventsLabel.setBounds(200, y, 80, 20);
        add(m_xEventsLabel);
        m_xEventsLabel.setBorder(new LineBorder(Color.BLACK));

        JButton xEventsButton = new JButton("...");
        xEventsButton.setBounds(280, y, 20, 20);
        add(xEventsButton);
        xEventsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onSelectedEventsButtonClick();
            }
        });
        // Shows "0/N" before any data is set, N being the number of common event types.
        printSelectedEvents();

        y += xEventsTitleLabel.getHeight() + 5;

        //ApMask
        IdFilterParamPanelSetEditor xApSetEditor = new IdFilterParamPanelSetEditor() {
            public void onEditIdSet(Set<Integer> set) {
                editApIdSet(set);
            }
        };
        m_xApFilterPanel = new IdFilterParamPanel(Common.getStr("ReportParamPanel.ApIdFilter.Title"),
                Common.getStr("ReportParamPanel.ApIdFilter.Off"),
                Common.getStr("ReportParamPanel.ApIdFilter.On"),
                Common.getStr("ReportParamPanel.ApIdFilter.Id0"),
                xApSetEditor);
        // The filter wraps the editor's own set, so clearing and refilling m_xApIdSet in setData
        // changes what the panel edits without a new filter.
        m_xApFilter.setIdSet(m_xApIdSet);
        m_xApFilterPanel.setIdFilter(m_xApFilter);
        add(m_xApFilterPanel);
        m_xApFilterPanel.setBounds(0, y, m_xApFilterPanel.getWidth(), m_xApFilterPanel.getHeight());
        y += m_xApFilterPanel.getHeight() + 5;

        //EmpMask
        m_xEmpFilterPanel = IdFilterParamPanel.createEmpFilterPanel(true);
        m_xEmpFilter.setIdSet(m_xEmpIdSet);
        m_xEmpFilterPanel.setIdFilter(m_xEmpFilter);
        add(m_xEmpFilterPanel);
        m_xEmpFilterPanel.setBounds(0, y, m_xEmpFilterPanel.getWidth(), m_xEmpFilterPanel.getHeight());
        y += m_xEmpFilterPanel.getHeight() + 5;

        // Alarm zones mask
        IdFilterParamPanelSetEditor xAlarmSetEditor = new IdFilterParamPanelSetEditor() {
            public void onEditIdSet(Set<Integer> set) {
                editAlarmZoneIdSet(set);
            }
        };
        m_xAlarmZoneFilterPanel = new IdFilterParamPanel(Common.getStr("AlarmZoneIdFilter.Title"),
                Common.getStr("AlarmZoneIdFilter.Off"),
                Common.getStr("AlarmZoneIdFilter.On"),
                Common.getStr("AlarmZoneIdFilter.Id0"),
                xAlarmSetEditor);
        m_xAlarmZoneFilter.setIdSet(m_xAlarmZoneIdSet);
        m_xAlarmZoneFilterPanel.setIdFilter(m_xAlarmZoneFilter);
        add(m_xAlarmZoneFilterPanel);
        m_xAlarmZoneFilterPanel.setBounds(0, y, m_xAlarmZoneFilterPanel.getWidth(), m_xAlarmZoneFilterPanel.getHeight());
        // No gap is added between the alarm zone panel and the direction editor.
        y += m_xAlarmZoneFilterPanel.getHeight();

        // Directions
        m_xDirSetEditor = new DirSetEditor();
        m_xDirSetEditor.setAllowX(true);
        add(m_xDirSetEditor);
        m_xDirSetEditor.setLocation(0, y);
        y += m_xDirSetEditor.getHeight() + 5;

        // Online only
        m_xOnlineOnlyCheck = new JCheckBox(Common.getStr("CondEditor.OnlineOnly"));
        add(m_xOnlineOnlyCheck);
        m_xOnlineOnlyCheck.setBounds(0, y, 500, 20);
        y += m_xOnlineOnlyCheck.getHeight() + 5;

        setSize(530, y);

        // Runs last because it needs every panel and control built; the listener fields are
        // already set, since field initializers run before the constructor body.
        addAllListeners();
    }
    public void setData(Object xData) {
        super.setData(xData);
        // JCheckBox.setSelected fires no ActionEvent, so filling the check box here does not call
        // onDataChanged.
        m_xOnlineOnlyCheck.setSelected(m_xData.getOnlineOnly());
        m_xDirSetEditor.setValue(m_xData.getDirSet());

        // A null or empty event set leaves the editor set empty and the label at 0/N.
        m_xCommonEventsTypesSelectedSet.clear();
        if (m_xData.getEventSet() != null && m_xData.getEventSet().size() > 0) {
            m_xCommonEventsTypesSelectedSet.addAll(m_xData.getEventSet());
        }
        printSelectedEvents();

        m_xApIdSet.clear();
        // Reset first so that a condition without access points does not keep the mask of the one
        // shown before.
        m_xApMask = new ApMask();
        m_xApFilter.setFilterId0(false);
        if (m_xData.getCustomApSet() != null && m_xData.getCustomApSet().toIntArray().length > 0) {
            for (int iApID : m_xData.getCustomApSet().toIntArray()) {
                m_xApIdSet.add(iApID);
                // A stored id 0 turns on the panel's id 0 option, e.g. mask {0, 5} gives set {0,
                // 5} with that option on.
                if (iApID == 0) m_xApFilter.setFilterId0(true);
            }
            // The mask is cloned so that editing in this window cannot alter the stored mask. If
            // the stored mask is empty, an empty mask is used.
            m_xApMask = m_xData.getCustomApSet().clone();
        }
        // The active state comes from the flag bit alone, whether or not the set has ids.
        m_xApFilter.setActive(m_xData.isSelectedApOnly());
        m_xApFilterPanel.setIdFilter(m_xApFilter);

        m_xEmpIdSet.clear();
        m_xEmpFilter.setFilterId0(false);
        // Same pattern as the access points: copy the ids and let a stored 0 turn on the id 0
        // option.
        if (m_xData.getCustomEmpSet() != null && m_xData.getCustomEmpSet().size() > 0) {
            m_xEmpIdSet.addAll(m_xData.getCustomEmpSet());
            if (m_xData.getCustomEmpSet().contains(0)) {
                m_xEmpFilter.setFilterId0(true);
            }
        }
        m_xEmpFilter.setActive(m_xData.isSelectedEmpOnly());
        m_xEmpFilterPanel.setIdFilter(m_xEmpFilter);

        m_xAlarmZoneIdSet.clear();
        m_xAlarmZoneFilter.setFilterId0(false);
        if (m_xData.getCustomAlarmZoneSet() != null && m_xData.getCustomAlarmZoneSet().size() > 0) {
            m_xAlarmZoneIdSet.addAll(m_xData.getCustomAlarmZoneSet());
            if (m_xData.getCustomAlarmZoneSet().contains(0)) {
                m_xAlarmZoneFilter.setFilterId0(true);
            }
        }
        m_xAlarmZoneFilter.setActive(m_xData.isSelectedAlarmZoneOnly());
        m_xAlarmZoneFilterPanel.setIdFilter(m_xAlarmZoneFilter);
    }

    private void onDataChanged() {
        m_xData.setOnlineOnly(m_xOnlineOnlyCheck.isSelected());
        // Every call writes all fields, not only the one whose control changed.
        m_xData.setDirSet(m_xDirSetEditor.getValue());

        m_xData.setEventSet(new HashSet<Integer>(m_xCommonEventsTypesSelectedSet));
        // The event set always counts as selected-only, so CE_SELECTED_ONLY is set on every
        // change.
        m_xData.setSelectedEventOnly(true);

        // Setting the id 0 flags after the sets are assigned changes the condition's copies and the
        // shared mask; the editor's employee and alarm zone sets are not affected.
        m_xData.setCustomApSet(m_xApMask);
        m_xData.setSelectedApOnly(m_xApFilter.isActive());
        m_xData.setAp0(m_xApFilter.getFilterId0());

        m_xData.setCustomEmpSet(new HashSet<Integer>(m_xEmpIdSet));
        m_xData.setSelectedEmpOnly(m_xEmpFilter.isActive());
        m_xData.setEmp0(m_xEmpFilter.getFilterId0());

        m_xData.setCustomAlarmZoneSet(new HashSet<Integer>(m_xAlarmZoneIdSet));
        m_xData.setSelectedAlarmZoneOnly(m_xAlarmZoneFilter.isActive());
        m_xData.setAlarmZone0(m_xAlarmZoneFilter.getFilterId0());

        // Listeners hear of every call, even one that writes back unchanged values.
        notifyListeners();
    }

    private void editApIdSet(Set<Integer> set) {
        // Builds a mask from the panel's current ids so the chooser opens with them preselected.
        ApMask xApMask = new ApMask();
        for(Integer x: set)
            xApMask.set(x);

        ApChooserFrame d = new ApChooserFrame(
                MainWindow.get(),
                Common.getStr("ReportParamPanel.ApIdFilter.EditorTitle")
        );
        d.setApMask(xApMask);
        d.setEnableApFilter(false);
        d.setPrefilter(new UserRestrictionApPrefilter());
        // Cancel leaves the set and the mask as they were and sends no change.
        if (!d.execute())
            return;
        xApMask = d.getApMask();
        if (xApMask!=null)
        {
            set.clear();
            // The panel's set is emptied and refilled from the chosen mask, e.g. choosing 3 and 7
            // leaves {3, 7}.
            xApMask.orToSet(set);
        }
        // onDataChanged then passes this same object to the condition.
        m_xApMask = xApMask;
        onDataChanged();

    }
    /**
     * One callback serves all three filter panels, so a change in any of them rewrites every field
     * of the condition.
     */
    private Notifier.Callback m_xSetListener = new Notifier.Callback() {
        public void call() {
            onDataChanged();
        }
    };

    private void onSelectedEventsButtonClick(){
        // Ids and names go into parallel arrays in iteration order, so index i pairs one id with
        // its name.
        int[] iEventsIDs = new int[CommonEventType.getAll().size()];
        String[] sEventsNames = new String[CommonEventType.getAll().size()];
        int index = 0;
        for(CommonEventType ce : CommonEventType.getAll()) {
            iEventsIDs[index] = ce.getId();
            sEventsNames[index] = ce.getName();
            index++;
        }
        OptionsChooserDialog dlg = new OptionsChooserDialog(
                MainWindow.get(),
                Common.getStr("CondCEEditor.CETypesSelectorDialog.Title"),
                iEventsIDs,
                sEventsNames);
        // The dialog opens with the current selection; cancel leaves the selection, the label and
        // the condition unchanged.
        if (dlg.execute(m_xCommonEventsTypesSelectedSet.toArray(new Integer[m_xCommonEventsTypesSelectedSet.size()]))){
            m_xCommonEventsTypesSelectedSet.clear();
            // The result replaces the whole selection, e.g. picking 2 of 12 types shows 2/12.
            for(int selectedId: dlg.getSelectedIdArray())   m_xCommonEventsTypesSelectedSet.add(selectedId);
            printSelectedEvents();
            onDataChanged();
        }
    }
    private void printSelectedEvents(){
        m_xEventsLabel.setText("" + m_xCommonEventsTypesSelectedSet.size() +"/" + CommonEventType.getAll().size());
    }
    private EditorListener m_xEditorListener = new EditorListener() {
        public void onDataChanged() {
            // Qualified because an unqualified onDataChanged() here would call this listener's own
            // method again.
            CondCEEditor.this.onDataChanged();
        }
    };
    private ActionListener m_xActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent xEvent) {
            onDataChanged();
        }
    };

    private void editAlarmZoneIdSet(Set<Integer> set) {
        // The chooser edits the passed set in place.
        AlarmChooserFrame.execute(
                MainWindow.get(),
                Common.getStr("ReportsTab.EditAlarmSetTitle"),
                set
        );
        // Only push the data when the edited zones differ from the stored ones
        if ( !m_xAlarmZoneIdSet.equals(m_xData.getCustomAlarmZoneSet()) ) {
            onDataChanged();
        }
    }

    /**
     * Uses the same listener instances addAllListeners registers, so the pair can detach and
     * reattach them.
     */
    public void removeAllListeners() {
        m_xApFilterPanel.removeNotifierListener(m_xSetListener);
        m_xEmpFilterPanel.removeNotifierListener(m_xSetListener);
        m_xAlarmZoneFilterPanel.removeNotifierListener(m_xSetListener);
        m_xDirSetEditor.removeListener(m_xEditorListener);
        m_xOnlineOnlyCheck.removeActionListener(m_xActionListener);
    }
    public void addAllListeners() {
        m_xApFilterPanel.addNotifierListener(m_xSetListener);
        m_xEmpFilterPanel.addNotifierListener(m_xSetListener);
        m_xAlarmZoneFilterPanel.addNotifierListener(m_xSetListener);
        m_xDirSetEditor.addListener(m_xEditorListener);
        m_xOnlineOnlyCheck.addActionListener(m_xActionListener);
    }
}
