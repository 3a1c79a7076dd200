/*
 * Keeps an ordered list of SyncQuery rows for a single-column table, along with a SingleQueryModel
 * that edits the selected query. Selecting a row by index or by object loads it into that detail
 * model. Adding or removing a row fires a table refresh and then the shared callback.
 */
package com.zennenia.tc.param.extdbsyncV2;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class QueryTableModel extends AbstractTableModel {
    protected Vector<SyncQuery> queries = new Vector<SyncQuery>();
    protected SingleQueryModel singleQueryModel;
    protected ActionCallback callback;
    
    QueryTableModel(ActionCallback cb){
        // The detail model is given the same callback, so its edits notify the same listener.
        singleQueryModel = new SingleQueryModel(cb);
        callback = cb;
    }
    
    @Override
    public int getRowCount() {
        return queries.size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public Object getValueAt( int rowIndex, int columnIndex ) {
        return queries.get(rowIndex);
    }
    
    public SyncQuery getAt( int index )
    {
        return (SyncQuery)getValueAt(index, 0);
    }
    
    public void addQuery(SyncQuery q){
        queries.add(q);
        fireTableDataChanged();
        if( callback != null )
            callback.onAction();
    }
    
    /**
     * An index outside the list is ignored, and neither the table event nor the callback fires.
     */
    public void removeQueryByIndex(int index){
        try{
            queries.remove(index);
            fireTableDataChanged();
        }catch( IndexOutOfBoundsException ex ){
            return;
        }
        if( callback != null )
            callback.onAction();
    }

    /**
     * Empties both the list and the detail model, with no table event and no callback.
     */
    public void clear() {
        queries.clear();
        singleQueryModel.clear();
    }

    /**
     * Returns the live vector, not a copy.
     */
    public Vector<SyncQuery> getQueries() {
        return queries;
    }

    public SyncQuery getQueryByIndex(int index){
        return queries.get(index);
    }
    
    public void setSelected(int index){
        System.out.println("setSelected " + index);
        // Vector.get throws for an index outside the list, so the detail model keeps its old data.
        SyncQuery selectedQuery = queries.get(index);
        singleQueryModel.setData(selectedQuery);
    }
    
    public void setSelected(SyncQuery querySelected){
        singleQueryModel.setData(querySelected);
    }

    public SingleQueryModel getSingleQueryModel() {
        return singleQueryModel;
    }
}
