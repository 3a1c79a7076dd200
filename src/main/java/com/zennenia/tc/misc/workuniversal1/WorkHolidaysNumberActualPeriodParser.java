/*
 * Counts, per employee, the report days on which intervals were recorded but the access rule for
 * that date defines no working time. Days are visited in ascending order so that the over-night
 * flag from one day's last interval is passed to the next day's lookup. The count is returned as a
 * decimal string.
 */
package com.zennenia.tc.misc.workuniversal1;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.reports.workuniversal.OverDaySettingsPanel;
import com.zennenia.tc.reports.workuniversal.ParamsHolder;
import com.zennenia.tc.reports.workuniversal.PeriodParser;
import com.zennenia.tc.reports.workuniversal.SettingsPanel;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory;
import com.zennenia.tc.reports.workuniversal.WorkUniversalRuleIdCache;
import com.zennenia.tc.rules.DayRule;

import java.util.Arrays;
import java.util.Vector;

public class WorkHolidaysNumberActualPeriodParser extends PeriodParser {
	/**
	 * Is fetched once when the parser is built and reused for every rule lookup.
	 */
	AccessRuleRepo repo = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class);

	public WorkHolidaysNumberActualPeriodParser() {
		super(Common.getStr("report.universalWorkTime.misc.Period.HolidaysNumberActual"));
	}

	@Override
	public String getDataByNumber(int iEmpId, int iValueNumber) {
		int iHolidaysDaysNumberRules = 0;
		// Keeps the over-night state local, so every call starts fresh.
		boolean bOverNight = false;
		boolean bIncreaseDay = false;

		Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
		WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
		Arrays.sort(xDaysIndexSet);
		for (int iDay : xDaysIndexSet) {
			Vector<WorkUniversalFactory.Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(iEmpId, iDay, bOverNight);
			if (xIntervals.size() > 0) {
				bIncreaseDay = true;
			}
			if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0) {
				bOverNight = xIntervals.get(xIntervals.size() - 1).finishM == -1;
			}
			// The flag always ends an iteration false, because either the rule checks clear it or
			// counting resets it, so one day never affects whether the next is counted.
			if (bIncreaseDay) {

				// Проверка на правило расчета табеля
				AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId,
						WorkUniversalFactory.get().getDayDate(iDay)));
				// If there is no rule, or no day rule for the date, the day is not counted.
				if (xRule != null) {
					DayRule xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
					if (xDayRule != null) {
						// The day counts only when the working day has no positive length; a
						// length of 0 counts, and 480 does not.
						bIncreaseDay = (xDayRule.getWorkingDay().getLength().get() <= 0);
					} else {
						bIncreaseDay = false;
					}
				} else {
					bIncreaseDay = false;
				}

				if (bIncreaseDay) {
					
					iHolidaysDaysNumberRules++;
					bIncreaseDay = false;
					
				}

			}

		}

		return Integer.toString(iHolidaysDaysNumberRules);
	}

	@Override
	public String getColumnNameByNumber(int iValueNumber) {
		return "TOTALHOLIDAYSNUMBERRULES";
	}

	public boolean isUseRule() {
		return true;
	}

	public SettingsPanel[] getSettingsPanels() {
		return new SettingsPanel[] { OverDaySettingsPanel.get() };
	}

	@Override
	protected boolean hasDataByNumber(int iEmpId, int iValueNumber) {
		// Recomputes the full count just to test it against zero.
		return !(getDataByNumber(iEmpId, iValueNumber).equals("0"));
	}

}
