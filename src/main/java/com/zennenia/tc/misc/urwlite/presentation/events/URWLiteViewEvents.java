package com.zennenia.tc.misc.urwlite.presentation.events;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.action.EmpsAndDepsChooser;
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
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import raven.datetime.event.DateSelectionListener;

/**
 * Options of the work-time lite report sent by an e-mail event action: the panel of the reports
 * tab with the employee selection held in place instead of a dialog. It has no logic of its own;
 * URWLitePresenterEvents drives it, and it notifies its listeners on every edit.
 */
@SuppressWarnings("serial")
public class URWLiteViewEvents extends JPanel implements Notifier {
    /**
     * Each field pairs with one label key set in initLocale and with package-private accessors for
     * the presenter.
     */
    private JLabel periodLabel;
    private FilterableComboBox periodComboBox;

    private JLabel periodLabelFrom;
    private SpnxDatePicker fromDateChooser;

    private JLabel periodLabelTo;
    private SpnxDatePicker toDateChooser;

    private JLabel personalLabel;
    private EmpsAndDepsChooser empChooser;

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

    public URWLiteViewEvents() {
        // initLocale sets texts on components created by initLayout, so it must run second.
        initLayout();
        initLocale();
    }

    private void initLayout() {
        // wrap 1 places every added component on its own row.
        setLayout(new MigLayout("fill, wrap 1"));

        // hidemode 3: the hidden date rows take no space
        JPanel periodPanel = new JPanel(new MigLayout("ins 0 0 0 0, wrap 2, hidemode 3"));

        periodLabel = new JLabel();
        periodPanel.add(periodLabel);

        periodComboBox = new FilterableComboBox();
        // "w 200!" fixes minimum, preferred and maximum width at 200, so the combo box and both
        // pickers line up.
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

        personalLabel = new JLabel();
        add(personalLabel);

        empChooser = new EmpsAndDepsChooser();
        add(empChooser, "gapbottom 5");

        includeColumnsLabel = new JLabel();
        add(includeColumnsLabel);

        departmentCheckBox = new JCheckBox();
        // Indents the column checkboxes under their title label.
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

        sideParamChooserPanel = new SideParamTypesChooser(SideParamType.TableId.PERSONAL);
        add(sideParamChooserPanel, "w 200!");
    }

    private void initLocale() {
        periodLabel.setText(Common.getStr("PeriodType"));
        periodLabelFrom.setText(Common.getStr("PeriodType.FIXED_PERIOD.From"));
        periodLabelTo.setText(Common.getStr("PeriodType.FIXED_PERIOD.Before"));
        personalLabel.setText(Common.getStr("ReportsTab.personal"));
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

    void setModelToPeriodComboBox(DefaultComboBoxModel<PeriodTypeURW> model) {
        periodComboBox.setModel(model);
    }

    /** TODAY while nothing is selected. */
    PeriodTypeURW getSelectedItemFromPeriodComboBox() {
        // The cast expects the model to hold only PeriodTypeURW values, as set through
        // setModelToPeriodComboBox.
        PeriodTypeURW periodType = (PeriodTypeURW) periodComboBox.getSelectedItem();
        return (periodType != null) ? periodType : PeriodTypeURW.TODAY;
    }

    void setSelectedValueToPeriodComboBox(PeriodTypeURW periodType) {
        periodComboBox.setSelectedItem(periodType);
    }

    /**
     * These four setters show or hide the date rows; with hidemode 3 a hidden row leaves no gap.
     */
    void setVisiblePeriodLabelFrom(boolean visible) {
        periodLabelFrom.setVisible(visible);
    }

    void setVisibleFromDateChooser(boolean visible) {
        fromDateChooser.setVisible(visible);
    }

    void setVisiblePeriodLabelTo(boolean visible) {
        periodLabelTo.setVisible(visible);
    }

    void setVisibleToDateChooser(boolean visible) {
        toDateChooser.setVisible(visible);
    }

    Date getDateFromDateChooser() {
        return fromDateChooser.getSelectedDate();
    }

    void setDateForFromDateChooser(Date date) {
        fromDateChooser.setSelectedDate(date);
    }

    Date getDateToDateChooser() {
        return toDateChooser.getSelectedDate();
    }

    void setDateForToDateChooser(Date date) {
        toDateChooser.setSelectedDate(date);
    }

    void addDateSelectionListenerFromDatePicker(DateSelectionListener listener) {
        // The listener goes to the inner date picker, not to the SpnxDatePicker wrapper.
        fromDateChooser.getDatePicker().addDateSelectionListener(listener);
    }

    void addDateSelectionListenerToDatePicker(DateSelectionListener listener) {
        toDateChooser.getDatePicker().addDateSelectionListener(listener);
    }

    void addNotifyListenerToEmpChooser(Notifier.Callback callback) {
        // The chooser's event is dropped; the callback gets no argument.
        empChooser.addListener(e -> callback.call());
    }

    Vector<Integer> getPersonalSelection() {
        return empChooser.getEmpsDepsIDs();
    }

    void setPersonalSelection(Vector<Integer> ids) {
        empChooser.setEmpsDepsIDs(ids);
    }

    boolean isSelectedDepartmentCheckBox() {
        return departmentCheckBox.isSelected();
    }

    void addActionListenerToDepartmentCheckBox(ActionListener actionListener) {
        departmentCheckBox.addActionListener(actionListener);
    }

    /**
     * JCheckBox.setSelected fires no ActionEvent, so restoring saved values here does not reach
     * listeners added by the add...CheckBox methods.
     */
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

    void setSideParamTypesChooserLimit(int limit) {
        sideParamChooserPanel.setLimit(limit);
    }

    LinkedHashSet<Integer> getSelectedSideParams() {
        return sideParamChooserPanel.getSideParamsIdx();
    }

    void addNotifyListenerToSideParamsPanel(Notifier.Callback callback) {
        sideParamChooserPanel.addNotifierListener(callback);
    }

    /** The chooser keeps a LinkedHashSet; a selection of another Set type is copied into one. */
    void setSelectedSideParams(Set<Integer> selection) {
        // null is passed on as null. A copy keeps the iteration order of the given set.
        sideParamChooserPanel.setParamsIdxSet(selection == null || selection instanceof LinkedHashSet
                ? (LinkedHashSet<Integer>) selection : new LinkedHashSet<>(selection));
    }
}
