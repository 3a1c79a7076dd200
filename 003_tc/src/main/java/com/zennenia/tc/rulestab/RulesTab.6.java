package com.zennenia.tc.rulestab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.Session;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.guests.GuestRuleBindings;
import com.zennenia.tc.hw.ApChooserFrame;
import com.zennenia.tc.hw.UserRestrictionApPrefilter;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.monitoring.templateblocks.BasicEmpInfo;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.EmpsChoosePanel;
import com.zennenia.tc.personal.StoredEmpSet;
import com.zennenia.tc.rules.DateRangeFilterPanel;
import com.zennenia.tc.rules.DayListEditor;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayRuleEditor;
import com.zennenia.tc.rules.RuleDataItem;
import com.zennenia.tc.rules.RuleOverview;
import com.zennenia.tc.rules.RuleOverviewHolder;
import com.zennenia.tc.rules.RuleTree;
import com.zennenia.tc.rules.clipboard.SelectRulePasteModeDialog;
import com.zennenia.tc.rules.clipboard.TransferableRuleDataItem;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.tools.DisplayCondPanel;
import com.zennenia.tc.tools.ItemsSelectLine;
import com.zennenia.tc.tools.VarDataSourceStatic;
import com.zennenia.tc.users.ActiveUser;
import java.awt.Color;
import java.awt.Toolkit;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Вкладка редактора правил
 */

public class RulesTab extends MainWindowTab {
    protected DateRangeFilterPanel m_xFilterPanel;                        // панель фильтра
    protected RuleOverviewHolder m_xOverviewDataHolder;                    // держатель списка правил
    protected RuleTree m_xRuleTree;                                        // список правил
    protected JComboBox<RuleDataItem.Type> m_xRuleTypeCombo;                  // тип правила
    protected EmpsChoosePanel m_xEmpsNamePanel;                           //Панель, чтобы выбрать сотрудников
    protected JLabel m_xAccessPointsField;
    protected JCheckBox m_xOverrideWTCheck;
    protected DayListEditor m_xDaysEditor;                                // список дней недели
    protected DayListEditor m_xSpecDaysEditor;                           // список спец. дней
    protected JPanel m_xDayPanel;                                        // карточка дня/спец. дня
    protected DayRuleEditor m_xDayEditor;
    protected boolean m_bCurrentDayIsSpec = false;
    protected ItemsSelectLine m_xZonesItemsSelectLine;                  //Лейаут для зон рабочего времени
    protected JCheckBox m_xOutEscortCheck;                                // check-box аутэскорта
    protected JCheckBox m_xInEscortCheck;                                // check-box INescorta
    protected EmpsChoosePanel m_xEscortGroupPanel;                        // эскорт-группа
    protected DisplayCondPanel m_xCondEditor;                            // условие ON/OFF
    protected RuleDataItem m_xCurrentItem = null;               // текущий объект в редакторе
    protected boolean m_isBlockListeners = false;                   // блокировать обрабтку событий изменения
    protected Set<Integer> m_xEmpSet = null;
    protected ApMask m_xApMask = null;
    protected Set<Integer> m_xWorkTimeZonesSet = null;
    protected boolean m_bIsModified = false;                           // признак того, что были сделаны изменения
    protected final static boolean m_bWrkTimeModule = ModuleManager.get().isModuleActivated(8);


    /**
     * Тип правила изменён
     */
    private void onRuleTypeChanged() {
        // Set while controls are filled from data, so programmatic combo changes do not wipe the
        // days or mark the tab as modified.
        if (m_isBlockListeners)
            return;
        if (m_xCurrentItem != null) {
            // A type change discards all ordinary and special days, because days made for one rule
            // type are not kept for another. The editors are reloaded with the now empty lists and
            // the day card is hidden.
            m_xCurrentItem.dropAllDays();
            m_xDaysEditor.setData(m_xCurrentItem.getDays(), false);
            m_xSpecDaysEditor.setData(m_xCurrentItem.getSpecDays(), false);
            // сбросим и карточку
            m_xDayPanel.setVisible(false);
            m_xCurrentItem.setType((RuleDataItem.Type) m_xRuleTypeCombo.getSelectedItem());
        }

        enableCurrentItemEdition();
        updateControlsState();
        setModified(true);
    }

