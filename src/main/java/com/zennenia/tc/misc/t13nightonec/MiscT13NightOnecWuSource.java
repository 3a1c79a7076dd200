/*
 * Builds a minute-by-minute work mask for one employee on one day: 1440 bytes, where 1 means the
 * minute counts. The concrete DayParser type picks the source of the minutes. The first is the
 * actual attendance intervals. The second is the same intervals with the day rule's breaks
 * cleared. The third is the intervals defined by rules. When the over-day option is on, the method
 * writes back to the parser whether the day's last interval stays open past midnight. The next
 * call for that employee passes this flag to the interval query, so results depend on the order in
 * which days are fetched.
 */
package com.zennenia.tc.misc.t13nightonec;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.reports.workuniversal.ActualWorkTimeDayParser;
import com.zennenia.tc.reports.workuniversal.ActualWorkTimeWithoutDinnerDayParser;
import com.zennenia.tc.reports.workuniversal.DayParser;
import com.zennenia.tc.reports.workuniversal.ParamsHolder;
import com.zennenia.tc.reports.workuniversal.RulesOfficialWorkTimeDayParser;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory;
import com.zennenia.tc.reports.workuniversal.WorkUniversalRuleIdCache;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.util.Vector;

class MiscT13NightOnecWuSource
{
	private static AccessRuleRepo repo = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class);
	
	public static byte[] getValue(DayParser xDayParser,int iEmpId,int iDay)
	{
		// One slot per minute of the day, indices 0 to 1439; minutes no interval covers stay 0.
		byte[] result = new byte[1440];
		if (xDayParser instanceof ActualWorkTimeDayParser) {
			Vector<WorkUniversalFactory.Interval> xIntervals =
					WorkUniversalFactory.get().getIntervalsByEmpDay(iEmpId, iDay, xDayParser.getEmpOvernight(iEmpId));
			if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0) {
				// A finishM of -1 marks an interval still open at the end of the day; the flag is
				// stored so the next day's interval query knows the employee is carried over.
				xDayParser.setEmpOvernight(iEmpId, xIntervals.get(xIntervals.size()-1).finishM == -1);
			}
			for (WorkUniversalFactory.Interval interval : xIntervals) {
				int iOutM = interval.finishM;
				// The end bound is exclusive, so both -1 and 1439 become 1440 to cover the day's
				// last minute; for example startM 1320 with finishM -1 fills indices 1320 through
				// 1439.
				if (iOutM == -1 || iOutM == 1439) {
					iOutM = 1440;
				}
				for (int i = interval.startM; i < iOutM; i++) {
					result[i] = 1;
				}
			}
		}
		else if (xDayParser instanceof ActualWorkTimeWithoutDinnerDayParser) {

			Vector<WorkUniversalFactory.Interval> xIntervals =
					WorkUniversalFactory.get().getIntervalsByEmpDay(iEmpId, iDay, xDayParser.getEmpOvernight(iEmpId));
			if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0) {
				xDayParser.setEmpOvernight(iEmpId, xIntervals.get(xIntervals.size()-1).finishM == -1);
			}
			for (WorkUniversalFactory.Interval interval : xIntervals) {
				int iOutM = interval.finishM;
				if (iOutM == -1 || iOutM == 1439) {
					iOutM = 1440;
				}
				for (int i = interval.startM; i < iOutM; i++) {
					result[i] = 1;
				}
			}

			// Breaks come from the day rule of the access rule assigned to the employee for this
			// date; with no rule or no day rule nothing is cleared.
			DayRule xDayRule = null;
			{
				AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(
						iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
				if (xRule != null) {
					xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
				}
			}

			if (xDayRule != null) {
				for (DayTimeRange dtr : xDayRule.getBreakArray()) {
					// Break ranges are inclusive at both ends, unlike work intervals; a break from
					// 720 to 780 clears 61 minutes, including those outside any worked interval.
					for (int i = dtr.get1().get(); i <= dtr.get2().get(); i++) {
						result[i] = 0;
					}
				}
			}

		}
		else if (xDayParser instanceof RulesOfficialWorkTimeDayParser) {
			Vector<WorkUniversalFactory.Interval> xIntervals =
					WorkUniversalFactory.get().getIntervalsRulesByEmpDay(iEmpId, iDay, xDayParser.getEmpOvernight(iEmpId));
			if (ParamsHolder.get().isOverDayUsed()) {
				// Unlike the two actual-time branches, an empty result here resets the overnight
				// flag to false instead of leaving it as it was.
				if (xIntervals.size() == 0) {
					xDayParser.setEmpOvernight(iEmpId, false);
				}
				if (xIntervals.size() > 0) {
					xDayParser.setEmpOvernight(iEmpId, xIntervals.get(xIntervals.size()-1).finishM == -1);
				}
			}
			for (WorkUniversalFactory.Interval interval : xIntervals) {
				int iOutM = interval.finishM;
				// An open-ended rule interval ends the fill at once, so that interval and any
				// later ones in the vector are left unmarked.
				if (iOutM == -1) {
					return result;
				}
				if (iOutM == 1439) {
					iOutM = 1440;
				}
				for (int i = interval.startM; i < iOutM; i++) {
					result[i] = 1;
				}
			}
		}
		return result;
	}
}
