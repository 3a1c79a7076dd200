package com.zennenia.tc.rules;

import com.zennenia.tc.db.orm.entities.AccessRule;

import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The day schedules of an access rule: the time intervals of a day as they are stored and sent to
 * the controllers (one byte of flags per minute), and the choice of the day schedule that applies
 * on a date. No database is needed.
 */
class RuleDaysTest {

    private static DayTimeRange range(String from, String to) {
        return new DayTimeRange(from, to);
    }

    /**
     * Months are 1-based here and GregorianCalendar months are 0-based, hence month - 1. The time
     * is midnight local time.
     */
    private static Date day(int month, int dayOfMonth) {
        return new GregorianCalendar(2024, month - 1, dayOfMonth).getTime();
    }

    @Test
    void normalDayIntervalsSurviveTheStoredEncoding() {
        DayRule day = new DayRule();
        day.getIn().add(range("08:00", "12:59"));
        day.getIn().add(range("14:00", "17:59"));
        day.getOut().add(range("12:00", "18:59"));
        day.getWorkArray().add(range("09:00", "18:00"));
        day.getBreakArray().add(range("13:00", "13:59"));

        // The break filter works on the encoded bytes, so it sits between getBinData and
        // parseBinData. Both breaks here lie inside working time, so nothing is dropped.
        byte[] stored = DayRule.removeIncorrectBreaks(day.getBinData(AccessRule.Type.NORMAL));
        DayRule loaded = new DayRule();
        assertTrue(loaded.parseBinData(stored, AccessRule.Type.NORMAL));

        assertEquals(List.of(range("08:00", "12:59"), range("14:00", "17:59")), loaded.getIn());
        assertEquals(List.of(range("12:00", "18:59")), loaded.getOut());
        assertEquals(List.of(range("09:00", "18:00")), loaded.getWorkArray());
        assertEquals(List.of(range("13:00", "13:59")), loaded.getBreakArray());
    }

    @Test
    void breakOutsideWorkingTimeIsDroppedBeforeSaving() {
        DayRule day = new DayRule();
        day.getWorkArray().add(range("09:00", "12:00"));
        // The break starts inside the working time and ends 29 minutes after it.
        day.getBreakArray().add(range("11:30", "12:29"));

        DayRule loaded = new DayRule();
        loaded.parseBinData(DayRule.removeIncorrectBreaks(day.getBinData(AccessRule.Type.NORMAL)), AccessRule.Type.NORMAL);

        // only the part of the break within the working time is kept
        assertEquals(List.of(range("11:30", "12:00")), loaded.getBreakArray());
    }

    @Test
    void modeScheduleKeepsNormalApartFromLockedAndUnlocked() {
        DayRule day = new DayRule();
        day.getUnlocked().add(range("08:00", "09:59"));
        day.getNormal().add(range("10:00", "17:59"));
        day.getLocked().add(range("18:00", "23:59"));

        DayRule loaded = new DayRule();
        // The mode schedule is written and read with the same MNGSTATE type, and no break filter
        // is run.
        loaded.parseBinData(day.getBinData(AccessRule.Type.MNGSTATE), AccessRule.Type.MNGSTATE);

        assertEquals(List.of(range("08:00", "09:59")), loaded.getUnlocked());
        assertEquals(List.of(range("10:00", "17:59")), loaded.getNormal());
        assertEquals(List.of(range("18:00", "23:59")), loaded.getLocked());
        // A mode schedule fills no in intervals.
        assertTrue(loaded.getIn().isEmpty());
    }

    @Test
    void daySchedulesCycleFromTheStartDateAndSpecialDaysComeFirst() {
        RuleDataItem rule = new RuleDataItem();
        rule.setType(RuleDataItem.Type.NORMAL);
        rule.setPowerIdx(14);
        rule.setDate1(day(3, 4));
        rule.setDate2(day(3, 31));
        DayRule work = new DayRule();
        DayRule free = new DayRule();
        rule.getDays().add(work);
        rule.getDays().add(work);
        rule.getDays().add(free);
        DayRule holiday = new DayRule();
        holiday.setDate(day(3, 8));
        rule.getSpecDays().add(holiday);

        // The cycle of three days starts on 4 March. The 4th and 5th are day 0 and day 1 (work),
        // the 6th is day 2 (free), and the 7th is day 3 mod 3 = 0 (work again).
        assertSame(work, rule.getDayRuleForDate(day(3, 4)));
        assertSame(free, rule.getDayRuleForDate(day(3, 6)));
        assertSame(work, rule.getDayRuleForDate(day(3, 7)));
        // By the cycle, 8 March is day 4 mod 3 = 1 (work), but the special day takes precedence.
        assertSame(holiday, rule.getDayRuleForDate(day(3, 8)));
        // outside its period a temporary rule gives no schedule
        assertNull(rule.getDayRuleForDate(day(3, 3)));
        assertNull(rule.getDayRuleForDate(day(4, 1)));

        // the main rule (power 15) applies on any date, also before its start: 1 March is 3 days
        // before the start, i.e. day 0 of the cycle
        rule.setPowerIdx(15);
        assertSame(work, rule.getDayRuleForDate(day(3, 1)));
        // 3 March is one day before the start: -1 mod 3 = 2, the free day.
        assertSame(free, rule.getDayRuleForDate(day(3, 3)));
    }

    @Test
    void aCopiedRuleKeepsItsGuestFlagAndDoorReadAction() {
        RuleDataItem rule = new RuleDataItem();
        rule.setType(RuleDataItem.Type.NORMAL);
        rule.setApplyingForGuest(true);
        rule.setSpecDReadAction(RuleDataItem.DReadAction.NORMAL_LOCKED);

        // The two fields set above must carry over to the copy.
        RuleDataItem copy = rule.makeCopy();

        assertTrue(copy.getApplyingForGuest());
        assertEquals(RuleDataItem.DReadAction.NORMAL_LOCKED, copy.getSpecDReadAction());
    }

    @Test
    void reloadingTheDayEditorWithCopiesLeavesTheRulesOwnDays() {
        Vector<DayRule> ruleDays = new Vector<>(List.of(new DayRule(), new DayRule()));
        DayListEditor editor = new DayListEditor(ruleDays, false, false, false, null);

        // The editor is reloaded from the same vector it was built on. The sizes check that
        // reloading with copies neither empties nor grows the rule's own list.
        editor.setData(ruleDays, true);

        assertEquals(2, ruleDays.size());
        assertEquals(2, editor.getDays().size());
    }
}
