/*
 * Produces a two-row-per-employee 1C timesheet that splits each day's presence into day minutes
 * and night minutes. The constructor reads the night start and end from global settings and builds
 * two 1440-entry minute masks, night and its complement day. For each day of the month,
 * dumpEmpPresence takes a per-minute presence mask from MiscT13NightOnecWuSource and counts the
 * minutes it shares with each mask. It resolves type codes from OD items or from the employee's
 * day rule. The caller must set empSortedData, then filter and sort it and call repBegin before
 * dumping each employee.
 */
package com.zennenia.tc.misc.t13nightonec;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.od.ODItem;
import com.zennenia.tc.od.ODItemsManager;
import com.zennenia.tc.od.ODType;
import com.zennenia.tc.od.ODTypesManager;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.nu.T13ReporterCommon.LongRange;
import com.zennenia.tc.reports.onec.Onec;
import com.zennenia.tc.reports.workuniversal.AbsenceTimeDayParser;
import com.zennenia.tc.reports.workuniversal.ActualWorkTimeWithoutDinnerDayParser;
import com.zennenia.tc.reports.workuniversal.DayParser;
import com.zennenia.tc.reports.workuniversal.OvertimeDayParser;
import com.zennenia.tc.reports.workuniversal.RulesOfficialWorkTimeDayParser;
import com.zennenia.tc.reports.workuniversal.RulesWorkTimeDayParser;
import com.zennenia.tc.reports.workuniversal.UndertimeDayParser;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;
import com.zennenia.tc.rules.RuleIdCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

public class MiscT13NightOnecCommon
{
    /**
     * Milliseconds in one hour: 1000 * 60 * 60 = 3,600,000.
     */
    public static final long HOUR = 1000L * 60L * 60L;
    
    protected Date dateBeg = null;
    protected Date dateEnd = null;
    
    /**
     * Decides which per-minute values the source returns, and getOdCodes checks its type to decide
     * whether the day-rule fallback applies.
     */
    protected DayParser dayParser = null;
    
    // ******************************************************************************************
    // Настройки
    // ******************************************************************************************

    protected int oneCServerID;
    /**
     * Employee ids kept by filterEmpListBySelection; initRuleIdCache also passes them when
     * pre-caching rules.
     */
    private HashSet<Integer> personalSelection = null;
    /**
     * Filled by the caller after construction; filterEmpListBySelection and sortEmpListByDepName
     * both return without doing anything while it is null.
     */
    protected LinkedList<PersonalDataItem> empSortedData;

    /**
     * One byte per minute of the day, indexed by minutes since midnight; a nonzero byte marks the
     * minute as part of that period.
     */
    private byte[] dayMask;
    private byte[] nightMask;
    /**
     * Minutes since midnight parsed from the HH:MM settings; an invalid or missing value becomes
     * 0.
     */
    private int nightBegin;
    private int nightEnd;

    /**
     * Built on the first rule lookup by initRuleIdCache, not in the constructor.
     */
    private RuleIdCache ruleIdCache = null;

    private static AccessRuleRepo repo = RepositoryProvider.getInstance().
            getRepository(AccessRuleRepo.class);

    // ******************************************************************************************
    // Онек
    // ******************************************************************************************

    private Onec onec;

    // ******************************************************************************************
    // Функции
    // ******************************************************************************************

    protected void sortEmpListByDepName()
    {
        if (empSortedData == null)
        {
            return;
        }

        // Sorts by the name of the parent record looked up in PersonalRepo, then by employee name;
        // the lookup is repeated on every comparison.
        Comparator<PersonalDataItem> comparator = Comparator.comparing((PersonalDataItem data) -> RepositoryProvider.getInstance().
                        getRepository(PersonalRepo.class).get(data.parentId).name).
                thenComparing(data -> data.name);

        empSortedData.sort(comparator);
    }

    protected void filterEmpListBySelection()
    {
        if (empSortedData == null)
        {
            return;
        }

        // Keeps only employees whose id is in the selection set.
        empSortedData.removeIf(data -> !personalSelection.contains(data.id));
    }