    protected void checkBoldAbilityInDaysEditor() {
        final Date xDateNow = Common.truncDate(new Date());
        // If any special day falls on today, bold marking in the ordinary days editor is switched
        // off. The row selection is saved before updateEditor and put back afterwards, since
        // refreshing the editor can lose it.
        for (DayRule xDayRule : m_xCurrentItem.getSpecDays())
            if (xDayRule.getDate().equals(xDateNow)) {
                m_xDaysEditor.m_isBlockBold = true;
                int[] selectedRows = m_xDaysEditor.getDaysTable().getSelectedRows();
                m_xDaysEditor.updateEditor();
                restoreOrdinaryDaysSelection(selectedRows);
                return;
            }
        m_xDaysEditor.m_isBlockBold = false;
        m_xDaysEditor.updateEditor();
    }

    protected void loadWorkTimeZonesForSelectLine() {
        if (m_xCurrentItem == null)
            return;
        Set<Integer> zonesIDs;
        try {
            // On a database error the previous zone set and selection are left as they were.
            zonesIDs = DbCommonRequests.readSetFromDb("ZONERULEBINDINGS", "RULE_ID", m_xCurrentItem.getId(), "ZONE_ID");
        } catch (SQLException xSQLE) {
            Common.logException(xSQLE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb")+ ": " + xSQLE);
            return;
        }
        m_xWorkTimeZonesSet = zonesIDs;
        // The set is copied into an int array in iteration order; the order is not significant to
        // the select line.
        int[] zonesIDsArr = new int[zonesIDs.size()];
        Iterator<Integer> zonesIDsIterator = zonesIDs.iterator();
        for (int i = 0; i < zonesIDs.size(); i++)
            zonesIDsArr[i] = zonesIDsIterator.next();
        m_xZonesItemsSelectLine.setSelectedIDs(zonesIDsArr);
    }

    protected void restoreOrdinaryDaysSelection(int[] selectedRows) {
        for (int iSelectedRow : selectedRows)
            m_xDaysEditor.getDaysTable().addRowSelectionInterval(iSelectedRow, iSelectedRow);
    }

    /**
     * Получение панели вкладки (метод интерфейса MainWindowTab)
     */

    @Override
    public JPanel getTabPanel() {
        return (JPanel) this;
    }

    /**
     * Включение вкладки (метод интерфейса MainWindowTab)
     */

    @Override
    public void onFocusGet() {
        refresh();
        fillParkingTariffControl();
        setModified(false);
        // восстановим выделение
        String selection = Session.getParam("RulesTab.Selection");
        // The saved selection is a comma-separated list of rule ids written by onFocusLost, for
        // example "12,40,". split drops the trailing empty item. A bad or unknown id is only
        // logged and the selection is not restored.
        if ((selection != null) && (selection.length() > 0))
            try {
                ArrayList<RuleOverview> rules = new ArrayList<RuleOverview>();
                String[] selectionArr = selection.split(",");
                for (int idx = 0; idx < selectionArr.length; idx++)
                    rules.add((RuleOverview) m_xOverviewDataHolder.findRule(Integer.parseInt(selectionArr[idx])));

                m_xRuleTree.setSelectionMultiply(rules);
            } catch (Exception e) {
                Common.logException(e);
            }
        loadWorkTimeZonesForSelectLine();
    }

    /**
     * выключение вкладки (метод интерфейса MainWindowTab)
     */

    @Override
    public void onFocusLost() {
        // Leaving the tab stops here if the user declines to save or discard pending changes, and
        // the pending masks and the selection stay in place.
        if (!askToSaveModification())
            return;
        // The pending access point mask and employee set are dropped so they are not carried over
        // to another rule when the tab is opened again.
        m_xApMask = null;
        m_xEmpSet = null;
        // запомним выделение в списке правил
        String sSessionSelection = null;
        ArrayList<RuleOverview> selectedRules = m_xRuleTree.getSelection();
        StringBuilder sb = new StringBuilder();
        // Null entries in the tree selection are skipped and not written as ids.
        for (RuleOverview rule : selectedRules) {
            int ruleId = -1;
            if (rule != null) {
                ruleId = rule.getId();
                sb.append(Integer.toString(ruleId));
                sb.append(",");
            }
        }
        sSessionSelection = sb.toString();
        if (sSessionSelection != null)
            Session.setParam("RulesTab.Selection", sSessionSelection);

        m_xOverviewDataHolder.reset();
    }

    /**
     * Обновление данных в на вкладке
     */
    protected void refresh() {
        // An invalid filter is replaced with the default one before the rules are filtered.
        if (!m_xFilterPanel.checkFilter()) {
            m_xFilterPanel.setDefaultFilter();
        }

        m_xRuleTree.filterRules();
        // No rule is in the editor after a refresh, so the controls are updated for the empty
        // state.
        m_xCurrentItem = null;
        updateControlsState();
        // The condition editor is offered basic employee variables, personal side parameters and
        // static variables together.
        Vector<CondVar> vars = BasicEmpInfo.getVars();
        vars.addAll(SideParamTypesHolder.get().getVars(SideParamType.TableId.PERSONAL));
        vars.addAll(VarDataSourceStatic.getVars());
        m_xCondEditor.setCondVars(vars);
        setModified(false);
    }

    /**
     * Добавление правила
     */
    protected boolean onAddClick() {
        // определим энергию по выбранному правилу, если оно одно
        RuleOverview xRule = null;
        ArrayList<RuleOverview> selectedRules = m_xRuleTree.getSelection();
        // The power of a new rule comes from the selected rule when exactly one is selected,
        // otherwise from the selected power folder. When neither gives a value above zero, nothing
        // is added.
        if (selectedRules.size() == 1)
            xRule = selectedRules.get(0);

        if (xRule != null)
            return addRule(xRule.getPowerIdx());
        // иначе определим энергию из выбранной папки дерева правил
        int iPower = m_xRuleTree.getSelectedPowerDir();
        if (iPower > 0) {
            return addRule(iPower);
        }
        return false;
    }

    /**
     * Признак наличия несохранённых изменений (метод интерфейса MainWindowTab)
     */
    @Override
    public boolean isTabDataModified() {
        return m_bIsModified;
    }

    /**
     * Отмена внесённых изменений (метод интерфейса MainWindowTab)
     */
    @Override
    public void discardChanges() {
        onDiscardClick();
    }

    protected void updateOverrideWTControls() {
        if (m_xCurrentItem == null)
            return;

        // A missing type is treated as NORMAL so the type checks below always compare against a
        // real value.
        if (m_xRuleTypeCombo.getSelectedItem() == null)
            m_xRuleTypeCombo.setSelectedItem(RuleDataItem.Type.NORMAL);

        boolean bWorkTime = m_xOverrideWTCheck.isSelected() && m_bWrkTimeModule;
        boolean curDayIsSpec = m_bCurrentDayIsSpec;
        int[] rows;
        if (curDayIsSpec)
            rows = m_xSpecDaysEditor.getDaysTable().getSelectedRows();
        else
            rows = m_xDaysEditor.getDaysTable().getSelectedRows();
        // Rules with power index 15 or more take the work-time override from the module flag alone
        // and ignore the check box; below 15 the check box must also be set. In both cases the
        // override only applies to NORMAL rules.
        if (m_xCurrentItem.getPowerIdx() < 15) {
            m_xCurrentItem.setOverrideWT(bWorkTime && RuleDataItem.Type.NORMAL.equals(m_xRuleTypeCombo.getSelectedItem()));
            m_xDaysEditor.setShowWork(bWorkTime && RuleDataItem.Type.NORMAL.equals(m_xRuleTypeCombo.getSelectedItem()));
            m_xSpecDaysEditor.setShowWork(bWorkTime && RuleDataItem.Type.NORMAL.equals(m_xRuleTypeCombo.getSelectedItem()));
            m_xDayEditor.setRuleType((RuleDataItem.Type) m_xRuleTypeCombo.getSelectedItem(), bWorkTime);
        } else {
            m_xCurrentItem.setOverrideWT(m_bWrkTimeModule && RuleDataItem.Type.NORMAL.equals(m_xRuleTypeCombo.getSelectedItem()));
            m_xDaysEditor.setShowWork(m_bWrkTimeModule && RuleDataItem.Type.NORMAL.equals(m_xRuleTypeCombo.getSelectedItem()));
            m_xSpecDaysEditor.setShowWork(m_bWrkTimeModule && RuleDataItem.Type.NORMAL.equals(m_xRuleTypeCombo.getSelectedItem()));
            m_xDayEditor.setRuleType((RuleDataItem.Type) m_xRuleTypeCombo.getSelectedItem(), m_bWrkTimeModule);
        }
        // Refreshing the day editors can drop the table selection, so the rows saved above are
        // selected again, skipping any that no longer exist after the update.
        if (rows == null)
            return;
        if (curDayIsSpec) {
            for (Integer i : rows)
                if (i < m_xSpecDaysEditor.getDaysTable().getRowCount())
                    m_xSpecDaysEditor.getDaysTable().addRowSelectionInterval(i, i);
        } else {
            for (Integer i : rows)
                if (i < m_xDaysEditor.getDaysTable().getRowCount())
                    m_xDaysEditor.getDaysTable().addRowSelectionInterval(i, i);
        }
    }

    protected void updateEscortGroupPanel() {
        if (m_xCurrentItem == null)
            return;
        final boolean canSetEscort = m_xOutEscortCheck.isSelected() || m_xInEscortCheck.isSelected();
        StoredEmpSet xStoredEmpSet = new StoredEmpSet();
        // The escort group is stored as employee bindings of the rule's separate escort rule id,
        // not the rule's own id. The panel is enabled only when in or out escort is checked.
        xStoredEmpSet.setBindTable("RULEBINDINGS", "PERSONAL_ID", "RULE_ID", Integer.toString(m_xCurrentItem.getSpecEscortRuleId()));
        Set<Integer> xSet;
        // Parent entries are removed from the loaded set before it is shown in the panel.
        xSet = EmpSetTools.removeAllParents(xStoredEmpSet.load());
        m_xEscortGroupPanel.setSet(xSet);
        m_xEscortGroupPanel.setEnabled(canSetEscort);
    }

    protected void updateEmpsIdPanelFromDb() {
        if (m_xCurrentItem == null)
            return;
        StoredEmpSet xStoredEmpSet = new StoredEmpSet();
        xStoredEmpSet.setBindTable("RULEBINDINGS", "PERSONAL_ID", "RULE_ID", Integer.toString(m_xCurrentItem.getId()));
        Set<Integer> xSet;
        xSet = EmpSetTools.removeAllParents(xStoredEmpSet.load());
        m_xEmpsNamePanel.setSet(xSet);
    }

    protected void onAffectedPersonalClick() {
        m_xEmpSet = m_xEmpsNamePanel.getSet();
        setModified(true);
    }

    /**
     * Получение маски точек доступа из БД
     */
    protected ApMask getAccessPointMask() {
        if (m_xCurrentItem == null)
            return null;

        ApMask xMask = new ApMask();
        try {
            xMask.loadFromDb("DEVRULEBINDINGS", "RULE_ID", Integer.toString(m_xCurrentItem.getId()), "DEV_ID", true);
            // Access points the active user may not see are cleared from the loaded mask, so the
            // user only ever views or edits points inside their own restriction mask.
            if (ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null) {
                int mask[] = xMask.toIntArray();
                for (int i = 0; i < mask.length; i++) {
                    ApMask apMask = ActiveUser.getUser().getApMask();
                    if (!apMask.get(mask[i]))
                        xMask.set(mask[i], false);
                }
            }
        } catch (SQLException e) {
            Common.logException(e);
            e.printStackTrace();
        }
        return xMask;
    }

    protected void updateAccessPointsFieldFromDb() {
        if (m_xCurrentItem == null)
            return;

        ApMask x = getAccessPointMask();
        if (x == null) {
            m_xAccessPointsField.setForeground(Color.BLACK);
            m_xAccessPointsField.setText("???");
            return;
        }

        // The mask loaded from the database is shown in black even when it is empty. In
        // updateAccessPointsFieldByCurrentItem an edited empty mask is shown in red instead.
        if (x.toIntArray().length == 0) {
            m_xAccessPointsField.setForeground(Color.BLACK);
            m_xAccessPointsField.setText(Common.getStr("RulesTab.affectedAccessPoints.none"));
        } else {
            m_xAccessPointsField.setForeground(Color.BLACK);
            m_xAccessPointsField.setText(Common.getApList(x, true));
        }
    }

    protected void updateAccessPointsFieldByCurrentItem() {
        if (m_xCurrentItem == null)
            return;

        ApMask x = m_xApMask;
        if (x == null) {
            m_xAccessPointsField.setForeground(Color.BLACK);
            m_xAccessPointsField.setText("???");
            return;
        }

        if (x.toIntArray().length == 0) {
            m_xAccessPointsField.setForeground(Color.RED);
            m_xAccessPointsField.setText(Common.getStr("RulesTab.affectedAccessPoints.none"));
        } else {
            m_xAccessPointsField.setForeground(Color.BLACK);
            m_xAccessPointsField.setText(Common.getApList(x, true));
        }
    }

    protected void onAffectedApClick() {
        if (m_xCurrentItem == null)
            return;
        //получить маску ТД только если m_xApMask равно null
        ApMask xApMask = null;
        // The dialog edits a copy, so cancelling leaves m_xApMask unchanged. The mask is loaded
        // from the database only when nothing has been edited yet.
        if (m_xApMask == null)
            xApMask = getAccessPointMask();
        else
            xApMask = m_xApMask.clone();

        // вызов диалога редактирования списка ТД
        ApChooserFrame d = new ApChooserFrame(MainWindow.get(),
                Common.getStr("RulesTab.affectedAccessPoints.edit.Title"));
        d.setApMask(xApMask);
        d.setEnableApFilter(false);
        // The prefilter limits the points offered in the dialog to what the current user may
        // access.
        d.setPrefilter(new UserRestrictionApPrefilter());
        if (d.execute()) {
            m_xApMask = d.getApMask().clone();
            updateAccessPointsFieldByCurrentItem();
            setModified(true);
        }
    }

    protected void apMaskToDb() {
        if (m_xCurrentItem == null)
            return;

        // A null mask means access points were not edited, and the stored bindings are kept.
        if (m_xApMask == null)
            return;
        try {
            m_xApMask.saveToDb("DEVRULEBINDINGS", "RULE_ID", m_xCurrentItem.getId(), "DEV_ID");
        } catch (Exception x) {
            Common.logException(x);
            x.printStackTrace();
        }
        MainWindow.get().notifyDbModified();
        MainWindow.get().notifyNeedWriteDb();
    }

    protected void escortSetToDb() {
        if (m_xCurrentItem == null)
            return;
        final int escortRuleId = m_xCurrentItem.getSpecEscortRuleId();
        // An escort rule id of 0 means the rule has no escort rule, so nothing is saved.
        if (escortRuleId == 0)
            return;
        Set<Integer> xSet = m_xEscortGroupPanel.getSet();
        if (xSet == null)
            return;
        StoredEmpSet xStoredEmpSet = new StoredEmpSet();
        xStoredEmpSet.setBindTable("RULEBINDINGS", "PERSONAL_ID", "RULE_ID", Integer.toString(escortRuleId));
        xStoredEmpSet.save(xSet);
    }

    protected void empSetToDb() {
        if (m_xCurrentItem == null)
            return;
        if (m_xEmpSet == null)
            return;

        // A null m_xEmpSet means the employee panel was not edited since the last reset, and the
        // stored bindings are left as they are.
        StoredEmpSet xStoredEmpSet = new StoredEmpSet();
        xStoredEmpSet.setBindTable("RULEBINDINGS", "PERSONAL_ID", "RULE_ID", Integer.toString(m_xCurrentItem.getId()));
        // The stored set is read first so the change can be computed both ways: ids only in the
        // stored set are deleted, ids only in m_xEmpSet are added. With stored {1,2} and edited
        // {2,3}, 1 is deleted and 3 is added.
        Set<Integer> set0 = xStoredEmpSet.load();
        ArrayList<Integer> empsToAdd = new ArrayList<Integer>();
        ArrayList<Integer> empsToDelete = new ArrayList<Integer>();
        for (Integer id0 : set0)
            if (!m_xEmpSet.contains(id0))
                empsToDelete.add(id0);

        for (Integer id : m_xEmpSet)
            if (!set0.contains(id))
                empsToAdd.add(id);

        // Nothing is written, synced or logged when the edited set equals the stored one, so no
        // DB-modified notification is sent either.
        if ((empsToAdd.size() < 1) && (empsToDelete.size() < 1))
            return;

        xStoredEmpSet = new StoredEmpSet();
        xStoredEmpSet.setBindTable("RULEBINDINGS", "PERSONAL_ID", "RULE_ID", Integer.toString(m_xCurrentItem.getId()));
        xStoredEmpSet.save(m_xEmpSet);

        for (Integer id : empsToAdd) {
            GuestRuleBindings.get().syncEmp(id);
            UserLog.logEmp(id, Common.getStr("UserLog.rules.empAdded", m_xCurrentItem.getName()));
        }
        for (Integer id : empsToDelete) {
            // Each added or removed employee is synced with guest rule bindings and gets a log
            // entry; employees whose binding did not change are not touched.
            GuestRuleBindings.get().syncEmp(id);
            UserLog.logEmp(id, Common.getStr("UserLog.rules.empDeleted", m_xCurrentItem.getName()));
        }
        MainWindow.get().notifyDbModified();
        MainWindow.get().notifyNeedWriteDb();
    }

    protected void fireDayListEditorUpdated(boolean isSpec) {
        DayListEditor editor = isSpec ? m_xSpecDaysEditor : m_xDaysEditor;

        int[] selection = editor.getDaysTable().getSelectedRows();
        if ((selection == null) || (selection.length == 0))
            return;

        // Each selected row is re-fired as changed and selected again. The day card is shown only
        // when exactly one row is selected; with more than one, index -1 is passed.
        for (int i : selection)
            if (i < editor.getDaysTable().getRowCount()) {
                editor.fireItemChanged(i);
                editor.getDaysTable().addRowSelectionInterval(i, i);
            }

        int dayIndex = selection.length == 1 ? selection[0] : -1;
        if (isSpec)
            onDaySelectionChanged(dayIndex, true);
        else
            onDaySelectionChanged(dayIndex, false);
        setModified(true);
    }

    protected void onRuleInsertClick() {
        // Pending edits to the access point mask and employee set are dropped before pasting, so
        // they are not applied to the pasted rule.
        m_xApMask = null;
        m_xEmpSet = null;
        updateControlsState();
        boolean clipboardContains = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).isDataFlavorSupported(TransferableRuleDataItem.FLAVOR_RULEDATAITEM);
        if (clipboardContains) {
            // The dialog is told whether a rule is currently open, presumably so it can offer
            // pasting into that rule as well as creating a new one. Cancelling clears the modified
            // flag.
            SelectRulePasteModeDialog dialogPaste = new SelectRulePasteModeDialog(MainWindow.get(), m_xCurrentItem != null);
            if (dialogPaste.execute())
                insertRuleImpl(dialogPaste.isNewPasteMode());
            else
                setModified(false);
        }
    }

    protected void onRuleCopyClick() {
        // Copying first asks to save pending changes, so the clipboard receives the rule as
        // stored. The copy is cancelled if the user declines.
        if (!askToSaveModification())
            return;
        m_xApMask = null;
        m_xEmpSet = null;
        updateControlsState();
        copyRuleImpl();
    }

    protected void copyRuleImpl() {
        if (m_xCurrentItem == null)
            return;
        TransferableRuleDataItem xTransferable = new TransferableRuleDataItem(m_xCurrentItem);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(xTransferable, xTransferable);
    }
}
