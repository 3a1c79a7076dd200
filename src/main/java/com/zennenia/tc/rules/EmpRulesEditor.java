/*
 * Swing editor that shows the access rules of the employees selected in the personal tree. It has
 * two parts: one main rule, loaded from the database and shown in a read-only field, and a table
 * of other rules filtered by a date range. dbToPanelImpl picks single or multi mode from the
 * selection, resets the panel for that mode and then calls applyFilterImpl to reload the table
 * model. In single mode, add and delete change the table's rows directly. In multi mode they mark
 * the selected rows with pending ADD or REMOVE actions, and every change calls
 * notifyNotifierListeners. apply writes the main rule and then the table model's changes for the
 * given employee ids, and updateControlsState recomputes which controls are enabled after
 * selection and data changes.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.personaltab.AbstractLazyEditor;
import com.zennenia.tc.personaltab.MainPersonalTree;
import com.zennenia.tc.rules.filter.DateRangeFilterPanel;
import com.zennenia.tc.rulestab.RulesTab;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lombok.Setter;

import org.jspecify.annotations.NonNull;

public class EmpRulesEditor extends AbstractLazyEditor {
    /**
     * Set true by applyFilterImpl and cleared by setSingle, setMult and updateData; together with
     * startDate and endDate it lets applyFilterImpl skip a reload when the filter range has not
     * changed.
     */
    private boolean isLoaded = false;
    /**
     * Last range passed to the data model, with the start truncated and the end rounded up by
     * Common, so it compares equal to freshly derived filter dates.
     */
    private Date startDate;
    private Date endDate;

    private JPanel mainPanel;
    private JPanel topPanel;
    private JTextField mainRuleField;
    private JButton chaMainRule;
    private ToolButton addButton;
    private ToolButton delButton;
    protected DateRangeFilterPanel filterPanel;

    private EmpRuleTableDataModel dataModel;
    private RuleTable ruleTable;
    private AccessRuleOverview mainRule = null;
    /**
     * True in multi mode, where a missing main rule shows as a blank field rather than the "not
     * available" error text; apply writes a main rule only while this is false.
     */
    private boolean ruleIsEmpty = false;
    /**
     * Set when the user picks a new main rule; in single mode apply writes the main rule only when
     * this is set and clears it afterwards, while multi mode ignores it.
     */
    private boolean ruleIsChanged = false;

    /**
     * Passed through to RuleSelectionFrame for both the main-rule and the other-rule dialogs.
     */
    private boolean isMngStateRulesEnable = true;

    /**
     * Sub-tab audit point under the personal tab's point, handed to every repository write in
     * apply.
     */
    private final @NonNull AuditPoint ruleAuditPoint;

    @Setter
    private MainPersonalTree.SelectionKind selectionKind;
    /**
     * Chosen by setSingle or setMult; it switches how add, delete, updateControlsState and apply
     * behave.
     */
    private boolean multMode;

    public EmpRulesEditor(@NonNull AuditPoint personalAuditPoint) {
        ruleAuditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, "PersonalTab.Edit.Rules", personalAuditPoint);
        this.isMngStateRulesEnable = true;
        initComponents();
    }
    public EmpRulesEditor(@NonNull AuditPoint personalAuditPoint, boolean isMngStateRulesEnable) {
        ruleAuditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, "PersonalTab.Edit.Rules", personalAuditPoint);
        this.isMngStateRulesEnable = isMngStateRulesEnable;
        initComponents();
    }
    private void initComponents() {
        setLayout(new BorderLayout());
        {
            mainPanel = new JPanel(new BorderLayout());
            mainPanel.setPreferredSize(new Dimension(560, 250));
            add(mainPanel, BorderLayout.CENTER);

            {
                topPanel = new javax.swing.JPanel();
                topPanel.setPreferredSize(new Dimension(1000, 115));
                // A null layout means every child of the top panel is placed by its setBounds or
                // setLocation coordinates.
                topPanel.setLayout(null);
                mainPanel.add(topPanel, BorderLayout.NORTH);

                javax.swing.JLabel xMainRuleLabel = new javax.swing.JLabel();
                xMainRuleLabel.setBounds(10, 10, 150, 20);
                xMainRuleLabel.setText(Common.getStr("EmpRulesEditor.MainRuleLabel"));
                topPanel.add(xMainRuleLabel);

                mainRuleField = new javax.swing.JTextField();
                mainRuleField.setEditable(false);
                mainRuleField.setBounds(160, 10, 360, 20);
                topPanel.add(mainRuleField);
                mainRuleField.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Double-clicking the field opens the current main rule on the rules tab;
                        // openRuleOnRulesTab does nothing when no main rule is set.
                        if (e.getClickCount() == 2) {
                            openRuleOnRulesTab(mainRule);
                        }
                    }
                });

                chaMainRule = new JButton("...");
                chaMainRule.setBounds(520, 10, 50, 20);
                chaMainRule.setToolTipText(Common.getStr("EmpRulesEditor.ChaMainRuleButton"));
                topPanel.add(chaMainRule);
                chaMainRule.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onChaMainRuleClick();
                    }
                });

                javax.swing.JLabel xOtherRule = new javax.swing.JLabel();
                xOtherRule.setBounds(10, 40, 200, 20);
                xOtherRule.setText(Common.getStr("EmpRulesEditor.OtherRuleLabel"));
                topPanel.add(xOtherRule);

                addButton = new ToolButton("add-item");
                topPanel.add(addButton);
                addButton.setBounds(10, 65, 40, 40);
                addButton.setToolTipText(Common.getStr("EmpRulesEditor.addItem"));
                addButton.setFocusPainted(false);
                addButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent xEvent) {
                        onAddClick();
                    }
                });

                delButton = new ToolButton("del-item");
                topPanel.add(delButton);
                delButton.setBounds(60, 65, 40, 40);
                delButton.setToolTipText(Common.getStr("EmpRulesEditor.delItem"));
                delButton.setFocusPainted(false);
                delButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent xEvent) {
                        onDelClick();
                    }
                });

                dataModel = new EmpRuleTableDataModel();
                ruleTable = new RuleTable(dataModel, true, false);
                mainPanel.add(ruleTable, BorderLayout.CENTER);
                // Any change of table selection recomputes which buttons apply to the selected
                // row.
                ruleTable.addSelectionListener(new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        updateControlsState();
                    }
                });
                // The filter panel belongs to the rule table but is moved into the absolutely
                // laid-out top panel; its notifier drives onApplyFilterClick.
                filterPanel = ruleTable.getFilterPanel();
                topPanel.add(filterPanel);
                filterPanel.setLayout(null);
                filterPanel.setLocation(105, 57);
                filterPanel.addNotifierListener(this::onApplyFilterClick);
            }
        }
        // selectionKind is still null here, so the permission check is skipped and the controls
        // start enabled.
        updateControlsState();
    }

    private void onApplyFilterClick() {
        // Remembers the first selected index and reselects that index after reloading; it is an
        // index, not a rule id.
        int[] rows = ruleTable.getSelectedRows();
        applyFilterImpl();
        if (rows.length > 0 ) {
            ruleTable.setSelectedRow(rows[0]);
        }

    }

    public void applyFilterImpl() {
        Date startDate = Common.truncDate(filterPanel.getStartDate());
        Date endDate = Common.roundupDate(filterPanel.getEndDate());
        // Example: with isLoaded true and the same truncated start and rounded end as the last
        // load, nothing is queried again.
        if (isLoaded && (startDate.equals(this.startDate) && endDate.equals(this.endDate))) {
            return;
        }
        // filterRules returns false when the filter range is invalid, and then the table is
        // cleared instead of keeping rows from an older range.
        boolean b = filterRules();
        updateControlsState();
        if (!b) {
            dataModel.resetData();
        }
        isLoaded = true;
    }

    private boolean filterRules() {

        // An invalid range shows an error and leaves startDate, endDate and the model untouched.
        if (!filterPanel.checkFilter()) {
            Common.error(MainWindow.get(), Common.getStr("RuleDateRangeFilter.Apply.Info.EndDate"));
            return false;
        }

        startDate = Common.truncDate(filterPanel.getStartDate());
        endDate = Common.roundupDate(filterPanel.getEndDate());


        //--- обновляем таблицу с фильтром
        dataModel.updateData(startDate, endDate, Collections.emptySet(), false);
        return true;
    }

    /**
     * Offers to widen the filter so that a newly added rule becomes visible. Rules with no start
     * or end date are skipped. If the filter range itself is invalid, the code warns and sets both
     * ends to the rule's start date.
     */
    private void expandFilter(AccessRuleOverview rule) {
        if (rule == null) {
            return;
        }
        if (rule.getStartDate() == null || rule.getEndDate() == null) {
            return;
        }
        Date startDate = Common.truncDate(filterPanel.getStartDate());
        Date endDate = Common.roundupDate(filterPanel.getEndDate());
        if (!filterPanel.checkFilter()) {
            Common.warning(MainWindow.get(), Common.getStr("RuleDateRangeFilter.Apply.Info.Filter"));
            filterPanel.setFilterRange(rule.getStartDate(), rule.getStartDate());
            return;
        }
        // Example: with a filter from day 10 to day 20 and a rule ending on day 5, the code asks
        // to move the filter start to day 5; a rule starting on day 25 would instead move the end
        // to day 25.
        if (!rule.intersec(startDate, endDate)) {
            boolean bSetStart = false;
            String sAction = "";
            if (rule.getEndDate().before(startDate)) {
                bSetStart = true;
                sAction = String.format(Common.getStr("RulesTab.Filtered.ChangeStartDate"), Common.dateToStrNoTime(rule.getEndDate()));
            } else if (rule.getStartDate().after(endDate)) {
                bSetStart = false;
                sAction = String.format(Common.getStr("RulesTab.Filtered.ChangeEndDate"), Common.dateToStrNoTime(rule.getStartDate()));
            }
            // The filter panel is changed only if the user confirms.
            if (Common.askConfirm(MainWindow.get(), Common.getStr("RulesTab.Filtered.Title") + "\n" + sAction)) {
                if (bSetStart) {
                    filterPanel.setStartDate(rule.getEndDate());
                } else {
                    filterPanel.setEndDate(rule.getStartDate());
                }
            }
        }
    }
    @Override
    protected void dbToPanelImpl(PersonalDataItem[] currentItems, MainPersonalTree.SelectionKind selectionKind) {
        this.selectionKind = selectionKind;
        // Multiple items, the root, or a single department of employees, vehicles or guests use
        // multi mode; otherwise the first item's id drives single mode.
        if (selectionKind.isMultSelection()
                || selectionKind.isRootPresent()
                || selectionKind.isSingleEmpDep()
                || selectionKind.isSingleAutoDep()
                || selectionKind.isSingleGuestDep()
        ) {
            setMult();
        } else {
            setSingle(currentItems[0].id);
        }
        // setSingle and setMult both clear isLoaded, so this call always reloads the table for the
        // new selection.
        applyFilterImpl();
    }

    /**
     * Reads the employee's main rule from the database. Because ruleIsEmpty is false, a null
     * result shows the "not available" text in the error color. An invalid filter is then replaced
     * by the default range.
     */
    public void setSingle(int empId) {
        multMode = false;
        ruleIsEmpty = false;
        this.mainRule = getMainRuleForEmp(empId);
        ruleValueToPanel();
        dataModel.setSingle(empId);
        checkFilter();
        isLoaded = false;
    }

    /**
     * Multi mode starts with no main rule and a blank field; a rule is written in apply only after
     * the user picks one.
     */
    public void setMult() {
        multMode = true;
        ruleIsEmpty = true;
        this.mainRule = null;
        ruleValueToPanel();
        dataModel.setMult();
        checkFilter();
        isLoaded = false;
    }

    /**
     * Warns and falls back to the panel's default range when the current range fails the panel's
     * check.
     */
    protected void checkFilter() {
        if (!filterPanel.checkFilter()) {
            Common.warning(MainWindow.get(), Common.getStr("EmpRulesEditor.setDefaultFilter"));
            filterPanel.setDefaultFilter();
        }
    }

    public void updateControlsState() {
        // If the selection is not editable, every control is disabled regardless of mode.
        if (selectionKind != null && !canEditItem(selectionKind)) {
            ruleTable.setEnabled(false);
            mainRuleField.setEnabled(false);
            chaMainRule.setEnabled(false);
            addButton.setEnabled(false);
            delButton.setEnabled(false);
            return;
        }

        ruleTable.setEnabled(true);
        mainRuleField.setEnabled(true);
        chaMainRule.setEnabled(true);
        // The selection is read only when the model has rows, and -1 is treated as no row.
        int rowIdx = dataModel.getRowCount() > 0
                ? ruleTable.getSelection()
                : -1;
        EmpRuleTableDataModel.Row row = rowIdx == -1
                ? null
                : dataModel.getRow(rowIdx);
        // Multi mode enables add only for a selected row not already marked ADD, and delete only
        // for one not already marked REMOVE. Single mode always allows add and allows delete once
        // a row is selected.
        if (multMode) {
            addButton.setEnabled(row != null && row.multAction != EmpRuleTableDataModel.MultAction.ADD);
            delButton.setEnabled(row != null && row.multAction != EmpRuleTableDataModel.MultAction.REMOVE);
        } else {
            addButton.setEnabled(true);
            delButton.setEnabled(row != null);
        }
    }

    private void onAddClick() {
        // Multi mode adds no new rules; after one confirmation it marks the selected rows ADD.
        // Rows already marked ADD are left alone, and the model is sorted once at the end.
        if (multMode) {
            int[] rowIdx = ruleTable.getSelectedRows();
            int rowsSize = rowIdx.length;
            if (rowsSize < 1) {
                return;
            }
            if (rowsSize > 1) {
                if (!Common.askConfirm(this, Common.getStr("EmpRulesEditor.addItems.multWarning"))) {
                    return;
                }
            } else if (rowsSize == 1) {
                if (!Common.askConfirm(this, Common.getStr("EmpRulesEditor.addItem.multWarning"))) {
                    return;
                }
            }

            for (int i = rowsSize-1; i >= 0; i--) {
                EmpRuleTableDataModel.Row row = (rowIdx[i] == -1)
                        ? null
                        : dataModel.getRow(rowIdx[i]);

                if (row != null && row.multAction != EmpRuleTableDataModel.MultAction.ADD) {
                    row.multAction = EmpRuleTableDataModel.MultAction.ADD;
                    dataModel.addRow(row, true);
                    updateControlsState();
                    notifyNotifierListeners();
                }
            }
            dataModel.sort();
        } else {
            HashSet<Integer> powerIdx = new HashSet<>();
            powerIdx.add(12);
            powerIdx.add(13);
            powerIdx.add(14);

            // Single mode opens a multi-select dialog limited to the power-index set above and the
            // current filter range; a null or empty result means nothing is added.
            ArrayList<AccessRuleOverview> rules
                    = RuleSelectionFrame.execute(MainWindow.get(),
                    Common.getStr("PersonalTab.Access.Rule.Cha.Title"), powerIdx,
                    filterPanel.getStartDate(), filterPanel.getEndDate(),
                    isMngStateRulesEnable, false, true);

            if (rules == null || rules.isEmpty()) {
                return;
            }

            for (AccessRuleOverview rule : rules) {
                try {
                    // A rule whose id is already in the table is not added a second time, but the
                    // finally block still selects its row.
                    if (!rowIsExist(rule.getId())) {
                        EmpRuleTableDataModel.Row row = new EmpRuleTableDataModel.Row();
                        // The dialog's rule is copied field by field into a new object, so the
                        // table row does not share that instance.
                        row.rule = new AccessRuleOverview();
                        row.rule.setId(rule.getId());
                        row.rule.setParentId(rule.getParentId());
                        row.rule.setPowerIdx(rule.getPowerIdx());
                        row.rule.setName(rule.getName());
                        row.rule.setStartDate(rule.getStartDate());
                        row.rule.setEndDate(rule.getEndDate());

                        // The type label is looked up through a localization key built from the
                        // power index.
                        row.ruleTypeName = Common.getStr("RulesTab.Tree.Dir.PowerIdx" + row.rule.getPowerIdx());
                        row.multAction = null;

                        // Offers to widen the filter first, so the new row is not hidden by the
                        // current range.
                        expandFilter(row.rule);
                        dataModel.addRow(row, false);
                        updateControlsState();
                        notifyNotifierListeners();

                    }
                } finally {
                    // Selects the row holding this rule's id, or the last row if that id is not
                    // found.
                    int selection = dataModel.getRowCount() - 1;
                    int idx = dataModel.getIdxById(rule.getId());
                    if (idx != -1) {
                        selection = idx;
                    }
                    ruleTable.setSelectedRow(selection);
                }
            }
            dataModel.sort();
        }
    }

    private void onDelClick() {
        int[] rowIdx = ruleTable.getSelectedRows();
        int rowsSize = rowIdx.length;
        if (rowsSize < 1) {
            return;
        }
        if (rowsSize > 1) {
            // The confirmation text depends on both the mode and whether one or several rows are
            // selected.
            if (!Common.askConfirm(this, Common.getStr(multMode
                    ? "EmpRulesEditor.delItems.multWarning"
                    : "EmpRulesEditor.delItems.singleWarning")
            )) {
                return;
            }
        } else if (rowsSize == 1) {
            if (!Common.askConfirm(this, Common.getStr(multMode
                    ? "EmpRulesEditor.delItem.multWarning"
                    : "EmpRulesEditor.delItem.singleWarning")
            )) {
                return;
            }
        }
        // Goes from the highest selected index down, so if delRow removes a row, the lower indices
        // still to be visited keep pointing at the same rows.
        for (int i = rowsSize-1; i >= 0; i--) {
            EmpRuleTableDataModel.Row row = (rowIdx[i] == -1)
                    ? null
                    : dataModel.getRow(rowIdx[i]);
            if (row != null) {
                if (multMode) {
                    // In multi mode the row is only marked REMOVE and repainted; a row already
                    // marked is skipped without any notification.
                    if (row.multAction != EmpRuleTableDataModel.MultAction.REMOVE) {
                        row.multAction = EmpRuleTableDataModel.MultAction.REMOVE;
                        dataModel.fireTableRowsUpdated(rowIdx[i], rowIdx[i]);
                        dataModel.delRow(row, true);
                    } else {
                        continue;
                    }
                } else {
                    dataModel.delRow(row, false);
                }
                updateControlsState();
                notifyNotifierListeners();
            }
        }
    }

    /**
     * Linear scan of the model comparing rule ids; used to avoid duplicate rows when adding.
     */
    private boolean rowIsExist(int id) {
        for (int i = 0; i < dataModel.getRowCount(); i++) {
            if (dataModel.getRow(i).rule.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a single-rule dialog limited to power index 15, the same kind of rule that
     * getMainRuleForEmp loads. The choice is held in memory and flagged as changed until apply
     * writes it.
     */
    private void onChaMainRuleClick() {
        HashSet<Integer> powerIdx = new HashSet<>();
        powerIdx.add(15);

        AccessRuleOverview xRule = RuleSelectionFrame.execute(MainWindow.get(),
                Common.getStr("PersonalTab.Access.Rule.Cha.Title"), powerIdx, false, isMngStateRulesEnable);

        if (xRule != null) {
            this.mainRule = xRule;
            ruleIsEmpty = false;
            ruleIsChanged = true;
            ruleValueToPanel();
            notifyNotifierListeners();
        }

    }

    /**
     * Three cases: a rule shows its name; no rule in multi mode shows blank text; no rule in
     * single mode shows the "not available" text in the error color.
     */
    private void ruleValueToPanel() {
        if (mainRule ==  null) {
            if (ruleIsEmpty) {
                mainRuleField.setText("");
                mainRuleField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
            } else {
                mainRuleField.setText(Common.getStr("PersonalTab.Access.Rule.na"));
                mainRuleField.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
            }
        } else {
            mainRuleField.setText(mainRule.getName());
            mainRuleField.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
        }
    }

    /**
     * Loads the employee's first available, normal rule of power index 15 that is bound to them
     * through RULEBINDINGS. On any exception it shows an error and returns null, and the pooled
     * connection is released in every case.
     */
    private AccessRuleOverview getMainRuleForEmp(int empId) {
        AccessRuleOverview xMainRule = null;
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            SqlConnection.DbmsType dbms = SqlConnectionFactory.getDbmsType();

            // The row limit depends on the database: TOP 1 before the columns for MSSQL, LIMIT 1
            // for MySQL and Postgres, and ROWS 1 TO 1 for Firebird; any other type gets no limit
            // and the first returned row is used.
            String top = "";
            if (dbms == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
                top = "TOP 1";
            }
            String limit = "";
            if (dbms == SqlConnection.DbmsType.EXTERNAL_MYSQL
                    || dbms == SqlConnection.DbmsType.INTERNAL_MYSQL
                    || dbms == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
                limit = "LIMIT 1";
            } else if (dbms == SqlConnection.DbmsType.INTERNAL_FIREBIRD) {
                limit = "ROWS 1 TO 1";
            }

            // empId is formatted with %d, so only an integer value can enter the query text.
            String sQuery = String.format("SELECT %s * FROM ACCESSRULES WHERE POWERIDX=15 AND STATUS='AVAILABLE' AND RULETYPE='NORMAL' AND ID IN (SELECT RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID=%d) %s",
                    top, empId, limit
            );
            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            if (xSqlRes.next()) {
                xMainRule = new AccessRuleOverview(xSqlRes);
            } else {
                xMainRule = null;
            }
            ruleIsEmpty = false;
        } catch (Exception xE) {
            Common.error(MainWindow.get(),
                    "dbToPanel: " + Common.getStr("Common.errorAccessingDb") + ": " + xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        return xMainRule;
    }

    /**
     * In single mode the main rule is written for the first id only, and only when it was changed.
     * In multi mode it is written for every id whenever a rule was picked. The table model's
     * changes are applied after that, and the result is true if either write reports a change.
     */
    public boolean apply (List<Integer> empIds) throws SQLException {
        boolean isChanged = false;
        if (!multMode) {
            if (ruleIsChanged) {
                if (mainRule != null && !ruleIsEmpty) {
                    isChanged = RepositoryProvider.getInstance().getRepository(PersonalRepo.class)
                            .setMainRule(ruleAuditPoint, empIds.get(0), mainRule.getId());
                }
                // Cleared even when nothing was written, so a later apply does not retry.
                ruleIsChanged = false;
            }
        } else {
            if (mainRule != null && !ruleIsEmpty) {

                isChanged = RepositoryProvider.getInstance().getRepository(PersonalRepo.class)
                        .setMainRule(ruleAuditPoint, empIds, mainRule.getId());
            }
        }
        isChanged |= dataModel.apply(ruleAuditPoint, empIds);
        return isChanged;
    }

    /**
     * Works only when the rules tab is already open. It switches to that tab and selects the rule
     * there as a one-element list.
     */
    static void openRuleOnRulesTab(AccessRuleOverview rule) {
        if (rule == null) {
            return;
        }
        if (MainWindow.get().findTabById(RulesTab.class.getName()) != null) {
            MainWindow.get().selectTab(RulesTab.class.getName());
            if (MainWindow.get().getSelectedTab() instanceof RulesTab) {
                RulesTab rulesTab = (RulesTab) MainWindow.get().getSelectedTab();
                rulesTab.setRuleSelection(new ArrayList<>(Collections.singletonList(rule)));
            }
        }
    }

    /**
     * Forces the next applyFilterImpl to reload, and refreshes the model's directory names.
     */
    public void updateData() {
        isLoaded = false;
        dataModel.updateDirNames();
    }

    public void refresh() {
        dataModel.resetTempBuffer();
        dataModel.fireGlobalUpdate();
    }

    /**
     * Editing needs the personal-access user flag and no QR-type items in the selection. Every
     * selected item must also be non-global and in a department the active user may edit.
     */
    private boolean canEditItem(MainPersonalTree.SelectionKind selectionKind) {
        if (!ActiveUser.getFlag("USER_T_PERSONAL_ACCESS")
                || selectionKind.isQrTypesPresent())
        {
            return false;
        }
        for (PersonalDataItem item : selectionKind.getSelectionSet()) {
            if (!ActiveUser.getUser().canEditPersonalDataItem(item.getDepId()) || item.isGlobal) {
                return false;
            }
        }
        return true;
    }
}