    protected void repSetHours(int iDayOfMonth, double dValue)
            throws ReportingException
    {
        onec.setHours(iDayOfMonth, dValue);
    }

    // ******************************************************************************************
    // Конструктор
    // ******************************************************************************************

    public MiscT13NightOnecCommon(DayParser xDayParser, Date xDateBeg, Date xDateEnd, HashSet<Integer> xPersonalSelection,
                            int i1CServerID, Onec onecArg)
    {
        dayParser = xDayParser;
        dateBeg = xDateBeg;
        dateEnd = xDateEnd;

        personalSelection = xPersonalSelection;
        oneCServerID = i1CServerID;
        onec = onecArg;

        // Index i stands for minute i of the day, so 1440 entries cover 00:00 through 23:59.
        dayMask = new byte[1440];
        nightMask = new byte[1440];

        // parseHhMm turns "22:30" into 22 * 60 + 30 = 1350.
        nightBegin = parseHhMm(Globals.get().getString("MISC_T13NIGHTONEC_NIGHT1"));
        nightEnd = parseHhMm(Globals.get().getString("MISC_T13NIGHTONEC_NIGHT2"));

        // A start later than the end means the night wraps past midnight; with 22:00 to 06:00
        // (1320 and 360), minutes 1320 to 1439 and 0 to 359 are marked, 480 in all. If both values
        // are equal, the else loop marks nothing and the whole day counts as day time.
        if (nightBegin > nightEnd)
        {
            for (int i = nightBegin; i < nightMask.length; ++i)
            {
                nightMask[i] = 1;
            }

            for (int i = 0; i < nightEnd; ++i)
            {
                nightMask[i] = 1;
            }
        } else
        {
            for (int i = nightBegin; i < nightEnd; ++i)
            {
                nightMask[i] = 1;
            }
        }

        // Day time is every minute not marked as night, so the two masks never overlap and
        // together cover all 1440 minutes.
        for (int i = 0; i < nightMask.length; ++i)
        {
            if (nightMask[i] == 0)
            {
                dayMask[i] = 1;
            }
        }
    }

    // ******************************************************************************************
    // Процедуры генерации отчета
    // ******************************************************************************************

    protected void repBegin()
            throws ReportingException
    {
        // The 1C period starts the day after dateBeg, which matches the extra leading day read by
        // dumpEmpPresence.
        onec.beginReport(Common.addDaysToDate(dateBeg, 1), dateEnd);
    }

