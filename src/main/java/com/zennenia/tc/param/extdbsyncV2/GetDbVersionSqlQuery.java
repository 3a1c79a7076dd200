/*
 * Validates a GET_DB_VERSION query, whose only result column is DB_VERSION. validate rechecks the
 * query string when it is flagged as changed, then requires exactly one param of type DB_VERSION,
 * and reports any breach through one shared wrongParamsHint in the inherited hintManager.
 * removeHints clears that hint, the base class's hints and each param's hints.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;

import java.util.Vector;

public class GetDbVersionSqlQuery extends AbstractSqlQuery {

	/**
	 * One hint serves all three param errors; its text and help are replaced to match whichever
	 * case applies.
	 */
	private Hint wrongParamsHint = null;

	public GetDbVersionSqlQuery() {
		super();
		type = SqlPanel.SqlQueryType.GET_DB_VERSION;
	}

	@Override
	public void removeHints() {
		super.removeHints();

		hintManager.removeHint(wrongParamsHint);
		
		for (SqlParam p : params) {
			p.removeHints();
		}
	}

	@Override
	public Vector<CondVar> getVars() {
		// Returns null, not an empty vector; callers must handle null.
		return null;
	}

	@Override
	public Vector<Object> getResultColumns() {
		Vector<Object> r = new Vector<Object>();
		r.add(ColumnParamType.DB_VERSION);
		return r;
	}

	@Override
	public boolean validate() {

		boolean result = true;
		
		if(isQueryStringChanged) {
			result = validateQueryString();
		}
		
		// The three size checks exclude each other (0, more than 1, or exactly 1 of the wrong
		// type), so at most one message lands on the hint per call. Example: params DB_VERSION and
		// ID give size 2 and the TooMany text.
		if(params.size() == 0) {
			if(wrongParamsHint == null) {
				wrongParamsHint = new Hint();
			}
			wrongParamsHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(wrongParamsHint);
			wrongParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.Params.No"));
			wrongParamsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetDbVersion.Params.No.Help"));
			result = false;
		}
		if(params.size() > 1) {
			if(wrongParamsHint == null) {
				wrongParamsHint = new Hint();
			}
			wrongParamsHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(wrongParamsHint);
			wrongParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.Params.TooMany"));
			wrongParamsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetDbVersion.Params.No.Help"));
			result = false;
		}
		if(params.size() == 1 && params.get(0).getParamType() != ColumnParamType.DB_VERSION) {
			if(wrongParamsHint == null) {
				wrongParamsHint = new Hint();
			}
			wrongParamsHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(wrongParamsHint);
			wrongParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.GetDbVersion.Params.NotDbVer"));
			wrongParamsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetDbVersion.Params.No.Help"));
			result = false;
		}
		// The hint is removed only in the single valid case; every other case has just re-added
		// it.
		if(params.size() == 1 && params.get(0).getParamType() == ColumnParamType.DB_VERSION) {
			hintManager.removeHint(wrongParamsHint);
		}

		// &= does not short-circuit, so every param's validate runs even after a failure.
		for (SqlParam p : params) {
			result &= p.validate();
		}
		
		return result;
	}
	
	/**
	 * Same three steps as in GetAllDataSqlQuery: empty text or text with '%' fails with an error.
	 * Anything else passes and keeps a warning-level hint in place.
	 */
	private boolean validateQueryString() {
		if("".equals(queryString)) {
			if(queryStringHint == null) {
				queryStringHint = new Hint();
			}
			queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(queryStringHint);
			queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Empty"));
			return false;
		}
		if(queryString.indexOf("%") != -1) {
			if(queryStringHint == null) {
				queryStringHint = new Hint();
			}
			queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(queryStringHint);
			queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.VariablesExist"));
			queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.VariablesExist.Help"));
			return false;
			
		}
		
		if(queryStringHint == null) {
			queryStringHint = new Hint();
		}
		queryStringHint.setHintLevel(Hint.HintLevel.WARNING);
		hintManager.addHint(queryStringHint);
		queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + this.toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Check"));
		
		return true;
	}

}
