/*
 * Checks the settings of a query of type GETALLDATA and reports each problem as a Hint in the
 * shared hintManager. The query may hold no %-placeholders, and its parameter list must satisfy
 * several rules at once. validate() sets result false for each ERROR-level rule it breaks, then
 * runs every SqlParam's own validate(). Each hint object is created on first need and kept, so
 * later calls change its text and level or take it out of the manager. removeHints() withdraws
 * this query's own hints, the base class's hints and every parameter's hints.
 */
package com.zennenia.tc.param.extdbsync;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.param.extdbsync.Hint.HintLevel;
import com.zennenia.tc.param.extdbsync.SqlPanel.SqlParamType;
import com.zennenia.tc.param.extdbsync.SqlPanel.SqlQueryType;

import java.util.Vector;

/**
 * Uses the query string, the params list, queryStringHint, isQueryStringChanged and hintManager
 * from AbstractSqlQuery.
 */
public class GetAllDataSqlQuery extends AbstractSqlQuery {
    /**
     * One lazily created Hint per rule. A field stays null until its rule first fails, and that
     * one object is then reused on every later pass.
     */
    private Hint keyHint = null;
    private Hint noParamsHint = null;
    private Hint noIdHint = null;
    private Hint onlyIdReturnsHint = null;
    private Hint photoHint = null;
    private Hint photoVersionHint = null;
    private Hint nameOrTypeHint = null;
    private Hint dbVersionHint = null;

    /**
     * Fixes the query type that decides which validation subclass applies.
     */
    public GetAllDataSqlQuery(){
        type = SqlQueryType.GETALLDATA;
    }

    /**
     * Withdraws the base hints, the eight rule hints and every parameter's hints, for example
     * before this query is removed from the editor.
     */
    public void removeHints(){
        super.removeHints();
        hintManager.removeHint(noIdHint);
        hintManager.removeHint(onlyIdReturnsHint);
        hintManager.removeHint(photoHint);
        hintManager.removeHint(photoVersionHint);
        hintManager.removeHint(keyHint);
        hintManager.removeHint(noParamsHint);
        hintManager.removeHint(nameOrTypeHint);
        hintManager.removeHint(dbVersionHint);
        for (SqlParam p : params) {
            p.removeHints();
        }
    }

    /**
     * This query type offers no condition variables, so callers get null rather than an empty
     * vector.
     */
    public Vector<CondVar> getVars(){
        return null;
    }

