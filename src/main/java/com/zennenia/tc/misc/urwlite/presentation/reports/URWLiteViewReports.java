/*
 * Builds the Swing panel for the report's parameters: a period selector with optional from/to date
 * pickers, a personnel button, column checkboxes and a side-parameter chooser. The constructor
 * lays out the components and then sets their localized texts, in that order because initLocale
 * uses the fields that initLayout creates. The rest is a thin surface through which the presenter
 * reads, sets, shows or hides each widget and attaches listeners. The panel keeps no state beyond
 * its components.
 */
package com.zennenia.tc.misc.urwlite.presentation.reports;

import com.zennenia.tc.Common;
import com.zennenia.tc.misc.urwlite.model.PeriodTypeURW;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesChooser;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.event.ActionListener;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Widget accessors are package-private, so only classes in this package can call them.
 */
public class URWLiteViewReports extends JPanel {
    private JLabel periodLabel;
    private FilterableComboBox periodComboBox;

    private JLabel periodLabelFrom;
    private SpnxDatePicker fromDateChooser;

    private JLabel periodLabelTo;
    private SpnxDatePicker toDateChooser;

    private JButton selectPersonal;

    private JLabel includeColumnsLabel;
    private JCheckBox departmentCheckBox;
    private JCheckBox positionCheckBox;
    private JCheckBox persNumberCheckBox;
    private JCheckBox emailCheckBox;
    private JCheckBox phoneCheckBox;
    private JCheckBox telegramCheckBox;
    private JCheckBox maxCheckBox;
    private JLabel sideParamLabel;
    private SideParamTypesChooser sideParamChooserPanel;

    public URWLiteViewReports() {
        initLayout();
        initLocale();
    }

    private void initLayout() {
        // One column, so each add below starts a new row.
        setLayout(new MigLayout("fill, wrap 1"));

        // hidemode 3 makes hidden components take no space, so hiding the from/to rows collapses
        // them instead of leaving gaps. wrap 2 pairs each label with the control added after it.
        JPanel periodPanel = new JPanel(new MigLayout("ins 0 0 0 0, wrap 2, hidemode 3"));

        periodLabel = new JLabel();
        periodPanel.add(periodLabel);

        periodComboBox = new FilterableComboBox();
        // w 200! fixes the width at 200 pixels whatever the content.
        periodPanel.add(periodComboBox, "w 200!");

        periodLabelFrom = new JLabel();
        periodPanel.add(periodLabelFrom);

        fromDateChooser = new SpnxDatePicker(true, false);
        periodPanel.add(fromDateChooser, "w 200!");

        periodLabelTo = new JLabel();
        periodPanel.add(periodLabelTo);

        toDateChooser = new SpnxDatePicker(true, false);
        periodPanel.add(toDateChooser, "w 200!");

        add(periodPanel, "gapbottom 5");

        selectPersonal = new JButton();
        add(selectPersonal, "gapbottom 5");

        includeColumnsLabel = new JLabel();
        add(includeColumnsLabel);

        departmentCheckBox = new JCheckBox();
        // Each checkbox is indented 10 pixels under the columns label.
        add(departmentCheckBox, "gapleft 10");

        positionCheckBox = new JCheckBox();
        add(positionCheckBox, "gapleft 10");

        persNumberCheckBox = new JCheckBox();
        add(persNumberCheckBox, "gapleft 10");

        emailCheckBox = new JCheckBox();
        add(emailCheckBox, "gapleft 10");

        phoneCheckBox = new JCheckBox();
        add(phoneCheckBox, "gapleft 10");

        telegramCheckBox = new JCheckBox();
        add(telegramCheckBox, "gapleft 10");

        maxCheckBox = new JCheckBox();
        add(maxCheckBox, "gapleft 10");

        sideParamLabel = new JLabel();
        add(sideParamLabel);

        // Offers side parameters of the PERSONAL table only.
        sideParamChooserPanel = new SideParamTypesChooser(SideParamType.TableId.PERSONAL);
        add(sideParamChooserPanel, "w 200!");
    }

    private void initLocale() {
        // Texts are looked up by key through Common.getStr; the from/to labels reuse the
        // FIXED_PERIOD keys.
        periodLabel.setText(Common.getStr("PeriodType"));
        periodLabelFrom.setText(Common.getStr("PeriodType.FIXED_PERIOD.From"));
        periodLabelTo.setText(Common.getStr("PeriodType.FIXED_PERIOD.Before"));
        selectPersonal.setText(Common.getStr("ReportsTab.personal"));
        includeColumnsLabel.setText(Common.getStr("WorkUniversalLiteReport.Columns.Title"));
        departmentCheckBox.setText(Common.getStr("WorkUniversalLiteReport.Columns.Department"));
        positionCheckBox.setText(Common.getStr("WorkUniversalLiteReport.Columns.Position"));
        persNumberCheckBox.setText(Common.getStr("WorkUniversalLiteReport.Columns.PersNumber"));
        emailCheckBox.setText(Common.getStr("WorkUniversalLiteReport.Columns.Email"));
        phoneCheckBox.setText(Common.getStr("WorkUniversalLiteReport.Columns.Phone"));
        telegramCheckBox.setText(Common.getStr("WorkUniversalLiteReport.Columns.Telegram"));
        maxCheckBox.setText(Common.getStr("WorkUniversalLiteReport.Columns.Max"));
        sideParamLabel.setText(Common.getStr("GuestReportParamPanel.Columns.Sp"));
    }

