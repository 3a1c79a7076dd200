/*
 * Holds one SQL query's text, type, id and list of result parameters, and copies them to and from
 * an ExtDbSyncSource snapshot. save appends one ExtQuery for the query and one ExtQueryResult per
 * parameter. load rebuilds the parameters from the snapshot's results whose queryId matches.
 * Subclasses supply the variables, result columns and validation. The hint manager is handed down
 * to every parameter held when it is set.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.param.extdbsyncV2.ExtDbSyncSourcesSnapshot.ExtDbSyncSource;
import com.zennenia.tc.param.extdbsyncV2.ExtDbSyncSourcesSnapshot.ExtQuery;
import com.zennenia.tc.param.extdbsyncV2.ExtDbSyncSourcesSnapshot.ExtQueryResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class AbstractSqlQuery {
	protected String queryString = new String();
	protected SqlPanel.SqlQueryType type;
	protected List<SqlParam> params = new ArrayList<SqlParam>();
	protected HintManager hintManager;
	protected Hint queryStringHint = null;
	/**
	 * Starts as true, so a freshly built query counts as having edited text until
	 * setQueryTextChanged(false) is called.
	 */
	protected boolean isQueryStringChanged = true;
	protected int id = -1;

	public abstract Vector<CondVar> getVars();

	public abstract Vector<Object> getResultColumns();

	public abstract boolean validate();

	public SqlParam getSqlParam() {
		return new SqlParam();
	}

	public SqlPanel.SqlQueryType getType() {
		return type;
	}

	@Override
	public String toString() {
		return type.toString();
	}

	/**
	 * Clearing the flag also removes the query-text hint, and it uses hintManager without a null
	 * check, so setHintManager must have run first.
	 */
	public void setQueryTextChanged(boolean isChanged) {
		this.isQueryStringChanged = isChanged;
		if (!isChanged) {
			hintManager.removeHint(queryStringHint);
		}
	}

	public void removeHints() {
		if (hintManager != null) {
			hintManager.removeHint(queryStringHint);
		}
	}

	/**
	 * Each add is followed by get(size - 1) to fetch the entry just appended and fill it. For
	 * example, a query with two parameters adds one ExtQuery and two ExtQueryResult entries.
	 */
	public void save(ExtDbSyncSource source) {
		source.sqlQueries.add(new ExtQuery());
		ExtQuery q = source.sqlQueries.get(source.sqlQueries.size() - 1);
		q.type = this.type.getDbTypeString();
		q.text = this.queryString;
		q.id = this.id;
		for (SqlParam p : params) {
			source.sqlResults.add(new ExtQueryResult());
			p.save(source.sqlResults.get(source.sqlResults.size() - 1), source);
		}
	}

	/**
	 * params is appended to, not cleared, so this expects a query with no parameters yet. Results
	 * belonging to other query ids are skipped, and the source's department delimiter is passed to
	 * each parameter.
	 */
	public void load(int queryId, String queryStr, ExtDbSyncSource source) {
		this.queryString = queryStr;
		this.id = queryId;
		for (ExtQueryResult r : source.sqlResults) {
			if (r.queryId == queryId) {
				SqlParam p = new SqlParam();
				p.load(r, source.depts_Delimiter);
				params.add(p);
				p.setOwner(this);
			}
		}
	}

	public String getQueryString() {
		return queryString;
	}

	public List<SqlParam> getQueryParams() {
		return params;
	}

	public void setQueryString(String queryStr) {
		queryString = queryStr;
	}

	/**
	 * Copies the elements into the list this query owns, then makes this query the owner of each
	 * one.
	 */
	public void setQueryParams(List<SqlParam> parms) {
		params.clear();
		params.addAll(parms);
		for (SqlParam p : params) {
			p.setOwner(this);
		}
	}

	/**
	 * Only parameters already in the list receive the manager, so it should be set after the
	 * parameters are loaded.
	 */
	public void setHintManager(HintManager hintManager) {
		this.hintManager = hintManager;
		for (SqlParam p : params) {
			p.setHintManager(hintManager);
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
