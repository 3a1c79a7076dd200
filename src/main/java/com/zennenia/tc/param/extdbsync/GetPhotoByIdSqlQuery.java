/*
 * Checks a query of type GETPHOTO, which takes the id through the placeholder %ID% in its query
 * string and must return exactly one PHOTO parameter. The parameter rules share wrongParamsHint,
 * and the string rules share the inherited queryStringHint. getVars() offers ID as the one
 * variable, matching the placeholder the string must contain. validate() combines the string
 * check, the parameter-count and parameter-type rules, and each parameter's own validate().
 */
package com.zennenia.tc.param.extdbsync;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.param.extdbsync.Hint.HintLevel;
import com.zennenia.tc.param.extdbsync.SqlPanel.SqlParamType;
import com.zennenia.tc.param.extdbsync.SqlPanel.SqlQueryType;

import java.util.Vector;

public class GetPhotoByIdSqlQuery extends AbstractSqlQuery {
    private Hint wrongParamsHint = null;

    public GetPhotoByIdSqlQuery(){
        type = SqlQueryType.GETPHOTO;
    }

    public void removeHints(){
        super.removeHints();
        hintManager.removeHint(wrongParamsHint);
        for (SqlParam p : params) {
            p.removeHints();
        }
    }

    /**
     * Builds a fresh vector holding a single CondVar named ID on each call, the one variable this
     * query's %ID% placeholder consumes.
     */
    public Vector<CondVar> getVars(){
        Vector<CondVar> r = new Vector<CondVar>();
        r.add(new CondVar("ID"));
        return r;
    }

    public boolean validate(){
        boolean result = true;
        if (isQueryStringChanged) result = validateQueryString();
        // The size checks for zero, more than one, and one non-PHOTO are mutually exclusive, so
        // each pass sets at most one message on wrongParamsHint.
        if (params.size() == 0){
            if (wrongParamsHint == null) wrongParamsHint = new Hint();
            wrongParamsHint.setHintLevel(HintLevel.ERROR);
            hintManager.addHint(wrongParamsHint);
            wrongParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.Params.No"));
            wrongParamsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.Params.No.Help"));
            result = false;
        }
        if (params.size() > 1){
            if (wrongParamsHint == null) wrongParamsHint = new Hint();
            wrongParamsHint.setHintLevel(HintLevel.ERROR);
            hintManager.addHint(wrongParamsHint);
            wrongParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.Params.TooMany"));
            wrongParamsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.Params.No.Help"));
            result = false;
        }
        if (params.size() == 1 && params.get(0).getParamType() != SqlParamType.PHOTO){
            if (wrongParamsHint == null) wrongParamsHint = new Hint();
            wrongParamsHint.setHintLevel(HintLevel.ERROR);
            hintManager.addHint(wrongParamsHint);
            wrongParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.Params.NotPhoto"));
            wrongParamsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.Params.No.Help"));
            result = false;
        }
        // Only a single PHOTO parameter removes the hint, clearing whichever parameter message was
        // shown before.
        if (params.size() == 1 && params.get(0).getParamType() == SqlParamType.PHOTO)
            hintManager.removeHint(wrongParamsHint);
        for (SqlParam p : params) result &= p.validate();
        return result;
    }

    /**
     * Requires exactly one placeholder, and it must be %ID%. It is found by locating the first two
     * % signs and checking that no third one follows.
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
            int start, end;
            // No % at all means the id cannot be passed in, which is an error.
            start = queryString.indexOf("%");
            if (start == -1){
                if (queryStringHint == null) queryStringHint = new Hint();
                queryStringHint.setHintLevel(HintLevel.ERROR);
                hintManager.addHint(queryStringHint);
                queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.No"));
                queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.No.Help"));
                return false;
            } else {
                // For "SELECT img FROM t WHERE id=%ID%", start and end point at the two % signs,
                // and substring(start, end+1) is "%ID%". With "id=%ID" there is no closing %, end
                // is -1, and the WrongFormat branch is taken.
                end = queryString.indexOf("%", start + 1);
                if (end != -1){
                    if (queryString.substring(start, end+1).equals("%ID%")){
                        if (queryStringHint == null) queryStringHint = new Hint();
                        queryStringHint.setHintLevel(HintLevel.WARNING);
                        hintManager.addHint(queryStringHint);
                        queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                                Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Check"));
                        // The passing text has no help, so a button left from an earlier error is
                        // hidden.
                        queryStringHint.removeHelpMessage();
                        // Any further % means another placeholder. For example "%ID% AND x=%N%"
                        // overwrites the WARNING just set with a TooMany ERROR.
                        if (queryString.indexOf("%", end + 1) != -1){
                            if (queryStringHint == null) queryStringHint = new Hint();
                            queryStringHint.setHintLevel(HintLevel.ERROR);
                            hintManager.addHint(queryStringHint);
                            queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                                    Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.TooMany"));
                            queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.No.Help"));
                            return false;
                        } else return true;
                    } else {
                        // The first placeholder is something other than %ID%, for example
                        // "%NAME%".
                        if (queryStringHint == null) queryStringHint = new Hint();
                        queryStringHint.setHintLevel(HintLevel.ERROR);
                        hintManager.addHint(queryStringHint);
                        queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                                Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.NotId"));
                        queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.No.Help"));
                        return false;
                    }
                } else {
                    // An unmatched single %.
                    if (queryStringHint == null) queryStringHint = new Hint();
                    queryStringHint.setHintLevel(HintLevel.ERROR);
                    hintManager.addHint(queryStringHint);
                    queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                            Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.WrongFormat"));
                    queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.No.Help"));
                    return false;
                }
            }
        }
    }
}
