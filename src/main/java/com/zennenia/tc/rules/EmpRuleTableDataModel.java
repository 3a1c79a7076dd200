/*
 * Table model that lists access rules and records pending rule bindings to add to or remove from
 * employees. In single mode it shows the rules of the employee given to setSingle, and
 * addRow/delRow change the visible rows at once. In mult mode it shows rules found by a date and
 * access-point filter, and pending changes only mark rows ADD or REMOVE. updateData reloads rows
 * from the repository, merges in the pending sets and sorts them, and apply writes the pending
 * sets through BindingsHolder for the given employee IDs. The pending sets survive reloads and are
 * emptied only by resetTempBuffer, which setSingle and setMult call.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.repository.AccessRuleCatalogRepo;
import com.zennenia.tc.db.orm.repository.AccessRuleOverviewRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.tools.bindings.BindingsHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.jspecify.annotations.NonNull;

public class EmpRuleTableDataModel extends AbstractTableModel
{
    /**
     * Pending state of a row in mult mode; rows built in single mode keep null.
     */
    public enum MultAction {NO_ACTION, ADD, REMOVE};

    public static class Row
    {
        public String ruleTypeName = "";
        public AccessRuleOverview rule;
        public MultAction multAction = null;
    }

    /**
     * Rows currently displayed, sorted after each updateData.
     */
    private Vector<Row> data = new Vector<>();
    /**
     * Pending additions are kept as whole rows so they can be shown again after a reload; pending
     * deletions are kept only as rule IDs.
     */
    private Vector<Row> addedRows = new Vector<>();		// Добавленные записи (для применения изменений)
    private HashSet<Integer> deletedRows = new HashSet<>();	// Удаленные записи (ID правил)
    /**
     * Localized suffixes that mult mode appends to rule names to show pending additions and
     * removals.
     */
    private String addedPostfix = Common.getStr("EmpRulesEditor.addedPostfix");
    private String removedPostfix = Common.getStr("EmpRulesEditor.removedPostfix");
    /**
     * Directory names keyed by RULEDEPS ID, used by column 2.
     */
    private HashMap<Integer, String> dirNames = new HashMap<>();
    private List<Integer> mainCatalogs;
    private static final AccessRuleOverviewRepo repo
            = RepositoryProvider.getInstance().getRepository(AccessRuleOverviewRepo.class);

    private boolean multMode = false;
    private int empId = -1;


    public EmpRuleTableDataModel()
    {
        // Must be loaded before updateDirNames, which checks it for every directory row.
        mainCatalogs
                = RepositoryProvider.getInstance().getRepository(AccessRuleCatalogRepo.class).getMainCatalogsIds();
        updateDirNames();
    }


    public void updateDirNames()
    {
        dirNames.clear();
        try
        {
            ResultSet resultSet = SqlConnection.staticQuery("SELECT ID, NAME FROM RULEDEPS");
            while (resultSet.next())
            {
                String name = Common.bytesToStr(resultSet.getBytes("NAME"));
                // Names of main catalogs are treated as resource keys and localized; other names
                // are shown as stored.
                dirNames.put(resultSet.getInt("ID"),
                        mainCatalogs.contains(resultSet.getInt("ID"))
                                ? Common.getStr(name)
                                : name);
            }
        } catch (SQLException e) {
            // On a query error the failure is logged, and the map keeps whatever rows were read
            // before it.
            Common.logException(e);
        }
    }

    @Override
    public int getRowCount()
    {
        return data.size();
    }

    @Override
    public int getColumnCount()
    {
        return 5;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        // Out-of-range rows give null instead of throwing.
        if (row < 0 || row >= data.size())
            return null;
        Row r = data.get(row);
        if (column == 1)
        {
            return r.ruleTypeName == null ? "" : r.ruleTypeName;
        }
        // Name of the rule's parent catalog, or null when dirNames does not know the ID.
        if (column == 2)
            return dirNames.get(r.rule.getParentId());
        if (column == 3) {
            if(multMode) {
                // Only mult mode tags names with a pending-change suffix; a rule marked ADD shows
                // as its name, a space and addedPostfix.
                if (r.multAction == MultAction.ADD)
                    return r.rule.getName() + " " + addedPostfix;
                else if (r.multAction == MultAction.REMOVE)
                    return r.rule.getName() + " " + removedPostfix;
                else
                    return r.rule.getName();
            }else {
                return r.rule.getName();
            }
        }
        if(column == 4){
            return r.rule.getStartDate() == null ? "" : Common.dateToStrNoTime(r.rule.getStartDate());
        }
        if(column == 5){
            return r.rule.getEndDate() == null ? "" : Common.dateToStrNoTime(r.rule.getEndDate());
        }

        // Column 0 and any unhandled index yield null.
        return null;
    }

    /**
     * Событие на перестроение содержимого таблицы
     */
    public void fireGlobalUpdate()
    {
        fireTableDataChanged();

    }

    /**
     * Возвращает строку по индексу
     */
    public Row getRow(int row)
    {
        return data.get(row);
    }

    /**
     * Возвращает индекс строки по ID
     */
    public int getIdxById(int id)
    {
        // Linear scan that returns -1 both for the sentinel ID -1 and for an ID that is not shown.
        if (id == -1)
            return -1;
        for (int i=0; i < data.size(); i++)
        {
            Row r = data.get(i);
            if (r.rule.getId() == id)
                return i;
        }
        return -1;
    }

    public void addRow(Row r, boolean multMode)
    {
        int id = r.rule.getId();
        // In single mode the row appears at once. In mult mode it is only recorded and shows up
        // marked ADD after the next updateData.
        if(!multMode) {
            data.add(r);
            int idx = data.size() - 1;
            fireTableRowsInserted(idx, idx);
        }
        addedRows.add(r);
        // Adding a rule cancels an earlier pending removal of the same ID.
        deletedRows.remove(Integer.valueOf(id));
    }

    public void delRow(Row r, boolean multMode)
    {
        int id = r.rule.getId();
        if(!multMode) {
            // The index is found before removal because fireTableRowsDeleted needs the old
            // position.
            int idx = getIdxById(id);
            data.remove(r);
            fireTableRowsDeleted(idx, idx);
        }
        // Drops the pending addition held by this same Row object and records the ID for removal.
        addedRows.remove(r);
        deletedRows.add(id);
    }

    public void setSingle(int empId)
    {
        multMode = false;
        this.empId = empId;
        // Switching mode discards all pending changes.
        resetTempBuffer();
    }

    public void setMult()
    {
        multMode = true;
        resetTempBuffer();
    }

    public void resetTempBuffer()
    {
        addedRows.clear();
        deletedRows.clear();
        // Clears the ADD/REMOVE markers so that mult-mode names lose their suffixes.
        if(multMode){
            for(Row row : data){
                row.multAction = MultAction.NO_ACTION;
            }
        }
        fireGlobalUpdate();
    }

    public void resetData()
    {
        data.clear();
        fireGlobalUpdate();
    }

    public void updateData(final Date start, final Date end, Set<Integer> accessPointIds, boolean accessPointsFilterEnabled)
    {
        resetData();
        if(multMode){
            List<AccessRuleOverview> rules = new ArrayList<>(repo.getAccessRules(false, start, end, accessPointIds, accessPointsFilterEnabled));
            for(AccessRuleOverview rule : rules){
                // Rules with power index 15 are left out of the mult-mode list.
                if(rule.getPowerIdx() == 15)
                    continue;
                int id = rule.getId();
                Row row = new Row();

                // A pending removal takes precedence over a pending addition when choosing the
                // marker.
                if(containsInDeleted(id))
                    row.multAction = MultAction.REMOVE;
                else if(containsInAdded(id))
                    row.multAction = MultAction.ADD;
                else
                    row.multAction = MultAction.NO_ACTION;

                row.rule = rule;
                // The type column text comes from a resource key suffixed with the power index.
                row.ruleTypeName = Common.getStr("RulesTab.Tree.Dir.PowerIdx" + row.rule.getPowerIdx());

                data.add(row);
            }
        }else{
            List<AccessRuleOverview> rules = repo.getAccessRulesForEmp(false, empId, start, end);
            for(AccessRuleOverview rule : rules){
                int id = rule.getId();
                // Rules with pending changes are skipped here. Deleted ones stay hidden, and added
                // ones come back from addedRows below, which also brings in pending rules not
                // returned by the repository.
                if(!containsInDeleted(id) && !containsInAdded(id)){
                    Row row = new Row();
                    row.multAction = null;
                    row.rule = rule;
                    row.ruleTypeName = Common.getStr("RulesTab.Tree.Dir.PowerIdx" + row.rule.getPowerIdx());
                    data.add(row);
                }
            }
            for (Row r : addedRows) {
                // Only pending additions whose rule overlaps the start..end period are shown.
                if(r.rule.intersec(start, end))
                    data.add(r);
            }
        }
        sort();
    }

    void sort()
    {
        // Orders by higher power index first, then by the repository's full path ignoring case,
        // then by rule name; a rule with power 3 sorts above one with power 1 whatever their
        // names.
        data.sort((o1, o2)->{
            if(o1.rule.getPowerIdx() != o2.rule.getPowerIdx()){
                return o1.rule.getPowerIdx() > o2.rule.getPowerIdx() ? -1 : 1;
            }else if(!repo.getFullPath(o1.rule.getId())
                    .equalsIgnoreCase(repo.getFullPath(o2.rule.getId()))){
                return repo.getFullPath(o1.rule.getId())
                        .compareToIgnoreCase(repo.getFullPath(o2.rule.getId()));
            }else{
                return o1.rule.getName()
                        .compareToIgnoreCase(o2.rule.getName());
            }
        });
        fireTableDataChanged();
    }

    /**
     * Returns false at once when nothing is pending. An SQLException from the binding calls is
     * logged and rethrown, and the pending sets are not cleared here.
     */
    public boolean apply(@NonNull AuditPoint auditPoint, final List<Integer> empIds) throws SQLException
    {
        if (addedRows.size() < 1 && deletedRows.size() < 1)
        {
            return false;
        }

        boolean isChanged = false;
        HashSet<Integer> addRules = new HashSet<>();
        // BindingsHolder takes rule IDs, so the pending rows are reduced to their IDs.
        addedRows.forEach(row -> addRules.add(row.rule.getId()));

        // Bindings are added first and then removed for every given employee; isChanged ends true
        // if either call reports a change.
        try {
            //===Добавляем привязки правил к сотрудникам
            isChanged = BindingsHolder.add(auditPoint, BindingsHolder.Type.EMP_RULES, empIds, addRules);

            //===Удаляем привязки правил к сотрудникам
            isChanged |= BindingsHolder.remove(auditPoint, BindingsHolder.Type.EMP_RULES, empIds, deletedRows);


        } catch (SQLException e) {
            Common.logException(e);
            throw e;
        }

        return isChanged;
    }

    /**
     * Cyclic search for the next rule after xStartWith that passes RuleOverviewHolder.testRule,
     * wrapping past the end and testing xStartWith last. With three rows and xStartWith at index
     * 1, the order is 2, 0, 1.
     */
    public AccessRuleOverview search(AccessRuleOverview xStartWith,String sNameSubstr)
    {
        Vector<AccessRuleOverview> overviewData = new Vector<>();
        for (Row r : data)
        {
            overviewData.add(r.rule);
        }

        // An empty table gives null.
        if (overviewData.size() == 0) return null;
        int idx0=0;
        if (xStartWith != null)
        {
            for (int i=0; i < overviewData.size(); i++)
            {
                // Matches by reference; if no row matches, the search starts as if from index 0.
                if (overviewData.get(i) == xStartWith)
                    idx0 = i;
            }
        }

        int idx=idx0+1;
        if (idx >= overviewData.size()) idx=0;

        while (idx != idx0)
        {
            if (idx < overviewData.size() && RuleOverviewHolder.testRule(overviewData.get(idx),sNameSubstr))
                return overviewData.get(idx);
            idx++;
            if (idx >= overviewData.size()) idx=0;
        }
        // проверяем и начальное правило (в т.ч. если оно единственное)
        if (RuleOverviewHolder.testRule(overviewData.get(idx0),sNameSubstr))
            return overviewData.get(idx0);

        return null;
    }


    private boolean containsInDeleted(int id)
    {
        for (Integer ruleId : deletedRows)
        {
            if (ruleId == id)
                return true;
        }
        return false;
    }

    /**
     * True when any pending added row carries the same rule ID.
     */
    private boolean containsInAdded(int id)
    {
        for (Row r : addedRows)
        {
            int ruleId = r.rule.getId();
            if (ruleId == id)
                return true;
        }
        return false;
    }
}
