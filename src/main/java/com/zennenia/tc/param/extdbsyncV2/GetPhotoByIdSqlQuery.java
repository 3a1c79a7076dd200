/*
 * Validates and describes a query that fetches one person's photo by ID. validate() rechecks the
 * SQL text through validateQueryString only when isQueryStringChanged is set. It then requires
 * exactly one parameter typed PHOTO or PHOTO_BASE64, and finally lets each parameter validate
 * itself. Each failed check fills a reused hint object and registers it with hintManager. getVars
 * offers the single ID variable that the text must reference as %ID%, and getSqlParam pre-types
 * new parameters as PHOTO so that a fresh parameter passes the type check.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;

import java.util.Vector;

public class GetPhotoByIdSqlQuery extends AbstractSqlQuery {

    public GetPhotoByIdSqlQuery() {
        type = SqlPanel.SqlQueryType.GET_PHOTO_BY_ID;
    }
    
    /**
     * Created on the first parameter problem and reused afterwards, so every count or type error
     * rewrites this same hint instead of building a second one.
     */
    private Hint wrongParamsHint = null;
    
    @Override
    public void removeHints() {
        super.removeHints();
        // wrongParamsHint can still be null here if validate never found a parameter problem.
        hintManager.removeHint(wrongParamsHint);
        for (SqlParam p : params) {
            p.removeHints();
        }
    }

    @Override
    public Vector<CondVar> getVars() {
        Vector<CondVar> vars = new Vector<>();
        vars.add(new CondVar("ID"));
        
        return vars;
    }

    @Override
    public Vector<Object> getResultColumns() {
        Vector<Object> columns = new Vector<>();
        columns.add(ColumnParamType.PHOTO);
        columns.add(ColumnParamType.PHOTO_BASE64);
        
        return columns;
    }

    @Override
    public SqlParam getSqlParam() {
        SqlParam param = super.getSqlParam();
        // New parameters start as PHOTO, one of the two types validate accepts for the single
        // parameter.
        param.setParamType(ColumnParamType.PHOTO);
        return param;
    }
    
    @Override
    public boolean validate() {
        boolean result = true;
        
        // The SQL text is rechecked only when it has changed; otherwise result stays true here and
        // any earlier queryStringHint is left as it was.
        if (isQueryStringChanged) {
            // ---------------------
            // 1. Validate sql string
            result = validateQueryString();
        }
        

        // The count and type checks below are mutually exclusive (0 parameters, more than 1, or
        // exactly 1 of the wrong type), so at most one of them writes wrongParamsHint per call.
        if (params.size() == 0) {
            if (wrongParamsHint == null) wrongParamsHint = new Hint();
            wrongParamsHint.setHintLevel(Hint.HintLevel.ERROR);
            
            hintManager.addHint(wrongParamsHint);
            wrongParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.Params.No"));
            wrongParamsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.Params.No.Help"));
            
            result = false;
        }
        
        if (params.size() > 1) {
            if (wrongParamsHint == null) wrongParamsHint = new Hint();
            wrongParamsHint.setHintLevel(Hint.HintLevel.ERROR);
            
            hintManager.addHint(wrongParamsHint);
            wrongParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.Params.TooMany"));
            wrongParamsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.Params.No.Help"));
            
            result = false;
        }
        
        if (params.size() == 1) {
            if (params.get(0).getParamType() != ColumnParamType.PHOTO && params.get(0).getParamType() != ColumnParamType.PHOTO_BASE64) {
                if (wrongParamsHint == null) wrongParamsHint = new Hint();
                wrongParamsHint.setHintLevel(Hint.HintLevel.ERROR);
                
                hintManager.addHint(wrongParamsHint);
                wrongParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.Params.NotPhoto"));
                wrongParamsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.Params.No.Help"));
                
                result = false;
            }
        }
        
        // The hint is removed only in the one valid case; for example, two PHOTO parameters keep
        // the TooMany error set above.
        if (params.size() == 1 && (params.get(0).getParamType() == ColumnParamType.PHOTO
                                   || params.get(0).getParamType() == ColumnParamType.PHOTO_BASE64)) {
            hintManager.removeHint(wrongParamsHint);
        }
        
        // 2. Check params
        for (SqlParam p : params) {
            // &= does not short-circuit, so every parameter runs its own validate and refreshes
            // its own hints even after an earlier failure.
            result &= p.validate();
        }
        
        return result;
    }

    
    /**
     * Requires exactly one placeholder, and it must be %ID%. The first % opens it, the next %
     * closes it, and any further % means another placeholder. It returns true only on the %ID%
     * path, which still leaves a WARNING hint asking the user to check the text.
     */
    private boolean validateQueryString() {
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
        // 2. Check variables count (only one must be)
        int start = queryString.indexOf("%");

        // No % at all means the query cannot receive the ID.
        if (start == -1) {
            if (queryStringHint == null) queryStringHint = new Hint();
            queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
            
            hintManager.addHint(queryStringHint);
            queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.No"));
            queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.No.Help"));

            return false;
        }

        int end = queryString.indexOf("%", start+1);

        if (end != -1) {
            
            // The substring includes both percent signs. For "... WHERE id=%ID%", start and end
            // are three apart and the slice is exactly %ID%, while %Id% or %NAME% fail here.
            if (!queryString.substring(start, end+1).equals("%ID%")) {
                if (queryStringHint == null) queryStringHint = new Hint();
                queryStringHint.setHintLevel(Hint.HintLevel.ERROR);
            
                hintManager.addHint(queryStringHint);
                queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.NotId"));
                queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.No.Help"));
                
                return false;
            } else {
                if (queryStringHint == null) queryStringHint = new Hint();
                // With a valid placeholder, the hint is downgraded to WARNING rather than removed,
                // and its help button is hidden.
                queryStringHint.setHintLevel(Hint.HintLevel.WARNING);
                
                hintManager.addHint(queryStringHint);
                queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.Check"));
                queryStringHint.removeHelpMessage();
            }
            
            // Searches past the closing %, so "id=%ID% OR x=%ID%" finds a third % and is rejected
            // as too many placeholders.
            end = queryString.indexOf("%", end+1);
            
            if (end != -1) {
                if (queryStringHint == null) queryStringHint = new Hint();
                queryStringHint.setHintLevel(Hint.HintLevel.ERROR);

                hintManager.addHint(queryStringHint);
                queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.TooMany"));
                queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.No.Help"));
                
            return false;
            }
            
        } else {
            // Only one % is in the text, for example "id=%ID", so the placeholder is never closed.
            if (queryStringHint == null) queryStringHint = new Hint();
            queryStringHint.setHintLevel(Hint.HintLevel.ERROR);

            hintManager.addHint(queryStringHint);
            queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " + Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.WrongFormat"));
            queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.QueryString.Variables.No.Help"));
                
            return false;
        }

        return true;
    }
    
    
}
