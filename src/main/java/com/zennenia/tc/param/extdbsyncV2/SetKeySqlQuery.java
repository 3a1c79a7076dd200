/*
 * Defines the SET_KEY query type: the variables it offers and the check of its query text.
 * validate scans the text for %NAME% tokens pair by pair, where each pair of percent signs must
 * enclose a known name. %ID% and at least one key variable must both appear or both be absent.
 * Every outcome goes through the single reused queryStringHint: on failure an error with a message
 * and help, on success a warning asking the user to check the query, with the help removed.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.event.vars.CondVar;

import java.util.Vector;

public class SetKeySqlQuery extends AbstractSqlQuery {
	public SetKeySqlQuery() {
		type= SqlPanel.SqlQueryType.SET_KEY;
	}

	@Override
	public void removeHints() {
		super.removeHints();
	}

	@Override
	public Vector<CondVar> getVars() {
		Vector<CondVar> r=new Vector<CondVar>();
		r.add(new CondVar("ID"));
		r.add(new CondVar("KEY_W26"));
		r.add(new CondVar("KEY_DEC"));
		r.add(new CondVar("KEY_HEX"));
		if (Globals.get().getInt("USE_CODEKEY_DESC")==1) r.add(new CondVar("CODEKEY_DESC"));
		return r;
	}

	@Override
	public Vector<Object> getResultColumns() {
		return null;
	}

	@Override
	public boolean validate() {
		// An empty query fails before any token scanning.
		if ("".equals(queryString)) {
			// The hint is created once and reused, so repeated validation updates the same hint in
			// the hint manager.
			if (queryStringHint == null) queryStringHint = new Hint();
			queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(queryStringHint);
			queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Empty"));
			return false;
		}
		// A query without any percent sign has no variables, which this type rejects.
		int start=queryString.indexOf("%");
		if (start==-1) {
			if (queryStringHint==null) queryStringHint=new Hint();
			queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(queryStringHint);
			queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type")+" "+this.toString()+". "+Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No"));
			queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));
			return false;
		}
		// A lone percent sign cannot close a token, so the query is reported as wrongly formatted.
		int end=queryString.indexOf("%",start+1);
		if (end==-1) {
			if (queryStringHint==null) queryStringHint=new Hint();
			queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(queryStringHint);
			queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type")+" "+this.toString()+". "+Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.WrongFormat"));
			queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));
			return false;
		}
		boolean isContainsId=false;
		boolean isContainsKey=false;
		// Each token runs from one percent sign through the next, inclusive; for example "UPDATE t
		// SET k=%KEY_HEX% WHERE id=%ID%" yields %KEY_HEX% and then %ID%, which sets both flags.
		// Any other percent sign in the SQL is paired the same way and fails as an unknown name.
		while (end!=-1) {
			if (queryString.substring(start,end+1).equals("%ID%")) isContainsId=true;
			else if (queryString.substring(start,end+1).equals("%KEY_W26%") ||
					 queryString.substring(start,end+1).equals("%KEY_DEC%") ||
					 queryString.substring(start,end+1).equals("%KEY_HEX%")) isContainsKey=true;
			else if (queryString.substring(start,end+1).equals("%CODEKEY_DESC%")) {}
			else {
				// Any text between a pair of percent signs that is not one of the five names fails
				// validation.
				if (queryStringHint==null) queryStringHint=new Hint();
				queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
				hintManager.addHint(queryStringHint);
				queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type")+" "+this.toString()+". "+Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.Wrong"));
				queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));
				return false;
			}
			// Scanning resumes after the closing percent sign, so the text between tokens is never
			// checked.
			start=queryString.indexOf("%",end+1);
			if (start==-1) break;
			end=queryString.indexOf("%",start+1);
			// An odd number of percent signs leaves the last one unpaired.
			if (end==-1) {
				if (queryStringHint==null) queryStringHint=new Hint();
				queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
				hintManager.addHint(queryStringHint);
				queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type")+" "+this.toString()+". "+Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.WrongFormat"));
				queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));
				return false;
			}
		}
		// ID without a key, or a key without ID, fails; a query whose only token is %CODEKEY_DESC%
		// passes both branches.
		if (isContainsId && !isContainsKey) {
			if (queryStringHint==null) queryStringHint=new Hint();
			queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(queryStringHint);
			queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type")+" "+this.toString()+". "+Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.NoKey"));
			queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));
			return false;
		} else if (!isContainsId && isContainsKey) {
			if (queryStringHint==null) queryStringHint=new Hint();
			queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(queryStringHint);
			queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type")+" "+this.toString()+". "+Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.NoId"));
			queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));
			return false;
		}

		// Success is still reported, as a warning rather than an error, instead of clearing the
		// hint.
		if (queryStringHint==null) queryStringHint=new Hint();
		queryStringHint.setHintLevel(Hint.HintLevel.WARNING);
		hintManager.addHint(queryStringHint);
		queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type")+" "+this.toString()+". "+Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Check"));
		// Removes the help text left over from an earlier failed check.
		queryStringHint.removeHelpMessage();
		return true;
	}
}