    protected void dumpEmpPresence(PersonalDataItem xData)
            throws ReportingException
    {

        int iEmp = xData.id;

        // Indexed by day of month 1 to 31, with slot 0 left empty; night minutes and codes are
        // kept until all day rows are written, then go into a second row.
        int[] resultN = new int[32];
        ArrayList<Vector<String>> codesN = new ArrayList<>();
        for (int i = 0; i < 32; ++i)
        {
            codesN.add(new Vector<>());
        }

        // Three day counters: iCurDay is the 1C column, iCurDayCounter is the day offset from
        // dateBeg passed to the source, and iFirstDay is the first day written, where 0 means a
        // leading day is still to be read.
        int iFirstDay = 0;
        int iLastDay = 0;
        int iCurDay = 1;
        int iCurDayCounter = 0;
        int iMonth = 0;
        long lCurDay = 0;

        GregorianCalendar xCal = Common.createCalendar();

        xCal.setTime(dateEnd);
        iLastDay = xCal.get(Calendar.DAY_OF_MONTH);

        xCal.setTime(dateBeg);

        Date xDateAfterFirst = Common.addDaysToDate(dateBeg, 1);
        Calendar xCalAfterFirst = Common.createCalendar();
        xCalAfterFirst.setTime(xDateAfterFirst);

        // If the day after dateBeg is in the same month, the walk starts at day 1 of that month
        // and writes from dateBeg's day onward. Otherwise dateBeg is the last day of the previous
        // month, for example 31 Jan with iMonth set to February. In that case it is read once as
        // offset 0, and February is then walked from day 1.
        if (xCalAfterFirst.get(Calendar.MONTH) == xCal.get(Calendar.MONTH))
        {
            iFirstDay = xCal.get(Calendar.DAY_OF_MONTH);
            iMonth = xCal.get(Calendar.MONTH);
            xCal.set(Calendar.DAY_OF_MONTH, 1);
            lCurDay = xCal.getTime().getTime();
        } else
        {
            iFirstDay = 0;
            iMonth = xCalAfterFirst.get(Calendar.MONTH);
            lCurDay = xCal.getTime().getTime();
        }

        onec.beginEmp(xData.number, xData.name);

        // Runs while the calendar stays in iMonth; the iFirstDay == 0 condition lets the leading
        // day from the previous month through.
        while (xCal.get(Calendar.MONTH) == iMonth || iFirstDay == 0)
        {
            // iCurDayCounter counts the days walked from dateBeg, so it is the offset passed to the
            // source, whereas iCurDay is the day of the month and the column in 1C.
            if (iFirstDay == 0)
            {
                // dateBeg is read but not written, so the parser still carries its overnight state.
                MiscT13NightOnecWuSource.getValue(dayParser, iEmp, iCurDayCounter);
                ++iCurDayCounter;
            } else if (iCurDay >= iFirstDay && iCurDay <= iLastDay)
            {
                // Days before iFirstDay or after iLastDay are skipped without reading the source,
                // and iCurDayCounter does not advance for them.
                byte[] valueMask = MiscT13NightOnecWuSource.getValue(dayParser, iEmp, iCurDayCounter);
                
                // Y
                int resultY = crossMasks(valueMask, dayMask);

                // N
                resultN[iCurDay] = crossMasks(valueMask, nightMask);

                HashSet<Integer> xSet = new HashSet<>();
                xSet.add(iEmp);

                Vector<ODItem> odItemsN;
                Vector<ODItem> odItemsY;

                // The OD queries cover the same periods as the masks. With night 22:00 to 06:00,
                // night items come from 00:00 to 05:59:59.999 and from 22:00 to the day's last
                // millisecond, and day items come from 06:00 to 21:59:59.999. The -1 ms on the end
                // bounds keeps each period from including its closing instant; minutes are
                // multiplied by 60 because addSecsToDate takes seconds.
                if (nightBegin > nightEnd)
                {
                    odItemsN = ODItemsManager.get().getOdItemsByEmpsId(xSet, new Date(lCurDay), 
                            Common.addSecsToDate(new Date(lCurDay-1), nightEnd*60));

                    odItemsN.addAll(ODItemsManager.get().getOdItemsByEmpsId(xSet, 
                            Common.addSecsToDate(new Date(lCurDay), nightBegin*60),
                            Common.addDaysToDate(new Date(lCurDay-1), 1)));

                    odItemsY = ODItemsManager.get().getOdItemsByEmpsId(xSet, 
                            Common.addSecsToDate(new Date(lCurDay), nightEnd*60),
                            Common.addSecsToDate(new Date(lCurDay-1), nightBegin*60));
                } else
                {
                    odItemsN = ODItemsManager.get().getOdItemsByEmpsId(xSet, Common.addSecsToDate(new Date(lCurDay), nightBegin*60), 
                            Common.addSecsToDate(new Date(lCurDay-1), nightEnd*60));

                    odItemsY = ODItemsManager.get().getOdItemsByEmpsId(xSet, new Date(lCurDay), 
                            Common.addSecsToDate(new Date(lCurDay-1), nightBegin*60));

                    odItemsY.addAll(ODItemsManager.get().getOdItemsByEmpsId(xSet, 
                            Common.addSecsToDate(new Date(lCurDay), nightEnd*60),
                            Common.addDaysToDate(new Date(lCurDay-1), 1)));
                }

                // Codes from OD items take precedence; the default codes below are used only when
                // none are found.
                Vector<String> codesY = getOdCodes(iEmp, lCurDay, odItemsY);

                codesN.set(iCurDay, getOdCodes(iEmp, lCurDay, odItemsN));

                if (codesY.isEmpty())
                {
                    // Hours are written only when there are day minutes, while a type code is
                    // written for every processed day; minutes become hours by dividing by 60, so
                    // 90 minutes gives 1.5.
                    if (resultY > 0)
                    {
                        codesY.add(Common.getStr("report.t13.ya"));
                    } else
                    {
                        codesY.add(Common.getStr("report.t13.HoursType.Onec.N"));
                    }
                }

                if(resultY > 0)
                {
                    onec.setHours(iCurDay, ((double) resultY) / 60.0);
                }
                onec.setHoursType(iCurDay, codesY);

                ++iCurDayCounter;
            }

            // lCurDay is computed from xCal before xCal advances, so on the next pass it holds the
            // start of the day being processed.
            lCurDay = Common.addDaysToDate(xCal.getTime(), 1).getTime();

            if (iFirstDay == 0)
            {
                // Leaving the leading-day state moves the calendar one day, which puts it on day 1
                // of iMonth.
                iFirstDay = 1;
                iCurDay = 1;
                xCal.setTime(Common.addDaysToDate(xCal.getTime(), 1));
            } else
            {
                ++iCurDay;
                xCal.set(Calendar.DAY_OF_MONTH, iCurDay);
            }

        }

        onec.endEmp();

        // The night row is emitted only when at least one day has night minutes.
        if (Arrays.stream(resultN).max().getAsInt() > 0)
        {
            onec.beginEmp(xData.number, xData.name);
            // Each column from 1 to 31 gets a type code; a day with no night minutes and no OD
            // code gets the same default key as the day row.
            for (int i = 1; i < resultN.length; ++i)
            {
                Vector<String> codes = codesN.get(i);

                if (codes.isEmpty())
                {
                    if (resultN[i] > 0)
                    {
                        codes.add(Common.getStr("report.t13.n"));
                    } else
                    {
                        codes.add(Common.getStr("report.t13.HoursType.Onec.N"));
                    }
                }

                if(resultN[i] > 0)
                {
                    onec.setHours(i, ((double) resultN[i]) / 60.0);
                }
                onec.setHoursType(i, codes);
            }

            onec.endEmp();
        }
    }


