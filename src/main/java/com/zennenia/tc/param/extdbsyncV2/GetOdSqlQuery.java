/*
 * Defines a GET_OD query with seven fixed result columns and no condition variables (getVars
 * returns null). Its validate only delegates to each param, with no check on the query string or
 * on the param list itself.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.event.vars.CondVar;

import java.util.Vector;

public class GetOdSqlQuery extends AbstractSqlQuery {

	public GetOdSqlQuery() {
		super();
		type = SqlPanel.SqlQueryType.GET_OD;
	}

	@Override
	public void removeHints() {
		super.removeHints();

		for (SqlParam p : params) {
			p.removeHints();
		}
	}

	@Override
	public Vector<CondVar> getVars() {
		return null;
	}

	@Override
	public Vector<Object> getResultColumns() {
		Vector<Object> r = new Vector<Object>();
		r.add(ColumnParamType.ID);
		r.add(ColumnParamType.EMPID);
		r.add(ColumnParamType.NUMBER);
		r.add(ColumnParamType.COMMENT);
		r.add(ColumnParamType.STARTDATE);
		r.add(ColumnParamType.ENDDATE);
		r.add(ColumnParamType.TYPE);
		return r;
	}

	@Override
	public boolean validate() {
		boolean result = true;

		// &= runs every param's validate even after one fails, so each updates its own hints; an
		// empty list passes.
		for (SqlParam p : params) {
			result &= p.validate();
		}

		return result;
	}
}
