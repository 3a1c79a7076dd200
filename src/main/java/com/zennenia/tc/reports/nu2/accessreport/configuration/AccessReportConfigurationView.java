/*
 * A Swing panel that lays out the configuration form in a single MigLayout column and gives the
 * presenter narrow getters, setters and listener hooks. The date section pairs two grouped radio
 * buttons with a date picker. Below it come the personnel and access point buttons, four column
 * check boxes and the side parameter chooser. Texts are read from Common.getStr keys once at
 * construction, and readDraft collects every input into one draft snapshot.
 */
package com.zennenia.tc.reports.nu2.accessreport.configuration;

import com.zennenia.tc.Common;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesChooser;
import com.zennenia.tc.tools.SpnxDatePicker;

import java.util.Date;
import java.util.LinkedHashSet;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class AccessReportConfigurationView extends JPanel {
    private JLabel reportDateLabel;
    private JRadioButton currentDateRadioButton;
    private JRadioButton specifiedDateRadioButton;
    private SpnxDatePicker reportDateChooser;

    private JLabel requiredParametersLabel;
    private JButton selectPersonalButton;
    private JButton selectAccessPointButton;

    private JLabel optionalParametersLabel;
    private JLabel includeColumnsLabel;
    private JCheckBox departmentCheckBox;
    private JCheckBox departmentFoldingCheckBox;
    private JCheckBox positionCheckBox;
    private JCheckBox persNumberCheckBox;

    private JLabel sideParamLabel;
    private SideParamTypesChooser sideParamChooserPanel;

    /**
     * initLocale must follow initLayout, because it sets texts on components that initLayout
     * creates.
     */
    public AccessReportConfigurationView() {
        initLayout();
        initLocale();
    }

    /**
     * Adds components in display order; with wrap 1 each add starts a new row, while the inner
     * date panel uses two columns so the specified-date button and the picker share a row.
     */
    private void initLayout() {
        setLayout(new MigLayout("fill, wrap 1"));

        // ins 0 removes the inner panel's insets so it lines up with the outer column; hidemode 3
        // lets hidden components take no space.
        JPanel reportDatePanel = new JPanel(new MigLayout("ins 0 0 0 0, wrap 2, hidemode 3"));

        reportDateLabel = new JLabel();
        reportDatePanel.add(reportDateLabel, "span 2");

        currentDateRadioButton = new JRadioButton();
        // span 2 gives the current-date button a full row of its own.
        reportDatePanel.add(currentDateRadioButton, "gapleft 10, span 2");

        specifiedDateRadioButton = new JRadioButton();
        reportDatePanel.add(specifiedDateRadioButton, "gapleft 10");

        reportDateChooser = new SpnxDatePicker(true, false);
        // The trailing ! fixes the picker width at 100 pixels.
        reportDatePanel.add(reportDateChooser, "w 100!");

        // Grouping makes the two date options mutually exclusive, so selecting one clears the
        // other.
        ButtonGroup dateButtonGroup = new ButtonGroup();

        dateButtonGroup.add(currentDateRadioButton);
        dateButtonGroup.add(specifiedDateRadioButton);

        add(reportDatePanel, "gapbottom 5");

        requiredParametersLabel = new JLabel();
        add(requiredParametersLabel);

        selectPersonalButton = new JButton();
        add(selectPersonalButton, "gapbottom 5");

        selectAccessPointButton = new JButton();
        add(selectAccessPointButton, "gapbottom 5");

        optionalParametersLabel = new JLabel();
        add(optionalParametersLabel);

        includeColumnsLabel = new JLabel();
        add(includeColumnsLabel);

        departmentCheckBox = new JCheckBox();
        add(departmentCheckBox, "gapleft 10");

        departmentFoldingCheckBox = new JCheckBox();
        // hidemode 3 collapses this row when the presenter hides the folding box, so the position
        // box moves up.
        add(departmentFoldingCheckBox, "gapleft 10, hidemode 3");

        positionCheckBox = new JCheckBox();
        add(positionCheckBox, "gapleft 10");

        persNumberCheckBox = new JCheckBox();
        add(persNumberCheckBox, "gapleft 10");

        sideParamLabel = new JLabel();
        add(sideParamLabel);

        // The chooser offers side parameter types of the PERSONAL table.
        sideParamChooserPanel = new SideParamTypesChooser(SideParamType.TableId.PERSONAL);

        // Fixes the chooser width at 300 pixels.
        add(sideParamChooserPanel, "w 300!");
    }

    private void initLocale() {
        reportDateLabel.setText(Common.getStr("AccessReportConfiguration.ReportDate.Title"));
        currentDateRadioButton.setText(Common.getStr("AccessReportConfiguration.ReportDate.Current"));
        specifiedDateRadioButton.setText(Common.getStr("AccessReportConfiguration.ReportDate.Specified"));

        requiredParametersLabel.setText(Common.getStr("AccessReportConfiguration.RequiredParameters.Title"));
        selectPersonalButton.setText(Common.getStr("AccessReportConfiguration.Personal.Select"));
        selectAccessPointButton.setText(Common.getStr("AccessReportConfiguration.AccessPoint.Select"));

        optionalParametersLabel.setText(Common.getStr("AccessReportConfiguration.OptionalParameters.Title"));
        includeColumnsLabel.setText(Common.getStr("AccessReportConfiguration.Columns.Title"));
        departmentCheckBox.setText(Common.getStr("AccessReportConfiguration.Columns.Department"));
        departmentFoldingCheckBox.setText(Common.getStr("AccessReportConfiguration.Columns.DepartmentFolding"));
        positionCheckBox.setText(Common.getStr("AccessReportConfiguration.Columns.Position"));
        persNumberCheckBox.setText(Common.getStr("AccessReportConfiguration.Columns.PersNumber"));
        sideParamLabel.setText(Common.getStr("AccessReportConfiguration.SideParams.Title"));
    }

    /**
     * Action listeners fire on user clicks, not on programmatic setSelected, so setUpView's
     * defaults do not trigger the presenter's handlers.
     */
    void addCurrentDateSelectedListener(Runnable listener) {
        currentDateRadioButton.addActionListener(e -> listener.run());
    }

    void addSpecifiedDateSelectedListener(Runnable listener) {
        specifiedDateRadioButton.addActionListener(e -> listener.run());
    }

    boolean isCurrentDateSelected() {
        return currentDateRadioButton.isSelected();
    }

    void setCurrentDateSelected() {
        currentDateRadioButton.setSelected(true);
    }

    void setSpecifiedDateUnselected() {
        specifiedDateRadioButton.setSelected(false);
    }

    /**
     * Null when the picker holds no date; the presenter uses it only when the specified-date
     * option is on.
     */
    @Nullable Date getReportDate() {
        return reportDateChooser.getSelectedDate();
    }

    void setReportDate(Date date) {
        reportDateChooser.setSelectedDate(date);
    }

    void setReportDateChooserEnabled(boolean enabled) {
        reportDateChooser.setEnabled(enabled);
    }

    void addSelectAccessObjectsClickListener(Runnable listener) {
        selectPersonalButton.addActionListener(e -> listener.run());
    }

    void addSelectAccessPointsClickListener(Runnable listener) {
        selectAccessPointButton.addActionListener(e -> listener.run());
    }

    boolean isSelectedDepartmentCheckBox() {
        return departmentCheckBox.isSelected();
    }

    void setSelectedDepartmentCheckBox(boolean selected) {
        departmentCheckBox.setSelected(selected);
    }

    /**
     * This fires on user clicks only, so setSelectedDepartmentCheckBox does not update the folding
     * box's visibility.
     */
    void addDepartmentColumnChangeListener(Runnable listener) {
        departmentCheckBox.addActionListener(e -> listener.run());
    }

    boolean isSelectedDepartmentFoldingCheckBox() {
        return departmentFoldingCheckBox.isSelected();
    }

    void setSelectedDepartmentFoldingCheckBox(boolean selected) {
        departmentFoldingCheckBox.setSelected(selected);
    }

    /**
     * Hiding leaves the selected state unchanged, so readDraft can still report folding as on.
     */
    void setVisibleDepartmentFoldingCheckBox(boolean visible) {
        departmentFoldingCheckBox.setVisible(visible);
    }

    boolean isSelectedPositionCheckBox() {
        return positionCheckBox.isSelected();
    }

    void setSelectedPositionCheckBox(boolean selected) {
        positionCheckBox.setSelected(selected);
    }

    boolean isSelectedPersNumberCheckBox() {
        return persNumberCheckBox.isSelected();
    }

    void setSelectedPersNumberCheckBox(boolean selected) {
        persNumberCheckBox.setSelected(selected);
    }

    /**
     * Order matters here: it is carried through the draft into the final configuration.
     */
    LinkedHashSet<Integer> getSelectedSideParamIdOrderedSet() {
        return sideParamChooserPanel.getSideParamsIdx();
    }

    /**
     * Passes a copy, so the chooser never holds the caller's set.
     */
    void setSelectedSideParams(LinkedHashSet<Integer> selection) {
        sideParamChooserPanel.setParamsIdxSet(new LinkedHashSet<>(selection));
    }

    /**
     * Sets how many side parameters the chooser allows; the presenter passes the model's limit of
     * five.
     */
    void setSideParamTypesChooserLimit(int maxSideParams) {
        sideParamChooserPanel.setLimit(maxSideParams);
    }

    /**
     * Snapshots all inputs at once; the picker's date is included even when the current-date
     * option is on, and the presenter then ignores it.
     */
    AccessReportConfigurationDraft readDraft() {
        return new AccessReportConfigurationDraft(
                isCurrentDateSelected(),
                getReportDate(),
                isSelectedDepartmentCheckBox(),
                isSelectedDepartmentFoldingCheckBox(),
                isSelectedPositionCheckBox(),
                isSelectedPersNumberCheckBox(),
                getSelectedSideParamIdOrderedSet());
    }
}
