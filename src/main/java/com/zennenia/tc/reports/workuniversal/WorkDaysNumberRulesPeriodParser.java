/*
 * Counts, for one employee, the report days whose access rule has a day rule with working time,
 * and gives that count for the single column TOTALWORKDAYSNUMBERRULES. For each day index it gets
 * the rule id through WorkUniversalRuleIdCache, loads the AccessRule, takes the DayRule for that
 * date and adds one when it contains working time. A day with no rule or no day rule adds nothing.
 * iValueNumber is not used, so every value number yields the same text.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.rules.DayRule;

public class WorkDaysNumberRulesPeriodParser extends PeriodParser {
    public WorkDaysNumberRulesPeriodParser() {
        super(Common.getStr("report.universalWorkTime.Period.WorkDaysNumberRules"));
    }

    @Override
    public String getDataByNumber(int iEmpId, int iValueNumber) {
        int iWorkDaysNumberRules = 0;
        DayRule xDayRule = null;

        for (int iDay : WorkUniversalFactory.get().getDaysIndexes()) {

            AccessRuleRepo xAccessRuleRepo = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class);
            AccessRule xAccessRule = xAccessRuleRepo.getAccessRule(
                    WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));

            if (xAccessRule == null) continue;
            xDayRule = xAccessRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
            if (xDayRule == null) continue;

            iWorkDaysNumberRules += DayRule.isDayRuleContainsWorkingTime(xDayRule) ? 1 : 0;
        }

        return Integer. toString(iWorkDaysNumberRules);
    }

    @Override
    public String getColumnNameByNumber(int iValueNumber) {
        return "TOTALWORKDAYSNUMBERRULES";
    }
}
