/*
 * Holds the query being edited plus the documents and parameter table model that views bind to;
 * setData swaps the query and feeds its parameters to the table model, while both update methods
 * copy text into the held query and then fire the callback shared with that table model.
 */
package com.zennenia.tc.param.extdbsyncV2;

import javax.swing.text.PlainDocument;

public class SingleQueryModel {
	
	protected SyncQuery data = new SyncQuery(-1);
	protected ParamTableModel ParamTableModel;
	protected PlainDocument QueryText;
	protected PlainDocument QueryFilter;
	protected ActionCallback callback;
	
	public SingleQueryModel(ActionCallback cb) {
		ParamTableModel = new ParamTableModel(cb);
		QueryText = new PlainDocument();
		QueryFilter = new PlainDocument();
		callback = cb;
	}
	
	public ParamTableModel getParamTableModel() {return ParamTableModel;}
	
	public void setData(SyncQuery query) {
		data = query;
		ParamTableModel.setData(query.getParams());
	}

	public void clear() {
		setData(new SyncQuery(-1));
		// Runs after setData so the empty texts go into the new placeholder query, not the
		// previous one.
		updateFilter("");
		updateQueryText("");
	}
	
	public void updateQueryText(String response) {
		if (data!=null) data.setQueryText(response);
		if (callback!=null) callback.onAction();
	}
	
	public void updateFilter(String response) {
		if (data!=null) data.setFilter(response);
		if (callback!=null) callback.onAction();
	}

	public PlainDocument getQueryText() {return QueryText;}
	public PlainDocument getFilter() {return QueryFilter;}
}