    /**
     * Returns distinct type codes of the highest-priority OD items. With no items, and only for
     * rule-based parsers, it adds a code when the day rule yields no work ranges once breaks are
     * removed. When neither case applies it returns an empty list.
     */
    protected Vector<String> getOdCodes(int iEmp, long lCurDay, Vector<ODItem> odItems)
    {
        Vector<String> codes = new Vector<String>();
        if (odItems.size() > 0)
        {
            // Trims odItems in place; the caller's vector loses the lower-priority items.
            filterOdByPriority(odItems);
            for (ODItem item : odItems)
            {
                ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
                if (type != null)
                {
                    String code = type.getCode();
                    // A code shared by several items is added once, and the first occurrence keeps
                    // its place in the list.
                    if (!codes.contains(code))
                    {
                        codes.add(code);
                    }
                }
            }
        } else if (
                dayParser instanceof RulesOfficialWorkTimeDayParser ||
                        dayParser instanceof ActualWorkTimeWithoutDinnerDayParser ||
                        dayParser instanceof RulesWorkTimeDayParser ||
                        dayParser instanceof AbsenceTimeDayParser ||
                        dayParser instanceof OvertimeDayParser ||
                        dayParser instanceof UndertimeDayParser)
        {
            DayRule xDayRule = null;
            ArrayList<LongRange> xWorktimeRanges = null;

            // When there is no rule id, no stored rule, or no day rule, no code is added.
            xDayRule = findApplDayRule(iEmp, new Date(lCurDay));
            if (xDayRule != null)
            {
                // For ActualWorkTimeWithoutDinnerDayParser the whole day counts as work time, so
                // only breaks covering the entire day can leave it empty.
                xWorktimeRanges = dayRuleToWorkTimeRanges(xDayRule, lCurDay, dayParser instanceof ActualWorkTimeWithoutDinnerDayParser);
                if (xWorktimeRanges == null || xWorktimeRanges.size() < 1)
                {
                    codes.add(Common.getStr("report.t13.HoursType.Onec.V"));
                }
            }
        }

        return codes;
    }

