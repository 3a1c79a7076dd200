/*
 * Lays out the pay log report options as a single GridBag column, the running counter y giving
 * each control its own row: four IdParamPanel filters, column checkboxes, a two-choice sort panel
 * with two totals checkboxes beneath it, and three difference-filter checkboxes. Every child's
 * notification is forwarded to this editor's own listeners. setDataImplementation copies a
 * PayLogSettings into the controls and getData reads them back into a new one, while the sort
 * choice decides whether the totals checkboxes are enabled.
 */
package com.zennenia.tc.reportstab.reports.paylog;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.pay.AccTypeSelectDialog;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.users.UserSelDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class PayLogSettingsEditor extends SwingPanelDataEditor<PayLogSettings>
{
    private final IdParamPanel userFilterPanel;
    private final IdParamPanel empFilterPanel;
    private final IdParamPanel apFilterPanel;
    private final IdParamPanel accountFilterPanel;
    private final JLabel columnTitle;
    private final JCheckBox columnUserCheck;
    private final JCheckBox columnDetailCheck;
    private final JCheckBox columnTabNumberCheck;
    private final JCheckBox columnAccountCheck;
    private final OptionsPanelV2 orderOptionsPanel;
    private final JCheckBox empTotalCheck;
    private final JCheckBox depTotalCheck;
    private final JCheckBox diffFilterDecCheck;
    private final JCheckBox diffFilterEqCheck;
    private final JCheckBox diffFilterIncCheck;

    /**
     * Constant names are what getOrderType returns and PayLogSettings.orderType stores; TIME pairs
     * with sort option index 0 and DEPARTMENTS with index 1.
     */
    public enum OrderType
    {
        TIME,
        DEPARTMENTS
    }

    public PayLogSettingsEditor()
    {
        setLayout(new GridBagLayout());

        int y = 0;
        // The user filter's editor function opens UserSelDialog over the main window with the
        // current id set; the two-argument constructor passes null id-0 text, so no id-0 checkbox
        // is shown.
        userFilterPanel = new IdParamPanel(
                Common.getStr("ReportParamPanel.UserIdFilter.Title"),
                set -> UserSelDialog.executeFunc(MainWindow.get(), set, false));
        userFilterPanel.addNotifierListener(this::notifyNotifierListeners);
        add(userFilterPanel, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 0), 0, 0));

        // The explicit null allowId0Text leaves this panel without the id-0 checkbox, the same as
        // the two-argument constructor.
        empFilterPanel = new IdParamPanel(
                Common.getStr("ReportParamPanel.EmpIdFilter.Title"), null,
                set -> new IdFilterParamPanel.EmpFilterEditor(null).onEditIdSetFunc(set));
        empFilterPanel.addNotifierListener(this::notifyNotifierListeners);
        add(empFilterPanel, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 0), 0, 0));

        // The access point filter is the only one given id-0 text, so only it shows the extra
        // checkbox.
        apFilterPanel = new IdParamPanel(
                Common.getStr("ReportParamPanel.ApIdFilter.Title"),
                Common.getStr("ReportParamPanel.ApIdFilter.Id0"),
                this::editApIdSet);
        apFilterPanel.addNotifierListener(this::notifyNotifierListeners);
        add(apFilterPanel, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 0), 0, 0));

        accountFilterPanel = new IdParamPanel(
                Common.getStr("ReportParamPanel.AccountIdFilter.Title"),
                this::editAccountIdSet);
        accountFilterPanel.addNotifierListener(this::notifyNotifierListeners);
        add(accountFilterPanel, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 0), 0, 0));

        columnTitle = new JLabel(Common.getStr("PayLogReportParamPanel.Columns.Title"));
        add(columnTitle, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 0), 0, 0));
        // All four column checkboxes start selected, so a fresh editor asks for every column.
        columnUserCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.Columns.User"));
        columnUserCheck.setSelected(true);
        columnUserCheck.addActionListener(e -> notifyNotifierListeners());
        add(columnUserCheck, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 50, 0, 0), 0, 0));
        columnTabNumberCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.Columns.TabNumber"));
        columnTabNumberCheck.setSelected(true);
        columnTabNumberCheck.addActionListener(e -> notifyNotifierListeners());
        add(columnTabNumberCheck, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 50, 0, 0), 0, 0));
        columnDetailCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.Columns.Detail"));
        columnDetailCheck.setSelected(true);
        columnDetailCheck.addActionListener(e -> notifyNotifierListeners());
        add(columnDetailCheck, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 50, 0, 0), 0, 0));
        columnAccountCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.Columns.Account"));
        columnAccountCheck.setSelected(true);
        columnAccountCheck.addActionListener(e -> notifyNotifierListeners());
        add(columnAccountCheck, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 50, 0, 0), 0, 0));

        orderOptionsPanel = new OptionsPanelV2(
                Common.getStr("PayLogReportParamPanel.SortOptions.Title"),
                new String[]
                        {
                                Common.getStr("PayLogReportParamPanel.SortOptions.0"),
                                Common.getStr("PayLogReportParamPanel.SortOptions.1")
                        });
        // The sort panel drives two listeners: one refreshes the totals checkboxes' enabled state,
        // the other forwards the change outward.
        orderOptionsPanel.addNotifierListener(this::updateTotalDataControlsState);
        orderOptionsPanel.addNotifierListener(this::notifyNotifierListeners);
        add(orderOptionsPanel, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 25, 0, 0), 0, 0));
        // The totals checkboxes start cleared; the updateTotalDataControlsState call at the end of
        // the constructor then disables them, since the sort panel preselects option 0.
        empTotalCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.EmpTotal"));
        empTotalCheck.setSelected(false);
        empTotalCheck.addActionListener(e -> notifyNotifierListeners());
        add(empTotalCheck, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 70, 0, 0), 0, 0));
        depTotalCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.DepTotal"));
        depTotalCheck.setSelected(false);
        depTotalCheck.addActionListener(e -> notifyNotifierListeners());
        add(depTotalCheck, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 70, 0, 0), 0, 0));

        // All three difference-filter checkboxes start selected.
        diffFilterDecCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.DiffFilter.Dec"));
        diffFilterDecCheck.setSelected(true);
        diffFilterDecCheck.addActionListener(e -> notifyNotifierListeners());
        add(diffFilterDecCheck, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 0), 0, 0));
        diffFilterEqCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.DiffFilter.Eq"));
        diffFilterEqCheck.setSelected(true);
        diffFilterEqCheck.addActionListener(e -> notifyNotifierListeners());
        add(diffFilterEqCheck, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 0), 0, 0));
        diffFilterIncCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.DiffFilter.Inc"));
        diffFilterIncCheck.setSelected(true);
        diffFilterIncCheck.addActionListener(e -> notifyNotifierListeners());
        add(diffFilterIncCheck, new GridBagConstraints(0, y++,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 0), 0, 0));

        updateTotalDataControlsState();
    }

    /**
     * Converts the id set to an ApMask, lets the user pick from the hardware tree with that mask
     * as the initial selection, and converts the picked leaf items back. Working on a copy leaves
     * the panel's set untouched. When the new mask equals the old one the unchanged copy is
     * returned, which equals the panel's set, so IdParamPanel fires no notification; for example,
     * input {3, 5} with a mask that comes back equal returns {3, 5}.
     */
    protected Set<Integer> editApIdSet(Set<Integer> set)
    {
        final HashSet<Integer> setCopy = new HashSet<>(set);

        ApMask xApMask = new ApMask();
        for(Integer x : setCopy)
            xApMask.set(x);
        Set<HwDataItem> resultSet = ObjectsChooser.execute(
                Common.getStr("ReportParamPanel.ApIdFilter.EditorTitle"),
                Database.getHwDataHolder().getTreeData(),
                xApMask.toHwDataSet());
        // only leaf items are access points; groups are dropped
        resultSet.removeIf(HwDataItem::isGroup);
        ApMask newApMask = new ApMask((Collection) resultSet);

        if (newApMask.equals(xApMask))
            return setCopy;

        // Otherwise the copy is emptied before refilling, so the result holds only what orToSet
        // adds from the new mask, not the old ids.
        setCopy.clear();
        newApMask.orToSet(setCopy);
        return setCopy;
    }

    /**
     * Hands the dialog a copy of the set, runs it, and returns that same copy, so the result
     * differs from the input, and IdParamPanel notifies, only if the dialog changed the set it was
     * given.
     */
    protected Set<Integer> editAccountIdSet(Set<Integer> set)
    {
        final HashSet<Integer> setImpl = new HashSet<>(set);
        AccTypeSelectDialog d = new AccTypeSelectDialog(MainWindow.get());
        d.setData(setImpl);
        d.execute();

        return setImpl;
    }

    /**
     * Index 1 is the second option passed to the sort panel in the constructor; any other state
     * yields TIME, so reordering those option labels changes the mapping.
     */
    public String getOrderType()
    {
        if (orderOptionsPanel.isSelected(1))
            return OrderType.DEPARTMENTS.name();
        else
            return OrderType.TIME.name();
    }

    /**
     * Totals checkboxes are usable only under the second sort option; disabling keeps their
     * checked state, and getData reports that state either way.
     */
    private void updateTotalDataControlsState()
    {
        if (orderOptionsPanel.isSelected(1))
        {
            empTotalCheck.setEnabled(true);
            depTotalCheck.setEnabled(true);
        }
        else
        {
            empTotalCheck.setEnabled(false);
            depTotalCheck.setEnabled(false);
        }
    }

    @Override
    public void setDataImplementation(PayLogSettings data)
    {
        // TIME selects option 0 and any other string, even an unknown one, selects option 1; a
        // null orderType throws NullPointerException here.
        orderOptionsPanel.setSelected(
                data.orderType.equals(OrderType.TIME.name()) ? 0 : 1);
        columnDetailCheck.setSelected(data.isDetailColumnOn);
        columnUserCheck.setSelected(data.isUserColumnOn);
        columnTabNumberCheck.setSelected(data.isTabNumberColumnOn);
        columnAccountCheck.setSelected(data.isAccountColumnOn);
        userFilterPanel.setData(data.userFilter);
        empFilterPanel.setData(data.empFilter);
        apFilterPanel.setData(data.apFilter);
        accountFilterPanel.setData(data.accountFilter);
        diffFilterDecCheck.setSelected(data.diffFilterDec);
        diffFilterEqCheck.setSelected(data.diffFilterEq);
        diffFilterIncCheck.setSelected(data.diffFilterInc);
        empTotalCheck.setSelected(data.isEmpTotal);
        depTotalCheck.setSelected(data.isDepTotal);

        // Needed because setting the radio button in code fires no action event, so the sort
        // panel's listener that refreshes the totals checkboxes does not run on its own.
        updateTotalDataControlsState();
    }

    @Override
    public PayLogSettings getData()
    {
        // Arguments are positional and follow the PayLogSettings constructor, with the detail flag
        // before the user flag, unlike the order of the checkbox fields.
        return new PayLogSettings(getOrderType(),
                columnDetailCheck.isSelected(),
                columnUserCheck.isSelected(),
                columnTabNumberCheck.isSelected(),
                columnAccountCheck.isSelected(),
                userFilterPanel.getData(),
                empFilterPanel.getData(),
                apFilterPanel.getData(),
                accountFilterPanel.getData(),
                diffFilterDecCheck.isSelected(),
                diffFilterEqCheck.isSelected(),
                diffFilterIncCheck.isSelected(),
                empTotalCheck.isSelected(),
                depTotalCheck.isSelected());
    }

    @Override
    public String toString()
    {
        return Common.getStr("ReportTemplate.Pay.Title");
    }
}