    /**
     * Each rule either registers its hint or removes it on every pass. A problem corrected since
     * the last call therefore disappears from the manager instead of lingering.
     */
    public boolean validate(){
        boolean result = true;
        // The query string is checked only when it has changed. Otherwise result starts true and
        // the existing queryStringHint is left as it stands.
        if (isQueryStringChanged) result = validateQueryString();
        // With an empty list the block below is skipped, so every per-type hint keeps whatever
        // state it had from an earlier pass.
        if (params.size() == 0){
            if (noParamsHint == null) noParamsHint = new Hint();
            noParamsHint.setHintLevel(HintLevel.ERROR);
            hintManager.addHint(noParamsHint);
            noParamsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                    Common.getStr("DBSyncParamEditTab.Hints.Queries.Params.No"));
            noParamsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.No.Help"));
            result = false;
        }
        else hintManager.removeHint(noParamsHint);
        // A single pass records which special types occur, counts key parameters and looks for
        // duplicate pairs.
        if (params.size()>0){
            int keyCount = 0;
            boolean isIdExist = false, isPhoto = false, isPhotoVersion = false, isDbVersion = false, isSameNameOrType = false;
            for (int i = 0; i<params.size(); i++){
                if (params.get(i).getParamType() == SqlParamType.ID) isIdExist = true;
                if (params.get(i).getParamType() == SqlParamType.PHOTO) isPhoto = true;
                if (params.get(i).getParamType() == SqlParamType.PHOTO_VERSION) isPhotoVersion = true;
                if (params.get(i).getParamType() == SqlParamType.DB_VERSION) isDbVersion = true;
                // The three key formats share one counter, so a query returning both a KEY_DEC and
                // a KEY_HEX column gives keyCount 2 and an error.
                if (params.get(i).getParamType() == SqlParamType.KEY_W26 ||
                        params.get(i).getParamType() == SqlParamType.KEY_DEC ||
                        params.get(i).getParamType() == SqlParamType.KEY_HEX){
                    keyCount++;
                }
                // Compares every pair once (j > i). A pair counts as a clash when the two share a
                // type or the same toString() text, except when both are SIDEPARAM. Two ID
                // parameters clash, and so do an ID and a SIDEPARAM with the same text, but two
                // SIDEPARAMs of the same type are allowed.
                for (int j = i+1; j<params.size(); j++){
                    if ((params.get(i).getParamType() == params.get(j).getParamType() ||
                            params.get(i).toString().equals(params.get(j).toString()))){
                        if (params.get(i).getParamType() != SqlParamType.SIDEPARAM || params.get(j).getParamType() != SqlParamType.SIDEPARAM)
                                isSameNameOrType = true;
                    }
                }
            }
            if (!isIdExist){
                if (noIdHint == null) noIdHint = new Hint();
                noIdHint.setHintLevel(HintLevel.ERROR);
                hintManager.addHint(noIdHint);
                noIdHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                        Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.NoId"));
                noIdHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.No.Help"));
                result = false;
            }
            else hintManager.removeHint(noIdHint);
            // photoHint has two roles. PHOTO together with PHOTO_VERSION is an ERROR, and PHOTO
            // alone is only a WARNING that does not make result false. The removal before
            // re-adding lets the same object switch level between passes.
            if (isPhoto && isPhotoVersion){
                if (photoHint == null) photoHint = new Hint();
                photoHint.setHintLevel(HintLevel.ERROR);
                hintManager.addHint(photoHint);
                photoHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                        Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.PhotoAndPhotoVersion"));
                photoHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.No.Help"));
                result = false;
            }
            else {
                hintManager.removeHint(photoHint);
                if (isPhoto){
                    if (photoHint == null) photoHint = new Hint();
                    photoHint.setHintLevel(HintLevel.WARNING);
                    hintManager.addHint(photoHint);
                    photoHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                            Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.Photo"));
                    photoHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.Photo.Help"));
                }
                else hintManager.removeHint(photoHint);
            }
            if (isSameNameOrType){
                if (nameOrTypeHint == null) nameOrTypeHint = new Hint();
                nameOrTypeHint.setHintLevel(HintLevel.ERROR);
                hintManager.addHint(nameOrTypeHint);
                nameOrTypeHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                        Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.SameNamesOrTypes"));
                nameOrTypeHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.No.Help"));
                result = false;
            }
            else hintManager.removeHint(nameOrTypeHint);
            if (isDbVersion){
                if (dbVersionHint == null) dbVersionHint = new Hint();
                dbVersionHint.setHintLevel(HintLevel.ERROR);
                hintManager.addHint(dbVersionHint);
                dbVersionHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                        Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.DbVersion"));
                dbVersionHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.No.Help"));
                result = false;
            }
            else hintManager.removeHint(dbVersionHint);
            if (keyCount>1){
                if (keyHint == null) keyHint = new Hint();
                keyHint.setHintLevel(HintLevel.ERROR);
                hintManager.addHint(keyHint);
                keyHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                        Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.Keys"));
                keyHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.No.Help"));
                result = false;
            } else hintManager.removeHint(keyHint);
            // A single parameter that is the ID passes the other rules, but it gets a WARNING that
            // does not fail validation.
            if (params.size() == 1 && isIdExist){
                if (onlyIdReturnsHint == null) onlyIdReturnsHint = new Hint();
                onlyIdReturnsHint.setHintLevel(HintLevel.WARNING);
                hintManager.addHint(onlyIdReturnsHint);
                onlyIdReturnsHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                        Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.OnlyId"));
                onlyIdReturnsHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetAllData.Params.OnlyId.Help"));
            } else hintManager.removeHint(onlyIdReturnsHint);
        }
        // The non-short-circuit &= runs every parameter's validate(), so each one refreshes its
        // own hints even after an earlier failure.
        for (SqlParam p : params) result &= p.validate();
        return result;
    }

    /**
     * Every outcome leaves queryStringHint in the manager. Errors return false, and a plain string
     * still gets a WARNING asking the user to check it.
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
            // Any % marks a placeholder. This query type takes no input variables, so even one is
            // an error.
            if (queryString.indexOf("%") != -1) {
                if (queryStringHint == null) queryStringHint = new Hint();
                queryStringHint.setHintLevel(HintLevel.ERROR);
                hintManager.addHint(queryStringHint);
                queryStringHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.Type") + " " + toString() + ". " +
                        Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.VariablesExist"));
                queryStringHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.QueryString.VariablesExist.Help"));
                return false;
            } else {
                // No help message is set here, so a help button from an earlier error message can
                // still be present.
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