    /**
     * Counts minutes set in both masks; null masks or masks of different lengths give 0.
     */
    private int crossMasks(byte[] maskA, byte[] maskB)
    {
        if (maskA == null || maskB == null || maskA.length != maskB.length)
        {
            return 0;
        }

        int r = 0;
        for (int i = 0; i < maskA.length; ++i)
        {
            if (maskA[i] != 0)
            {
                if (maskB[i] != 0)
                {
                    ++r;
                }
            }
        }

        return r;
    }

    /**
     * Accepts exactly five characters, reading digits at positions 0 to 1 and 3 to 4 without
     * checking the separator. Any parse failure or out-of-range hour or minute returns 0, so
     * "24:00" becomes midnight.
     */
    private int parseHhMm(String s)
    {
        if (s == null || s.length() != 5)
        {
            return 0;
        }

        int h;
        int m;

        try
        {
            h = Integer.parseInt(s.substring(0, 2));
            m = Integer.parseInt(s.substring(3, 5));

            if (h < 0)
            {
                return 0;
            }
            if (h > 23)
            {
                return 0;
            }

            if (m < 0)
            {
                return 0;
            }
            if (m > 59)
            {
                return 0;
            }
        } catch (Exception e)
        {
            return 0;

        }

        return 60 * h + m;
    }

    /**
     * A lower priority number wins. Priorities 3, 1, 1, 5 keep the two items with 1, and items
     * with an unknown type are never removed. Both passes run backwards, so removeElementAt does
     * not shift indices still to be visited.
     */
    private static void filterOdByPriority(Vector<ODItem> items)
    {
        int topPriority = -1;

        for (int i = items.size() - 1; i >= 0; --i)
        {
            ODItem item = items.get(i);
            ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
            if (type != null)
            {
                int priority = type.getPriority();
                // -1 marks that no known type has been seen yet; if none is found, the second pass
                // removes nothing because every priority is compared against -1 only for known
                // types.
                if (topPriority == -1 || topPriority > priority)
                {
                    topPriority = priority;
                }
            }
        }

        for (int i = items.size() - 1; i >= 0; --i)
        {
            ODItem item = items.get(i);
            ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
            if (type != null)
            {
                int priority = type.getPriority();
                if (priority > topPriority)
                {
                    items.removeElementAt(i);
                }
            }
        }
    }

    /**
     * The cache window starts one day before dateBeg, which also covers the leading day read from
     * the previous month.
     */
    private void initRuleIdCache()
    {
        if (ruleIdCache == null)
        {
            ruleIdCache = new RuleIdCache();

            Calendar calBeg = Common.createCalendar();
            calBeg.setTime(dateBeg);
            calBeg.add(Calendar.DATE, -1);

            ruleIdCache.preCacheRules(personalSelection, calBeg.getTime(), dateEnd);
        }
    }

    private DayRule findApplDayRule(int iEmpId, Date xDate)
    {
        initRuleIdCache();

        // A negative id means no rule is assigned on that date.
        int ruleId = ruleIdCache.getRuleId(iEmpId, xDate);
        if (ruleId < 0)
        {
            return null;
        }

        // Получить нужный AccessRule
        AccessRule rule = repo.getAccessRule(ruleId);
        if (rule == null)
        {
            return null;
        }

        return rule.getDayRuleForDate(xDate);
    }

