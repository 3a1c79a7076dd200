/*
 * Swing form that edits EmpLocationSettings, laid out as one GridBagLayout column in rows 0 to 9.
 * setDataImplementation loads a settings object mostly through doClick on the sort controls, so
 * the listeners that react to the user also set which sub-controls are visible and pick the
 * default radio button. getData reads every control back into a new settings object and combines
 * checkbox and radio states into the sort flags. Each change in a child panel or button is
 * forwarded to notifyNotifierListeners. showTimeMoment, fixed at construction, decides whether the
 * time-moment choice is shown and honoured.
 */
package com.zennenia.tc.reportstab.reports.emplocation;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.SideParamTypesPanel;
import com.zennenia.tc.reports.fw2.TimeBeforePanel;
import com.zennenia.tc.reports.fw2.TimeMomentPanel;
import com.zennenia.tc.reportstab.reports.paylog.IdParamPanel;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class EmpLocationSettingsEditor extends SwingPanelDataEditor<EmpLocationSettings> {
    private final TimeMomentPanel timeMomentPanel;
    private final TimeBeforePanel timeBeforePanel;
    private final IdParamPanel empFilterPanel;
    private final IdParamPanel zoneFilterPanel;
    private final SideParamTypesPanel sideParamTypesPanel;
    private final JCheckBox sortByAdditionalCheckBox;
    private final JRadioButton sortByZoneRadioButton;
    private final JRadioButton sortByDepartmentRadioButton;
    private final JCheckBox sortByZoneTypeCheckBox;
    private final JCheckBox showDepartmentFullPathWhenSortByDepartment;
    private final JPanel additionalSortingPanel;

    /**
     * When false, the time-moment panel is never added to the form, and setDataImplementation
     * forces the moment to now whatever the loaded flag says.
     */
    private boolean showTimeMoment = false;

    /**
     * Shows the time-moment panel, so the current date passed here is never applied; the datetime
     * is used only when the panel is hidden.
     */
    public EmpLocationSettingsEditor() {
        this(true, new Date());
    }
    public EmpLocationSettingsEditor(boolean showTimeMoment, Date datetime) {
        setLayout(new GridBagLayout());
        setAlignmentX(Component.LEFT_ALIGNMENT);

        // Time params panel
        timeMomentPanel = new TimeMomentPanel(Common.getStr("EmpLocationReportParamPanel.TimeMoment.Title"));
        timeMomentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.showTimeMoment = showTimeMoment;
        if (showTimeMoment) {
            this.add(timeMomentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                    , GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(10, 5, 0, 5), 0, 0));
        } else {
            // The hidden panel is still created and preset to now with the given datetime, because
            // getData reads the moment flags and date from it either way.
            timeMomentPanel.setMomentNow(true);
            timeMomentPanel.setDatetime(datetime);
        }

        timeBeforePanel = new TimeBeforePanel(Common.getStr("TimeMomentPanel.HowLongAgo"));
        timeBeforePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.add(timeBeforePanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(10, 5, 0, 5), 0, 0));

        // Each edit opens a fresh EmpFilterEditor on the current id set.
        empFilterPanel = new IdParamPanel(Common.getStr("EmpLocationReportParamPanel.EmpIdFilter.Title"),
                set -> (new IdFilterParamPanel.EmpFilterEditor(null)).onEditIdSetFunc(set));
        empFilterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.add(empFilterPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 0, 5), 0, 0));

        // Each edit opens a fresh ZoneFilterEditor on the current id set.
        zoneFilterPanel = new IdParamPanel(Common.getStr("EmpLocationReportParamPanel.ZoneIdFilter.Title"),
                null, set -> (new IdFilterParamPanel.ZoneFilterEditor()).onEditIdSetFunc(set));
        zoneFilterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.add(zoneFilterPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 0, 5), 0, 0));

        JLabel sortByLabel = new JLabel(Common.getStr("EmpLocationSettingsEditor.GroupOptions.Title"));
        sortByLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.add(sortByLabel, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 5, 0, 5), 0, 0));

        sortByZoneTypeCheckBox = new JCheckBox(Common.getStr("EmpLocationSettingsEditor.GroupOptions.0"));
        sortByZoneTypeCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.add(sortByZoneTypeCheckBox, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 25, 0, 5), 0, 0));

        sortByAdditionalCheckBox = new JCheckBox(Common.getStr("EmpLocationSettingsEditor.GroupOptions.1"));
        sortByAdditionalCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.add(sortByAdditionalCheckBox, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 25, 0, 5), 0, 0));
        // Registered before the notifier listener below, which therefore runs first; the handler
        // notifies again once a radio default is chosen.
        sortByAdditionalCheckBox.addActionListener(e -> onSortByAdditionalCheckBoxClicked());

        additionalSortingPanel = new JPanel();
        additionalSortingPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        additionalSortingPanel.setLayout(new GridBagLayout());
        this.add(additionalSortingPanel, new GridBagConstraints(0, 7, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 25, 0, 5), 0, 0));
        // Hidden until the additional grouping checkbox is selected;
        // onSortByAdditionalCheckBoxClicked switches it.
        additionalSortingPanel.setVisible(false);

        sortByZoneRadioButton = new JRadioButton(Common.getStr("EmpLocationSettingsEditor.GroupOptions.1.0"));
        sortByZoneRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        additionalSortingPanel.add(sortByZoneRadioButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 25, 0, 5), 0, 0));
        sortByZoneRadioButton.addActionListener(e -> onSortByZoneRadioButtonClicked());

        sortByDepartmentRadioButton = new JRadioButton(Common.getStr("EmpLocationSettingsEditor.GroupOptions.1.1"));
        sortByDepartmentRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        additionalSortingPanel.add(sortByDepartmentRadioButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 25, 0, 5), 0, 0));
        sortByDepartmentRadioButton.addActionListener(e -> onSortByDepartmentRadioButtonClicked());

        showDepartmentFullPathWhenSortByDepartment = new JCheckBox(Common.getStr("EmpLocationSettingsEditor.GroupOptions.DepartmentFullPath"));
        showDepartmentFullPathWhenSortByDepartment.setAlignmentX(Component.LEFT_ALIGNMENT);
        additionalSortingPanel.add(showDepartmentFullPathWhenSortByDepartment, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 35, 0, 5), 0, 0));
        // Hidden until the department radio button is chosen by a click.
        showDepartmentFullPathWhenSortByDepartment.setVisible(false);

        // The group lets at most one radio button be selected, which keeps the zone and department
        // flags in getData mutually exclusive. The group starts with neither button selected.
        ButtonGroup group = new ButtonGroup();
        group.add(sortByZoneRadioButton);
        group.add(sortByDepartmentRadioButton);

        sideParamTypesPanel = new SideParamTypesPanel();
        sideParamTypesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.add(sideParamTypesPanel, new GridBagConstraints(0, 8, 1, 1, 1.0, 0.0
                , GridBagConstraints.FIRST_LINE_START, 0, new Insets(10, 5, 10, 5), 0, 0));

        // This spacer is the only component with vertical weight, so spare height goes to this
        // last row and the controls stay packed at the top.
        var spacePanel = new JLabel();
        this.add(spacePanel, new GridBagConstraints(0, 9, 1, 1, 1.0, 1.0
                , GridBagConstraints.FIRST_LINE_START, 0, new Insets(10, 5, 100, 5), 0, 0));

        // Subscribe on change event
        timeMomentPanel.addNotifierListener(this::notifyNotifierListeners);
        timeBeforePanel.addNotifierListener(this::notifyNotifierListeners);
        empFilterPanel.addNotifierListener(this::notifyNotifierListeners);
        zoneFilterPanel.addNotifierListener(this::notifyNotifierListeners);
        sideParamTypesPanel.addNotifierListener(this::notifyNotifierListeners);
        // Only user clicks and doClick fire these action events. setSelected, as used in
        // onSortByAdditionalCheckBoxClicked, fires none, which is why that handler notifies on its
        // own.
        showDepartmentFullPathWhenSortByDepartment.addActionListener(e -> notifyNotifierListeners());
        sortByAdditionalCheckBox.addActionListener(e -> notifyNotifierListeners());
        sortByZoneTypeCheckBox.addActionListener(e -> notifyNotifierListeners());
        sortByZoneRadioButton.addActionListener(e -> notifyNotifierListeners());
        sortByDepartmentRadioButton.addActionListener(e -> notifyNotifierListeners());
    }

    /**
     * Works from a freshly built editor: each doClick toggles a control from its unchecked start
     * and runs its listeners as a user click would, so visibility and the default radio follow.
     */
    @Override
    public void setDataImplementation(EmpLocationSettings data) {
        //timeMomentPanel
        if (data.allowTimeInMinutes != 0) {
            timeBeforePanel.setSelectedNotIncludeObjectsWithoutRecentEntries();
            timeBeforePanel.setAllowTimeFromMinutes(data.allowTimeInMinutes);
        }
        // With the moment panel hidden, the moment stays now whatever the data says.
        timeMomentPanel.setMomentNow(showTimeMoment ? data.isNowTimeSelected : true);
        timeMomentPanel.setDatetime(data.timeDate);

        // Sorting
        if (!data.isSortByEmp) {
            if (data.isSortByZoneType)
                sortByZoneTypeCheckBox.doClick();

            if (data.isSortByZone || data.isSortByDepartment) {
                // The click shows the sub-panel and selects the zone button, since no radio is
                // selected yet. Example: for department data, the zone button is selected first.
                // The department click then moves the selection and reveals the full-path
                // checkbox, which is clicked only if isDepartmentFullPath is set.
                sortByAdditionalCheckBox.doClick();
                if (data.isSortByZone)
                    sortByZoneRadioButton.doClick();
                if (data.isSortByDepartment) {
                    sortByDepartmentRadioButton.doClick();
                    if (data.isDepartmentFullPath)
                        showDepartmentFullPathWhenSortByDepartment.doClick();
                }
            }
        }

        // SideParams
        sideParamTypesPanel.setSideParamIdx(data.sideParamIdx);

        //empFilterPanel
        if (data.empFilter != null) {
            // A null filter leaves the panel's current contents; the zone filter below is handled
            // the same way.
            empFilterPanel.setData(data.empFilter);
        }
        //zoneFilterPanel
        if (data.zoneFilter != null) {
            zoneFilterPanel.setData(data.zoneFilter);
        }
    }

    @Override
    public EmpLocationSettings getData() {
        // The radio selection survives unchecking the additional checkbox, so each radio flag is
        // ANDed with it. Example: zone type checked and additional unchecked, with department
        // still selected, gives isSortByEmp false, isSortByZone false, isSortByDepartment false,
        // isSortByZoneType true and isDepartmentFullPath false. isExternalSource is always false.
        return new EmpLocationSettings(timeMomentPanel.isNowSelected(), timeMomentPanel.isSpecSelected()
                , timeMomentPanel.getDate(), timeBeforePanel.getAllowTimeInMinutes()
                , !sortByZoneTypeCheckBox.isSelected() && !sortByAdditionalCheckBox.isSelected()
                , sortByZoneRadioButton.isSelected() && sortByAdditionalCheckBox.isSelected()
                , sortByDepartmentRadioButton.isSelected() && sortByAdditionalCheckBox.isSelected()
                , sortByZoneTypeCheckBox.isSelected()
                , sideParamTypesPanel.getSideParamIdx(), empFilterPanel.getData(), zoneFilterPanel.getData()
                , false
                , showDepartmentFullPathWhenSortByDepartment.isSelected() && sortByAdditionalCheckBox.isSelected()
                && sortByDepartmentRadioButton.isSelected());
    }

    /**
     * Replaces the time-before panel's title after construction.
     */
    public void setTimeBeforePanelTitle(String title) {
        timeBeforePanel.setTitle(title);
    }

    private void onSortByDepartmentRadioButtonClicked() {
        // Runs only on a click or doClick of the department button, so the full-path checkbox
        // appears as soon as department grouping is chosen.
        showDepartmentFullPathWhenSortByDepartment.setVisible(sortByDepartmentRadioButton.isSelected());
    }

    private void onSortByZoneRadioButtonClicked() {
        // Selecting zone hides the full-path checkbox. Its checked state is kept, but getData
        // ignores it unless department is selected.
        showDepartmentFullPathWhenSortByDepartment.setVisible(!sortByZoneRadioButton.isSelected());
    }

    /**
     * Shows or hides the radio sub-panel to match the checkbox. If neither radio is selected, as
     * on the first check, zone becomes the default through setSelected. That fires no action
     * event, so the zone handler does not run, and the notification is sent here instead.
     */
    private void onSortByAdditionalCheckBoxClicked() {
        additionalSortingPanel.setVisible(sortByAdditionalCheckBox.isSelected());
        if (!sortByDepartmentRadioButton.isSelected() && !sortByZoneRadioButton.isSelected()) {
            sortByZoneRadioButton.setSelected(true);
            notifyNotifierListeners();
        }
    }
}
