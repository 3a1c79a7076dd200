/*
 * Shows a dialog with a filterable rule tree and returns the rule or rules the user picks. Each
 * static execute overload builds an instance, sets up the tree, calls setVisible and then reads
 * the result from the instance's fields. The result fields are set by tree selection events, a
 * double-click, OK and Cancel, and the last three also dispose the dialog. Overloads that take
 * rule ids replace the tree's content with the available rules matching those ids. Overloads that
 * take dates only preset the filter range.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.rules.filter.FilterPanelType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class RuleSelectionFrame extends TCDialog implements RuleSelectionListener, RuleDoubleClickListener {
    RuleOverviewHolder m_xHolder;
    RuleTree m_xTree;
    /**
     * Updated on every selection change, set by a double-click and cleared by Cancel; the
     * single-result overloads return it.
     */
    AccessRuleOverview m_xSelectedRule = null;
    /**
     * Filled on OK in multiple selection mode: the chosen rules, including those of chosen catalogs.
     */
    ArrayList<AccessRuleOverview> m_xSelectedRules = null;
    /**
     * When true, OK stays enabled even if the selection holds no single rule.
     */
    boolean m_bMultipleSelection = false;
    JButton m_xOkButton;
    JButton m_xCancelButton;


    protected RuleSelectionFrame(JFrame xOwner, String sTitle, Set<Integer> xPowerIdx, boolean isMngStateRulesEnable) {
        super(xOwner, sTitle);
        initComponents(xPowerIdx, isMngStateRulesEnable);
    }

    protected RuleSelectionFrame(JDialog xOwner, String sTitle, Set<Integer> xPowerIdx, boolean isMngStateRulesEnable) {
        super(xOwner, sTitle);
        initComponents(xPowerIdx, isMngStateRulesEnable);
    }

    protected void initComponents(Set<Integer> xPowerIdx, boolean isMngStateRulesEnable) {
        setSize(505, 605);
        center();
        setLayout(null);
        m_xHolder = new RuleOverviewHolder(isMngStateRulesEnable);
        // With null the holder's power index settings are left as they are; otherwise each index
        // from 0 to 15 is shown only if the set contains it, so {2, 5} shows only 2 and 5.
        if (xPowerIdx != null) {
            for (int i = 0; i <= 15; i++) {
                m_xHolder.setShowPowerIdx(i, xPowerIdx.contains(i));
            }
        }
        m_xTree = new RuleTree(m_xHolder, true, true, FilterPanelType.DATE_RANGE);
        add(m_xTree);
        m_xTree.setBounds(8, 15, 480, 500);
        m_xTree.addDoubleClickListener(this);
        m_xTree.addSelectionListener(this);
        // Filter changes go through onApplyFilterClick so the chosen rule is selected again after
        // filtering.
        m_xTree.getFilterPanel().addNotifierListener(() -> onApplyFilterClick());

        m_xOkButton = new JButton(Common.getStr("personal.Selector.Ok"));
        m_xOkButton.setBounds(235, 530, 120, 30);
        this.add((m_xOkButton));
        m_xOkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onOkClick();
            }
        });

        m_xCancelButton = new JButton(Common.getStr("personal.Selector.Cancel"));
        m_xCancelButton.setBounds(365, 530, 120, 30);
        this.add(m_xCancelButton);
        m_xCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onCancelClick();
            }
        });

        selectionChanged(null);
    }

    /**
     * Multiple selection is set on both the field and the tree before executeImpl, because
     * executeImpl shows the dialog; the single rule is still what is returned.
     */
    public static AccessRuleOverview execute(JFrame xOwner, String sTitle, Set<Integer> xPowerIdx, Set<Integer> rulesIDs, boolean bAttachedFilter, boolean bAttachedSearch, boolean isExpandAll, boolean isMngStateRulesEnable, boolean isMultipleSelection) {
        RuleSelectionFrame xInstance = new RuleSelectionFrame(xOwner, sTitle, xPowerIdx, isMngStateRulesEnable);
        xInstance.m_bMultipleSelection = isMultipleSelection;
        xInstance.m_xTree.setMultipleSelection(isMultipleSelection);
        return executeImpl(xInstance, sTitle, xPowerIdx, rulesIDs, bAttachedFilter, bAttachedSearch, isExpandAll, isMngStateRulesEnable);
    }

    public static AccessRuleOverview execute(JFrame xOwner, String sTitle, Set<Integer> xPowerIdx, Set<Integer> rulesIDs, boolean bAttachedFilter, boolean bAttachedSearch, boolean isExpandAll, boolean isMngStateRulesEnable) {
        RuleSelectionFrame xInstance = new RuleSelectionFrame(xOwner, sTitle, xPowerIdx, isMngStateRulesEnable);
        return executeImpl(xInstance, sTitle, xPowerIdx, rulesIDs, bAttachedFilter, bAttachedSearch, isExpandAll, isMngStateRulesEnable);
    }

    public static AccessRuleOverview execute(JDialog xOwner, String sTitle, Set<Integer> xPowerIdx, Set<Integer> rulesIDs, boolean bAttachedFilter, boolean bAttachedSearch, boolean isExpandAll, boolean isMngStateRulesEnable) {
        RuleSelectionFrame xInstance = new RuleSelectionFrame(xOwner, sTitle, xPowerIdx, isMngStateRulesEnable);
        return executeImpl(xInstance, sTitle, xPowerIdx, rulesIDs, bAttachedFilter, bAttachedSearch, isExpandAll, isMngStateRulesEnable);
    }

    /**
     * The filter is applied first; then, if rule ids are given, the holder is cleared and
     * refilled. An empty id set leaves the tree empty, and null keeps the filtered rules.
     */
    private static AccessRuleOverview executeImpl(RuleSelectionFrame xInstance, String sTitle, Set<Integer> xPowerIdx, Set<Integer> rulesIDs, boolean bAttachedFilter, boolean bAttachedSearch, boolean isExpandAll, boolean isMngStateRulesEnable) {
        xInstance.applyFilter();
        xInstance.m_xTree.setFilterPanelAttached(bAttachedFilter);
        xInstance.m_xTree.setSearchPanelAttached(bAttachedSearch);

        if (rulesIDs != null) {
            xInstance.m_xTree.getDataHolder().clear();
            if (!rulesIDs.isEmpty()) {
                SqlConnection xSqlConnection = null;
                try {
                    xSqlConnection = SqlPool.alloc();
                    // The set's toString minus its brackets forms the IN list, so [3, 7] becomes
                    // 3, 7; MNGSTATE rules are included only when isMngStateRulesEnable is true.
                    String sQuery = String.format("SELECT * FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND " +
                            (!isMngStateRulesEnable ?
                                    "RULETYPE='" + RuleDataItem.Type.NORMAL.name() + "'" :
                                    "(RULETYPE='" + RuleDataItem.Type.NORMAL.name() + "' OR RULETYPE='" + RuleDataItem.Type.MNGSTATE.name() + "')"
                            ) + " AND ID IN (%s)", rulesIDs.toString().substring(1, rulesIDs.toString().length() - 1));
                    ResultSet xSqlRes = xSqlConnection.query(sQuery);
                    Set<Integer> xFoundIds = new HashSet<>();
                    while (xSqlRes.next()) {
                        xFoundIds.add(xSqlRes.getInt("ID"));
                    }
                    // The holder reads the found rules with their catalogs.
                    xInstance.m_xTree.getDataHolder().setRulesData(xFoundIds);
                    xInstance.m_xTree.reloadTree();
                } catch (Exception xE) {
                    // The error is reported and the dialog still opens with whatever the holder
                    // holds after the clear.
                    Common.error(MainWindow.get(), "RulesDialogEx(): " + Common.getStr("Common.errorAccessingDb") + ": " + xE);
                } finally {
                    SqlPool.release(xSqlConnection);
                    xSqlConnection = null;
                }
            }
        }

        // Expansion runs after any reload, so the rows it reaches are those of the reloaded tree.
        if (isExpandAll) {
            xInstance.expandAll();
        }

        xInstance.setVisible(true);
        return xInstance.m_xSelectedRule;
    }

    /**
     * These shorter overloads pass no rule ids, keep the search panel attached and leave the tree
     * collapsed.
     */
    public static AccessRuleOverview execute(JFrame xOwner, String sTitle, Set<Integer> xPowerIdx, boolean bAttachedFilter) {
        return execute(xOwner, sTitle, xPowerIdx, null, bAttachedFilter, true, false, false);
    }

    public static AccessRuleOverview execute(JFrame xOwner, String sTitle, Set<Integer> xPowerIdx, boolean bAttachedFilter, boolean isMngStateRulesEnable) {
        return execute(xOwner, sTitle, xPowerIdx, null, bAttachedFilter, true, false, isMngStateRulesEnable);
    }

    public static AccessRuleOverview execute(JFrame xOwner, String sTitle, Set<Integer> xPowerIdx) {
        return execute(xOwner, sTitle, xPowerIdx, null, true, true, false, false);
    }

    /**
     * Shows the given rules fully expanded, with the filter and search panels detached and
     * MNGSTATE rules excluded; the chosen rule is discarded.
     */
    public static void execute(JFrame xOwner, Set<Integer> rulesIDs, String sTitle) {
        execute(xOwner, sTitle, null, rulesIDs, false, false, true, false);
    }

    public static AccessRuleOverview execute(JFrame xOwner, String sTitle, Set<Integer> xPowerIdx, Date start, Date end) {
        // This overload enables MNGSTATE rules by default.
        return execute(xOwner, sTitle, xPowerIdx, start, end, true);
    }

    /**
     * Skips executeImpl, so the filter and search panels keep the attachment the tree was built
     * with.
     */
    public static AccessRuleOverview execute(JFrame xOwner, String sTitle, Set<Integer> xPowerIdx, Date start, Date end, boolean isMngStateRulesEnable) {
        RuleSelectionFrame xInstance = new RuleSelectionFrame(xOwner, sTitle, xPowerIdx, isMngStateRulesEnable);
        xInstance.setFilterRange(start, end);
        xInstance.applyFilter();
        xInstance.setVisible(true);
        return xInstance.m_xSelectedRule;
    }

    /**
     * Returns the chosen rules (null when cancelled); with multiple selection several rules and
     * catalogs can be chosen.
     */
    public static ArrayList<AccessRuleOverview> execute(JFrame xOwner, String sTitle, Set<Integer> xPowerIdx, Date start, Date end, boolean isMngStateRulesEnable, boolean isExpandAll, boolean isMultipleSelection) {
        RuleSelectionFrame xInstance = new RuleSelectionFrame(xOwner, sTitle, xPowerIdx, isMngStateRulesEnable);
        xInstance.m_bMultipleSelection = isMultipleSelection;
        xInstance.m_xTree.setMultipleSelection(isMultipleSelection);
        xInstance.setFilterRange(start, end);
        xInstance.applyFilter();
        if (isExpandAll) {
            xInstance.expandAll();
        }
        xInstance.setVisible(true);
        // m_xSelectedRules is set only by OK. After a double-click it is null and the single rule
        // is wrapped in a one-element list; after Cancel both fields are null and null is
        // returned.
        if (xInstance.m_xSelectedRules != null)
            return xInstance.m_xSelectedRules;
        return xInstance.m_xSelectedRule == null ? null : Common.getSingletonArrayList(xInstance.m_xSelectedRule);
    }

    private void expandAll() {
        // The row count is read again on every pass, so rows added by expanding earlier rows are
        // reached too.
        for (int i = 0; i < m_xTree.getTree().getRowCount(); i++) {
            m_xTree.getTree().expandRow(i);
        }
    }

    protected void setFilterRange(Date start, Date end) {
        m_xTree.getFilterPanel().setFilterRange(start, end);
    }

    public void onRuleDoubleClicked(AccessRuleOverview rule) {
        m_xSelectedRule = rule;
        this.dispose();
    }

    /**
     * Keeps the chosen rule's id (-1 if none) across filtering, then selects whatever rule the
     * holder returns for that id.
     */
    protected void onApplyFilterClick() {
        int selectedRule = -1;
        if (m_xSelectedRule != null) selectedRule = m_xSelectedRule.getId();
        applyFilter();
        m_xTree.setSelection(m_xHolder.getRule(selectedRule));
    }

    protected void applyFilter() {
        m_xTree.filterRules();
    }

    protected void onOkClick() {
        // Takes every rule selected in the tree; m_xSelectedRule keeps the value set by the last
        // selection change.
        m_xSelectedRules = new ArrayList<>(m_xTree.getSelectionRules());
        this.dispose();
    }

    protected void onCancelClick() {
        m_xSelectedRule = null;
        this.dispose();
    }

    public void selectionChanged(ArrayList<AccessRuleOverviewEntity> xSelections) {
        // A null or empty selection leaves both the chosen rule and the OK button as they were.
        if (xSelections == null || xSelections.size() < 1) return;
        // A selected catalog is not a rule and leaves no single rule chosen.
        m_xSelectedRule = (xSelections.get(0) instanceof AccessRuleOverview) ? (AccessRuleOverview) xSelections.get(0) : null;
        m_xOkButton.setEnabled(m_xSelectedRule != null || m_bMultipleSelection);
    }
}