    void addActionListenerToPeriodComboBox(ActionListener actionListener) {
        periodComboBox.addActionListener(actionListener);
    }

    void setModelToPeriodComboBox(DefaultComboBoxModel<PeriodTypeURW> defaultComboBoxModel) {
        periodComboBox.setModel(defaultComboBoxModel);
    }

    /**
     * Falls back to TODAY when nothing is selected, the same default the view model uses for a
     * missing setting, so callers never get null.
     */
    PeriodTypeURW getSelectedItemFromPeriodComboBox() {
        PeriodTypeURW periodType = (PeriodTypeURW) periodComboBox.getSelectedItem();
        return (periodType != null) ? periodType : PeriodTypeURW.TODAY;
    }

    void setSelectedValueToPeriodComboBox(PeriodTypeURW periodType) {
        // The presenter calls this before any action listener is attached, so restoring the stored
        // period writes nothing back.
        periodComboBox.setSelectedItem(periodType);
    }

    void setVisiblePeriodLabelFrom(boolean visible) {
        periodLabelFrom.setVisible(visible);
    }

    void setVisibleFromDateChooser(boolean visible) {
        fromDateChooser.setVisible(visible);
    }

    Date getDateFromDateChooser() {
        return fromDateChooser.getSelectedDate();
    }

    /**
     * The presenter sets both pickers to the current date when the arbitrary period is chosen or
     * restored.
     */
    void setDateForFromDateChooser(Date date) {
        fromDateChooser.setSelectedDate(date);
    }

    void setVisiblePeriodLabelTo(boolean visible) {
        periodLabelTo.setVisible(visible);
    }

    void setVisibleToDateChooser(boolean visible) {
        toDateChooser.setVisible(visible);
    }

    /**
     * Read by getDTO, which rounds this value up only for ARBITRARY_PERIOD.
     */
    Date getDateToDateChooser() {
        return toDateChooser.getSelectedDate();
    }

    void setDateForToDateChooser(Date date) {
        toDateChooser.setSelectedDate(date);
    }

    void addActionListenerToSelectPersonalButton(ActionListener actionListener) {
        selectPersonal.addActionListener(actionListener);
    }

    boolean isSelectedDepartmentCheckBox() {
        return departmentCheckBox.isSelected();
    }
    /**
     * addActionListener adds a listener and does not replace one, so registering twice would save
     * twice per click.
     */
    void addActionListenerToDepartmentCheckBox(ActionListener actionListener) {
        departmentCheckBox.addActionListener(actionListener);
    }

    void setSelectedDepartmentCheckBox(boolean selected) {
        departmentCheckBox.setSelected(selected);
    }

    boolean isSelectedPositionCheckBox() {
        return positionCheckBox.isSelected();
    }
    void addActionListenerToPositionCheckBox(ActionListener actionListener) {
        positionCheckBox.addActionListener(actionListener);
    }

    void setSelectedPositionCheckBox(boolean selected) {
        positionCheckBox.setSelected(selected);
    }

    boolean isSelectedPersNumberCheckBox() {
        return persNumberCheckBox.isSelected();
    }
    void addActionListenerToPersNumberCheckBox(ActionListener actionListener) {
        persNumberCheckBox.addActionListener(actionListener);
    }

    void setSelectedPersNumberCheckBox(boolean selected) {
        persNumberCheckBox.setSelected(selected);
    }

    boolean isSelectedEmailCheckBox() {
        return emailCheckBox.isSelected();
    }
    void addActionListenerToEmailCheckBox(ActionListener actionListener) {
        emailCheckBox.addActionListener(actionListener);
    }

    void setSelectedEmailCheckBox(boolean selected) {
        emailCheckBox.setSelected(selected);
    }
    boolean isSelectedPhoneCheckBox() {
        return phoneCheckBox.isSelected();
    }
    void addActionListenerToPhoneCheckBox(ActionListener actionListener) {
        phoneCheckBox.addActionListener(actionListener);
    }

    void setSelectedPhoneCheckBox(boolean selected) {
        phoneCheckBox.setSelected(selected);
    }

    boolean isSelectedTelegramCheckBox() {
        return telegramCheckBox.isSelected();
    }
    void addActionListenerToTelegramCheckBox(ActionListener actionListener) {
        telegramCheckBox.addActionListener(actionListener);
    }

    void setSelectedTelegramCheckBox(boolean selected) {
        telegramCheckBox.setSelected(selected);
    }
    boolean isSelectedMaxCheckBox() {
        return maxCheckBox.isSelected();
    }
    void addActionListenerToMaxCheckBox(ActionListener actionListener) {
        maxCheckBox.addActionListener(actionListener);
    }

    void setSelectedMaxCheckBox(boolean selected) {
        maxCheckBox.setSelected(selected);
    }

    LinkedHashSet<Integer> getSelectedSideParams() {
        return sideParamChooserPanel.getSideParamsIdx();
    }

    /**
     * The callback takes no event argument; the presenter then reads the selection through
     * getSelectedSideParams.
     */
    void addNotifyListenerToSideParamsPanel(Notifier.Callback callback) {
        sideParamChooserPanel.addNotifierListener(callback);
    }

    void setSelectedSideParams(Set<Integer> selection) {
        // The raw cast needs a LinkedHashSet at runtime; any other Set implementation throws
        // ClassCastException. The presenter passes only sets from getSideParamValue or
        // getSelectedSideParams, and both are LinkedHashSet.
        sideParamChooserPanel.setParamsIdxSet((LinkedHashSet) selection);
    }
}