    /**
     * Builds work ranges as epoch-millisecond pairs, then subtracts every break range. Ends get
     * one extra minute because a range ends at its last covered minute, so 09:00 to 17:59 becomes
     * 09:00 to 18:00.
     */
    private ArrayList<LongRange> dayRuleToWorkTimeRanges(DayRule xDayRule, long lCurDay, boolean allDayWorktime)
    {
        ArrayList<LongRange> result = new ArrayList<>();

        if (allDayWorktime)
        {
            LongRange lr = new LongRange();
            lr.l1 = dayTimeToLong(0, lCurDay, false);
            lr.l2 = dayTimeToLong(1439, lCurDay, true);
            result.add(lr);
        } else
        {
            // Создать Worktrime-интервалы
            {
                for (DayTimeRange range : xDayRule.getWorkArray())
                {
                    LongRange lr = new LongRange();
                    lr.l1 = dayTimeToLong(range.get1().get(), lCurDay, false);
                    lr.l2 = dayTimeToLong(range.get2().get(), lCurDay, true);
                    result.add(lr);
                }
            }
        }

        // Breaks get the same start and +1-minute end conversion as work ranges, so the overlap
        // checks below compare like with like.
        ArrayList<LongRange> breaks = new ArrayList<>();

        {
            for (DayTimeRange range : xDayRule.getBreakArray())
            {
                LongRange lr = new LongRange();
                lr.l1 = dayTimeToLong(range.get1().get(), lCurDay, false);
                lr.l2 = dayTimeToLong(range.get2().get(), lCurDay, true);
                breaks.add(lr);
            }

        }

        // Вычесть breaks-интервалы из worktime-интервалов
        for (LongRange exclude : breaks)
        {
            // Runs backwards so a split range inserted at i + 1 is not visited again by the same
            // break.
            for (int i = result.size() - 1; i >= 0; i--)
            {
                LongRange source = result.get(i);

                // Ranges are half-open, so touching ranges such as a break ending exactly at a
                // work start do not overlap.
                if (exclude.l2 <= source.l1 || exclude.l1 >= source.l2)
                {
                    continue;
                }

                // The four cases are: full cover removes the range, an overlap at the start trims
                // l1, an overlap at the end trims l2, and a break strictly inside splits it. For
                // example, 09:00 to 18:00 minus 13:00 to 14:00 gives 09:00 to 13:00 and 14:00 to
                // 18:00.
                if (exclude.l1 <= source.l1 && exclude.l2 >= source.l2)
                {
                    result.remove(i);
                } else if (exclude.l1 <= source.l1 && exclude.l2 < source.l2)
                {
                    source.l1 = exclude.l2;
                } else if (exclude.l1 > source.l1 && exclude.l2 >= source.l2)
                {
                    source.l2 = exclude.l1;
                } else if (exclude.l1 > source.l1 && exclude.l2 < source.l2)
                {
                    LongRange lr = new LongRange();

                    lr.l1 = exclude.l2;
                    lr.l2 = source.l2;

                    source.l2 = exclude.l1;

                    result.add(i + 1, lr);
                } else
                {
                    String s = "ERROR: source.l1=" + source.l1 +
                            ", source.l2=" + source.l2 +
                            "exclude.l1=" + exclude.l1 +
                            ", exclude.l2=" + exclude.l2;
                    Common.log(s);
                    Common.fatalErrorNoOwner(s);
                }
            }
        }

        return result;
    }


    /**
     * Replaces the hour and minute of lDay's date with a minute-of-day value. Seconds and
     * milliseconds from lDay are kept, and bAddMinute rolls 1439 over to 00:00 of the next day.
     */
    protected final long dayTimeToLong(int iDayTime, long lDay, boolean bAddMinute)
    {
        Calendar cal = Common.createCalendar();

        cal.setTime(new Date(lDay));
        cal.set(Calendar.HOUR_OF_DAY, iDayTime / 60);
        cal.set(Calendar.MINUTE, iDayTime % 60);

        if (bAddMinute)
        {
            cal.add(Calendar.MINUTE, 1);
        }

        return cal.getTime().getTime();
    }
}
