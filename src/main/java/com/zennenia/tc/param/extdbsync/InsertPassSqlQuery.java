/*
 * Describes the insert-pass SQL query: getVars lists the fifteen event variables the query may
 * use, and validate checks the query text. validate reports its result through one reused Hint. A
 * failed check shows that hint as an ERROR with the reason, and a passing check turns it into a
 * WARNING that asks the user to review the query.
 */
package com.zennenia.tc.param.extdbsync;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;

import java.util.Vector;

/**
 * Insert pass query. Has TC event variables.
 */
public class InsertPassSqlQuery extends AbstractSqlQuery {

    public InsertPassSqlQuery() {
        type = SqlPanel.SqlQueryType.INSERTPASS;
    }

    @Override
    public void removeHints() {
        super.removeHints();
    }

    @Override
    public Vector<CondVar> getVars() {
        Vector<CondVar> r = new Vector<CondVar>();
        r.add(new CondVar("ID"));
        r.add(new CondVar("NAME"));
        r.add(new CondVar("DESCRIPTION"));
        r.add(new CondVar("POSITION"));
        r.add(new CondVar("TABID"));
        r.add(new CondVar("KEY_W26"));
        r.add(new CondVar("KEY_DEC"));
        r.add(new CondVar("KEY_HEX"));
        r.add(new CondVar("AD_USER_DN"));
        r.add(new CondVar("INTERNAL_ID"));
        r.add(new CondVar("INTERNAL_APID"));
        r.add(new CondVar("INTERNAL_LOGID"));
        r.add(new CondVar("DIR_CODE"));
        r.add(new CondVar("DIR_NAME"));
        r.add(new CondVar("DATETIME"));

        return r;
    }

    /**
     * Only the first pair of percent signs is checked, and the name between them is not compared
     * with getVars. For "VALUES (%ID%)" the first % and the next one are both found, so the query
     * passes. "VALUES (%ID)" has no closing %, so it gets the wrong-format error.
     */
    @Override
    public boolean validate() {
        if ("".equals(queryString)) {
            if (queryStringHint == null) {
                queryStringHint = new Hint();
            }
            // The level is set before addHint because addHint places the hint by its level. On
            // later runs the hint is already added, so addHint moves it rather than adding a
            // second copy.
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

        if (queryStringHint == null) {
            queryStringHint = new Hint();
        }
        queryStringHint.setHintLevel(Hint.HintLevel.WARNING);
        hintManager.addHint(queryStringHint);
        queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Check"));
        // Clears any help text left on the reused hint by an earlier failed check.
        queryStringHint.removeHelpMessage();

        return true;
    }
}
