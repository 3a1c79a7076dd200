/*
 * Holds one SQL query of a given type, with its text and parameters, and moves it between the
 * editing panel and the EXTDBSYNC_SQLQUERIES table. Subclasses supply the variables and the
 * validation. cfgToPanel loads parameters from a shared result set, and panelToCfg writes the
 * query row and then each parameter's own data. A HintManager set later is passed on to every
 * current parameter, and the query-text hint is removed once the text is marked unchanged.
 */
package com.zennenia.tc.param.extdbsync;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.event.vars.CondVar;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class AbstractSqlQuery {
	protected String queryString = new String();
	protected SqlPanel.SqlQueryType type;
	protected List<SqlParam> params = new ArrayList<>();
	protected HintManager hintManager;
	protected Hint queryStringHint = null;
	protected boolean isQueryStringChanged = true;
	
	abstract public Vector<CondVar> getVars();
	abstract public boolean validate();
	
	public SqlPanel.SqlQueryType getType() {
		return type;
	}
	
	@Override public String toString() {
		return type.toString();
	}
	
	public void setQueryTextChanged(boolean changed) {
		isQueryStringChanged = changed;
		if (!changed) {
			hintManager.removeHint(queryStringHint);
		}
	}
	
	public void removeHints() {
		if (hintManager != null) {
			hintManager.removeHint(queryStringHint);
		}
	}
	
	public void panelToCfg(SqlConnection sqlConnection) throws SQLException {
		String sQuery = "INSERT INTO EXTDBSYNC_SQLQUERIES (ID,TYPE,TEXT) VALUES (?,?,?)";
		// The row is keyed by the type's id, so each query type is stored at most once; the text
		// is stored as bytes.
		sqlConnection.update(sQuery, type.getId(), type.getDbTypeString(), Common.strToBytes(queryString));
		
		for (SqlParam p : params) {
			p.panelToCfg(sqlConnection);
		}
	}
	
	/**
	 * Parameters are appended, not replacing any already held, and only rows whose QUERYID matches
	 * are taken.
	 */
	public void cfgToPanel(int queryId, String queryString, ResultSet paramsRes) throws SQLException {
		this.queryString = queryString;
		
		while (paramsRes.next()) {
			if (paramsRes.getInt("QUERYID") == queryId) {
				SqlParam p = new SqlParam();
				p.cfgToPanel(paramsRes);
				params.add(p);
				p.setOwner(this);
			}
		}
		
		// Rewinds the shared result set so the next query can scan it from the start; this needs a
		// scrollable result set.
		paramsRes.beforeFirst();
	}
	
	public String getQueryString() {
		return queryString;
	}
	
	public List<SqlParam> getQueryParams() {
		return params;
	}
	
	public void setQueryString(String text) {
		queryString = text;
	}
	
	/**
	 * Copies the given items into this query's own list and makes this query the owner of each.
	 */
	public void setQueryParams(List<SqlParam> params) {
		this.params.clear();
		this.params.addAll(params);
		for (SqlParam p : this.params) {
			p.setOwner(this);
		}
	}
	
	public void setHintManager(HintManager hintManager) {
		this.hintManager = hintManager;
		for (SqlParam p : params) {
			p.setHintManager(hintManager);
		}
	}
}
