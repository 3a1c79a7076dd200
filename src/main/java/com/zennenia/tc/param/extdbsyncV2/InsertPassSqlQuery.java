/*
 * Describes the query that writes one pass event to the external database. getVars lists the event
 * fields the SQL text may use as placeholders, including a SIDEPARAM_{SIDEPARAM_NAME} pattern for
 * side parameters. getResultColumns returns null because the query yields no columns. validate
 * checks only the query text, on every call, and does not look at parameters.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;

import java.util.Vector;

public class InsertPassSqlQuery extends AbstractSqlQuery {

    public InsertPassSqlQuery() {
        type = SqlPanel.SqlQueryType.INSERT_EVENT;
    }

    @Override
    public void removeHints() {
        super.removeHints();
    }

    @Override
    public Vector<CondVar> getVars() {
        Vector<CondVar> vars = new Vector<>();
        vars.add(new CondVar("ID"));
        vars.add(new CondVar("NAME"));
        vars.add(new CondVar("DESCRIPTION"));
        vars.add(new CondVar("POSITION"));
        vars.add(new CondVar("TABID"));
        vars.add(new CondVar("LOG_KEY_W26"));
        vars.add(new CondVar("LOG_KEY_DEC"));
        vars.add(new CondVar("LOG_KEY_HEX"));
        vars.add(new CondVar("AD_USER_DN"));
        vars.add(new CondVar("INTERNAL_ID"));
        vars.add(new CondVar("INTERNAL_APID"));
        vars.add(new CondVar("INTERNAL_LOGID"));
        vars.add(new CondVar("DIR_CODE"));
        vars.add(new CondVar("DIR_NAME"));
        vars.add(new CondVar("DATETIME"));
        vars.add(new CondVar("EVTYPE_CODE"));
        vars.add(new CondVar("EVTYPE_NAME"));
        vars.add(new CondVar("DENY_REASON"));
        vars.add(new CondVar("ALKOVALUE"));
        // The braced part is a pattern for the side parameter's name rather than a literal
        // variable name.
        vars.add(new CondVar("SIDEPARAM_{SIDEPARAM_NAME}"));
        
        return vars;
    }

    @Override
    public Vector<Object> getResultColumns() {
        return null;
    }

    /**
     * Needs at least one %...% pair; empty text, no % or a single % fail with an ERROR hint.
     * Placeholder names are not compared against getVars, so any pair passes: "VALUES(%ID%,
     * %FOO%)" succeeds. Success still leaves a WARNING hint asking the user to check the text.
     */
    @Override
    public boolean validate() {
        // ---------------------
        // 1. Check string is empty
        if ("".equals(queryString)) {
            if (queryStringHint == null) queryStringHint = new Hint();
            queryStringHint.setHintLevel(Hint.HintLevel.ERROR);

            hintManager.addHint(queryStringHint);
            queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Empty"));

            return false;
        }

        // -------------------
        // 2. Check variables count (at least one must be)
        int start = queryString.indexOf("%");

        if (start == -1) {
            if (queryStringHint == null) queryStringHint = new Hint();
            queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
            
            hintManager.addHint(queryStringHint);
            queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No"));
            queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));

            return false;
        }

        int end = queryString.indexOf("%", start+1);

        // A second % closes the first placeholder; further % signs are not counted, unlike in the
        // single-placeholder photo query.
        if (end != -1) {
            
            if (queryStringHint == null) queryStringHint = new Hint();
            queryStringHint.setHintLevel(Hint.HintLevel.WARNING);
            
            hintManager.addHint(queryStringHint);
            queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Check"));
            // Hides any help button left over from an earlier error.
            queryStringHint.removeHelpMessage();
                
        } else {
            // Only one % was found, for example "VALUES(%ID)", so the placeholder is never closed.
            if (queryStringHint == null) queryStringHint = new Hint();
            queryStringHint.setHintLevel(Hint.HintLevel.ERROR);

            hintManager.addHint(queryStringHint);
            queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.WrongFormat"));
            queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.QueryString.Variables.No.Help"));
                
            return false;
        }

        return true;
    }
    
}
