/*
 * Holds a weekly schedule as seven DayTimeIntervals, one per weekday, and maps the WeekDay enum to
 * the matching day through getIntervalsByWeekDay. JSON conversion walks WeekDay.values() and uses
 * each lowercased constant name as the key, giving keys monday through sunday. Equality and hash
 * cover all seven days, and clone gives the copy its own day objects.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public class WeekTimeIntervals implements Cloneable {

    private DayTimeIntervals mondayIntervals;
    private DayTimeIntervals tuesdayIntervals;
    private DayTimeIntervals wednesdayIntervals;
    private DayTimeIntervals thursdayIntervals;
    private DayTimeIntervals fridayIntervals;
    private DayTimeIntervals saturdayIntervals;
    private DayTimeIntervals sundayIntervals;

    public WeekTimeIntervals(DayTimeIntervals mondayIntervals, DayTimeIntervals tuesdayIntervals, DayTimeIntervals wednesdayIntervals, DayTimeIntervals thursdayIntervals, DayTimeIntervals fridayIntervals, DayTimeIntervals saturdayIntervals, DayTimeIntervals sundayIntervals) {
        this.mondayIntervals = mondayIntervals;
        this.tuesdayIntervals = tuesdayIntervals;
        this.wednesdayIntervals = wednesdayIntervals;
        this.thursdayIntervals = thursdayIntervals;
        this.fridayIntervals = fridayIntervals;
        this.saturdayIntervals = saturdayIntervals;
        this.sundayIntervals = sundayIntervals;
    }

    /**
     * Each day starts with its own empty DayTimeIntervals, which fromJson relies on when it adds
     * the parsed intervals.
     */
    public WeekTimeIntervals() {
        this(new DayTimeIntervals(), new DayTimeIntervals(), new DayTimeIntervals(), new DayTimeIntervals(), new DayTimeIntervals(), new DayTimeIntervals(), new DayTimeIntervals());
    }

    public DayTimeIntervals getMondayIntervals() {
        return mondayIntervals;
    }

    public DayTimeIntervals getTuesdayIntervals() {
        return tuesdayIntervals;
    }

    public DayTimeIntervals getWednesdayIntervals() {
        return wednesdayIntervals;
    }

    public DayTimeIntervals getThursdayIntervals() {
        return thursdayIntervals;
    }

    public DayTimeIntervals getFridayIntervals() {
        return fridayIntervals;
    }

    public DayTimeIntervals getSaturdayIntervals() {
        return saturdayIntervals;
    }

    public DayTimeIntervals getSundayIntervals() {
        return sundayIntervals;
    }

    public DayTimeIntervals getIntervalsByWeekDay(WeekDay weekDay) {
        // The switch expression has no default, so a new WeekDay constant fails to compile until
        // it gets a case here.
        return switch (weekDay) {
            case MONDAY -> getMondayIntervals();
            case TUESDAY -> getTuesdayIntervals();
            case WEDNESDAY -> getWednesdayIntervals();
            case THURSDAY -> getThursdayIntervals();
            case FRIDAY -> getFridayIntervals();
            case SATURDAY -> getSaturdayIntervals();
            case SUNDAY -> getSundayIntervals();
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WeekTimeIntervals that = (WeekTimeIntervals) o;
        return Objects.equals(mondayIntervals, that.mondayIntervals) && Objects.equals(tuesdayIntervals, that.tuesdayIntervals) && Objects.equals(wednesdayIntervals, that.wednesdayIntervals) && Objects.equals(thursdayIntervals, that.thursdayIntervals) && Objects.equals(fridayIntervals, that.fridayIntervals) && Objects.equals(saturdayIntervals, that.saturdayIntervals) && Objects.equals(sundayIntervals, that.sundayIntervals);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mondayIntervals, tuesdayIntervals, wednesdayIntervals, thursdayIntervals, fridayIntervals, saturdayIntervals, sundayIntervals);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (WeekDay weekDay : WeekDay.values()) {
            // Keys come from name() rather than the localized toString, so they stay the same in
            // any language; e.g. WEDNESDAY is written as wednesday.
            json.put(weekDay.name().toLowerCase(), getIntervalsByWeekDay(weekDay).toJson());
        }
        return json;
    }

    public static WeekTimeIntervals fromJson(JSONObject json) throws JSONException {
        WeekTimeIntervals weekTimeIntervals = new WeekTimeIntervals();
        for (WeekDay weekDay : WeekDay.values()) {
            // optJSONArray returns null when a day's key is absent or not an array; the parsed
            // intervals are added into the empty day made by the default constructor.
            DayTimeIntervals dayTimeIntervals = DayTimeIntervals.fromJSON(json.optJSONArray(weekDay.name().toLowerCase()));
            weekTimeIntervals.getIntervalsByWeekDay(weekDay).addAll(dayTimeIntervals.getIntervals());
        }

        return weekTimeIntervals;
    }

    @Override
    public WeekTimeIntervals clone() {
        // super.clone copies only field references, so each day is replaced by its own clone
        // below; without that, the copy and the original would share the same DayTimeIntervals
        // objects.
        WeekTimeIntervals weekTimeIntervals = Common.getOrDefaultSafe(() -> (WeekTimeIntervals) super.clone(), null);
        weekTimeIntervals.mondayIntervals = mondayIntervals.clone();
        weekTimeIntervals.tuesdayIntervals = tuesdayIntervals.clone();
        weekTimeIntervals.wednesdayIntervals = wednesdayIntervals.clone();
        weekTimeIntervals.thursdayIntervals = thursdayIntervals.clone();
        weekTimeIntervals.fridayIntervals = fridayIntervals.clone();
        weekTimeIntervals.saturdayIntervals = saturdayIntervals.clone();
        weekTimeIntervals.sundayIntervals = sundayIntervals.clone();
        return weekTimeIntervals;
    }

    /**
     * The declaration order gives the Monday-first order that toJson and fromJson walk.
     */
    public enum WeekDay {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

        @Override
        public String toString() {
            // The display name comes from a localization key built from the constant, e.g.
            // WeekTimeIntervals.WeekDay.MONDAY.
            return Common.getStr("WeekTimeIntervals.WeekDay." + name());
        }
    }

}
