/*
 * Holds the editing state for one LDAP sync query: documents for the query text, filter and
 * attribute name, a combo box model of sync directions and a table model for the query's params,
 * all sharing one callback. setData picks the query that updateQueryText and updateFilter write
 * into, and each update notifies the callback.
 */
package com.zennenia.tc.param.extdbsyncV2;

import javax.swing.DefaultComboBoxModel;
import javax.swing.text.PlainDocument;

public class LdapSingleQueryModel {
    private final ActionCallback callback;

    private final LdapSingleQueryTableModel tableModel;
    private final PlainDocument queryDocument;
    private final PlainDocument filterDocument;
    private final PlainDocument attributeNameDocument;
    private final DefaultComboBoxModel<LdapSyncParam.LdapSyncDirection> syncDirectionCBModel;

    private LdapSyncQuery currentQuery;

    public LdapSingleQueryModel(ActionCallback callback) {
        queryDocument = new PlainDocument();
        filterDocument = new PlainDocument();
        attributeNameDocument = new PlainDocument();
        // Built from a non-empty array, this model starts with the first direction selected.
        syncDirectionCBModel = new DefaultComboBoxModel<>(LdapSyncParam.LdapSyncDirection.values());

        this.callback = callback;

        // The callback is assigned first so the table model receives the same callback.
        tableModel = new LdapSingleQueryTableModel(this.callback);
    }

    public DefaultComboBoxModel<LdapSyncParam.LdapSyncDirection> getSyncDirectionDBModel() {
        return syncDirectionCBModel;
    }

    public PlainDocument getQueryDocument() {
        return queryDocument;
    }

    public PlainDocument getFilterDocument() {
        return filterDocument;
    }

    public PlainDocument getAttributeNameDocument() {
        return attributeNameDocument;
    }

    public ActionCallback getCallback() {
        return callback;
    }

    public LdapSingleQueryTableModel getTableModel() {
        return tableModel;
    }

    public void setData(LdapSyncQuery query) {
        if (query == null) {
            return;
        }

        this.currentQuery = query;

        tableModel.setSyncParams(currentQuery.getParams());
    }

    /**
     * Needs an earlier setData or clear, since currentQuery starts null; a null text is ignored
     * without notifying.
     */
    public void updateQueryText(String queryText) {
        if (queryText == null) {
            return;
        }
        currentQuery.setQueryText(queryText);
        if (callback != null) {
            callback.onAction();
        }
    }

    public void updateFilter(String filterText) {
        if (filterText == null) {
            return;
        }
        currentQuery.setFilter(filterText);
        if (callback != null) {
            callback.onAction();
        }
    }

    protected void clear() {
        // Goes through setData, so the fresh query's params replace those in the table model.
        setData(new LdapSyncQuery(-1));
    }
}
