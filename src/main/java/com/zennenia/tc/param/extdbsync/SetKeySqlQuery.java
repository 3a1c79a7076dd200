/*
 * Describes the set-key SQL query, which may use only the ID variable and the three key variables.
 * validate walks the query's %NAME% tokens and reports through one reused Hint. It shows an ERROR
 * for an empty query, no tokens, an unpaired %, an unknown token, or a missing ID or key. A query
 * that passes gets a WARNING asking the user to check it.
 */
package com.zennenia.tc.param.extdbsync;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;

import java.util.Vector;

/**
 * Set key query. Has TC event variables.
 */
public class SetKeySqlQuery extends AbstractSqlQuery {

    public SetKeySqlQuery() {
        type = SqlPanel.SqlQueryType.SETKEY;
    }

    @Override
    public void removeHints() {
        super.removeHints();
    }

    /**
     * These four names are the same ones validate accepts as %NAME% tokens.
     */
    @Override
    public Vector<CondVar> getVars() {
        Vector<CondVar> r = new Vector<CondVar>();
        r.add(new CondVar("ID"));
        r.add(new CondVar("KEY_W26"));
        r.add(new CondVar("KEY_DEC"));
        r.add(new CondVar("KEY_HEX"));

        return r;
    }

    /**
     * Percent signs are read in consecutive pairs: each token runs from one % to the next, and the
     * following token starts at the first % after that. For "UPDATE T SET K=%KEY_HEX% WHERE
     * ID=%ID%" the tokens are %KEY_HEX% and %ID%. Both flags end up true and validate returns
     * true.
     */
    @Override
    public boolean validate() {
        if ("".equals(queryString)) {
            if (queryStringHint == null) {
                queryStringHint = new Hint();
            }
            queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
            hintManager.addHint(queryStringHint);
            queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Empty"));
            return false;
        }

        int start = queryString.indexOf("%");
        if (start == -1) {
            if (queryStringHint == null) {
                queryStringHint = new Hint();
            }
            // The level is set before addHint because addHint places the hint by its level, and a
            // hint that is already added is moved rather than duplicated.
            queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
            hintManager.addHint(queryStringHint);
            queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No"));
            queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));
            return false;
        }

        int end = queryString.indexOf("%", start + 1);
        if (end == -1) {
            if (queryStringHint == null) {
                queryStringHint = new Hint();
            }
            queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
            hintManager.addHint(queryStringHint);
            queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.WrongFormat"));
            queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));
            return false;
        }

        boolean isContainsId = false;
        boolean isContainsKey = false;

        // Any token other than %ID% or one of the three key tokens stops validation with an error,
        // so a literal percent sign in the SQL also fails. In "%ID% LIKE 5%" the last % has no
        // partner, so the query gets the wrong-format error.
        while (end != -1) {
            if (queryString.substring(start, end + 1).equals("%ID%")) {
                isContainsId = true;
            }
            else if (queryString.substring(start, end + 1).equals("%KEY_W26%") ||
                    queryString.substring(start, end + 1).equals("%KEY_DEC%") ||
                    queryString.substring(start, end + 1).equals("%KEY_HEX%")) {
                isContainsKey = true;
            }
            else {
                if (queryStringHint == null) {
                    queryStringHint = new Hint();
                }
                queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
                hintManager.addHint(queryStringHint);
                queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                        Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.Wrong"));
                queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));
                return false;
            }

            // A closing % with no further % ends the scan normally, while a further % with no
            // partner is reported as wrong format.
            start = queryString.indexOf("%", end + 1);
            if (start == -1) {
                break;
            }

            end = queryString.indexOf("%", start + 1);
            if (end == -1) {
                if (queryStringHint == null) {
                    queryStringHint = new Hint();
                }
                queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
                hintManager.addHint(queryStringHint);
                queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                        Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.WrongFormat"));
                queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));
                return false;
            }
        }

        // The loop runs at least once and returns on any token it does not accept, so at least one
        // flag is true here. The query needs both an ID token and a key token.
        if (isContainsId && !isContainsKey) {
            if (queryStringHint == null) {
                queryStringHint = new Hint();
            }
            queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
            hintManager.addHint(queryStringHint);
            queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.NoKey"));
            queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));
            return false;
        }
        else if (!isContainsId && isContainsKey) {
            if (queryStringHint == null) {
                queryStringHint = new Hint();
            }
            queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
            hintManager.addHint(queryStringHint);
            queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.NoId"));
            queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));
            return false;
        }

        // A passing query keeps the hint visible as a WARNING and removes help text left by an
        // earlier error.
        if (queryStringHint == null) {
            queryStringHint = new Hint();
        }
        queryStringHint.setHintLevel(Hint.HintLevel.WARNING);
        hintManager.addHint(queryStringHint);
        queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Check"));
        queryStringHint.removeHelpMessage();

        return true;
    }

}
