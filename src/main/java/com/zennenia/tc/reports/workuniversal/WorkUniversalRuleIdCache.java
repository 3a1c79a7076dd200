/*
 * A lazily created singleton that builds one RuleIdCache on the first getRuleId call. That cache
 * is pre-filled for WorkUniversalFactory's employee set over ParamsHolder's two report dates, so
 * both must be set before that call. clear drops the cache so the next call rebuilds it for new
 * parameters.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.rules.RuleIdCache;

import java.util.Date;

public class WorkUniversalRuleIdCache {
    private static WorkUniversalRuleIdCache instance = null;
    private RuleIdCache ruleIdCache = null;

    private WorkUniversalRuleIdCache() {
    }

    public static WorkUniversalRuleIdCache get() {
        if (instance == null) {
            instance = new WorkUniversalRuleIdCache();
        }
        return instance;
    }

    public int getRuleId (int iEmpId, Date xDate) {
        if (ruleIdCache == null) {
            ruleIdCache = new RuleIdCache();
            ruleIdCache.preCacheRules(WorkUniversalFactory.get().getEmpsSet(),
                    ParamsHolder.get().getReportDate1(),
                    ParamsHolder.get().getReportDate2());
        }
        return ruleIdCache.getRuleId(iEmpId, xDate);
    }

    public void clear() {
        if (ruleIdCache != null) {
            ruleIdCache.clear();
            ruleIdCache = null;
        }
    }
}
