/*
 * Table model with a single column whose cell value is the whole LdapSyncQuery of that row.
 * addQuery and a successful removeQueryByIndex refresh the table and call the callback, while
 * clear does neither. getAllQueries is the filtered view used when saving. setSelected hands a
 * query to the LdapSingleQueryModel, which shares the same callback.
 */
package com.zennenia.tc.param.extdbsyncV2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

public class LdapQueryTableModel extends AbstractTableModel {

    private final List<LdapSyncQuery> allQueries = new ArrayList<>();
    private final LdapSingleQueryModel singleQueryModel;
    private final ActionCallback callback;
    
    LdapQueryTableModel(ActionCallback callback) {
        this.callback = callback;
        singleQueryModel = new LdapSingleQueryModel(this.callback);
    }

    @Override
    public int getRowCount() {
        return allQueries.size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // columnIndex is ignored because the single column holds the query itself.
        return allQueries.get(rowIndex);
    }

    public LdapSyncQuery getAt(int index) {
        return (LdapSyncQuery) getValueAt(index, 0);
    }

    public void addQuery(LdapSyncQuery e) {
        allQueries.add(e);
        fireTableDataChanged();
        if (callback != null) {
            callback.onAction();
        }
    }

    /**
     * An out-of-range index is swallowed: the list stays unchanged and no callback fires.
     */
    public void removeQueryByIndex(int index) {
        try {
            allQueries.remove(index);
            fireTableDataChanged();
        } catch (IndexOutOfBoundsException ex) {
            return;
        }
        if (callback != null) {
            callback.onAction();
        }
    }
    
    /**
     * Fires no table event or callback. The loader follows it with addQuery calls, which fire
     * both.
     */
    public void clear() {
        allQueries.clear();
        singleQueryModel.clear();
    }

    public Collection<LdapSyncQuery> getAllQueries() {
        List<LdapSyncQuery> queries = new ArrayList<>(allQueries);
        // Drops queries with empty text, no params, or no GET_PERSONAL_DATA param. For example, a
        // query whose params all sync in other directions is left out.
        List<LdapSyncQuery> queryToDelete = queries.stream()
                .filter(query -> query.getQueryText().isEmpty()
                    ||  query.getParams().isEmpty()
                    ||  query.getParams().stream().noneMatch(param -> param.getSyncDirection() == LdapSyncParam.LdapSyncDirection.GET_PERSONAL_DATA)
                )
                .collect(Collectors.toList());
        queries.removeAll(queryToDelete);
        // Params with an empty attributeName are removed through each kept query's getParams()
        // list. The caller receives a read-only view.
        queries.forEach(q -> q.getParams().removeIf(syncParam -> syncParam.attributeName.isEmpty()));
        return Collections.unmodifiableCollection(queries);
    }

    public void setSelected(LdapSyncQuery querySelected) {
        singleQueryModel.setData(querySelected);
    }

    public LdapSingleQueryModel getSingleQueryModel() {
        return singleQueryModel;
    }
}
