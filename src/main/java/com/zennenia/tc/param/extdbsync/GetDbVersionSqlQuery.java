/*
 * Checks a query of type GETDBVER, which must return exactly one parameter, and that parameter
 * must be of type DB_VERSION. A single wrongParamsHint reports all three failure cases (none, too
 * many, wrong type), each with its own text. The query string may contain no %-placeholders. The
 * parameters' own validate() results are folded into the final result.
 */
package com.zennenia.tc.param.extdbsync;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.param.extdbsync.Hint.HintLevel;
import com.zennenia.tc.param.extdbsync.SqlPanel.SqlParamType;
import com.zennenia.tc.param.extdbsync.SqlPanel.SqlQueryType;

import java.util.Vector;

public class GetDbVersionSqlQuery extends AbstractSqlQuery {
    /**
     * Created on the first failure and then reused. The text of the last failing branch wins.
     */
    private Hint wrongParamsHint = null;

    public GetDbVersionSqlQuery(){
        type = SqlQueryType.GETDBVER;
    }

    public void removeHints(){
        super.removeHints();
        hintManager.removeHint(wrongParamsHint);
        for (SqlParam p : params) {
            p.removeHints();
        }
    }

    /**
     * No condition variables are exposed for this query type.
     */
    public Vector<CondVar> getVars(){
        return null;
    }

    public boolean validate(){
        boolean result = true;
        // Skipped when the string has not changed, leaving result true and the previous query
        // string hint in place.
        if (isQueryStringChanged) result = validateQueryString();
        // The three checks below are mutually exclusive by size, so at most one rewrites
        // wrongParamsHint on a pass.
        if (params.size() == 0){
            if (wrongParamsHint == null) wrongParamsHint = new Hint();
            wrongParamsHint.setHintLevel(HintLevel.ERROR);
            hintManager.addHint(wrongParamsHint);
            wrongParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.Params.No"));
            wrongParamsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetDbVersion.Params.No.Help"));
            result = false;
        }
        if (params.size() > 1){
            if (wrongParamsHint == null) wrongParamsHint = new Hint();
            wrongParamsHint.setHintLevel(HintLevel.ERROR);
            hintManager.addHint(wrongParamsHint);
            wrongParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.Params.TooMany"));
            wrongParamsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetDbVersion.Params.No.Help"));
            result = false;
        }
        if (params.size() == 1 && params.get(0).getParamType() != SqlParamType.DB_VERSION){
            if (wrongParamsHint == null) wrongParamsHint = new Hint();
            wrongParamsHint.setHintLevel(HintLevel.ERROR);
            hintManager.addHint(wrongParamsHint);
            wrongParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.GetDbVersion.Params.NotDbVer"));
            wrongParamsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetDbVersion.Params.No.Help"));
            result = false;
        }
        // The hint is removed only in the one valid shape, so for example going from two
        // parameters to one DB_VERSION clears the TooMany message.
        if (params.size() == 1 && params.get(0).getParamType() == SqlParamType.DB_VERSION)
            hintManager.removeHint(wrongParamsHint);
        // Non-short-circuit, so each parameter still validates and updates its own hints.
        for (SqlParam p : params) result &= p.validate();
        return result;
    }

    /**
     * Mirrors the no-placeholder rule of other queries that take no input. An empty string or any
     * % is an error, and otherwise a WARNING check hint is shown and true returned.
     */
    private boolean validateQueryString(){
        if ("".equals(queryString)) {
            if (queryStringHint == null) queryStringHint = new Hint();
            queryStringHint.setHintLevel(HintLevel.ERROR);
            hintManager.addHint(queryStringHint);
            queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Empty"));
            return false;
        } else {
            if (queryString.indexOf("%") != -1) {
                if (queryStringHint == null) queryStringHint = new Hint();
                queryStringHint.setHintLevel(HintLevel.ERROR);
                hintManager.addHint(queryStringHint);
                queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                        Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.VariablesExist"));
                queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.VariablesExist.Help"));
                return false;
            } else {
                if (queryStringHint == null) queryStringHint = new Hint();
                queryStringHint.setHintLevel(HintLevel.WARNING);
                hintManager.addHint(queryStringHint);
                queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                        Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Check"));
                return true;
            }
        }
    }
}
