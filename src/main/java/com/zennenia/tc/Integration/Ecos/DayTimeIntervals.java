/*
 * Ordered list of time ranges within a day. It can be shown as text, converted to and from JSON,
 * and deep-copied by clone.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.rules.DayTimeRange;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class DayTimeIntervals implements Cloneable {
    private static final String START_TOKEN = "start";
    private static final String END_TOKEN = "end";
    private List<DayTimeRange> intervals;

    /**
     * Stores the given list itself, not a copy, so the caller and this object see each other's
     * changes; getIntervals returns that same list.
     */
    public DayTimeIntervals(final List<DayTimeRange> intervals) {
        this.intervals = intervals;
    }

    public DayTimeIntervals() {
        this(new LinkedList<>());
    }

    public List<DayTimeRange> getIntervals() {
        return intervals;
    }

    public void add(final DayTimeRange dayTimeRange) {
        intervals.add(dayTimeRange);
    }

    public void addAll(final Collection<DayTimeRange> dayTimeRanges) {
        intervals.addAll(dayTimeRanges);
    }

    public void clear() {
        intervals.clear();
    }

    @Override
    public String toString() {
        // An empty list is rendered as the localized DayTimeIntervals.NoAccess string instead of
        // empty text.
        if (intervals.isEmpty()) {
            return Common.getStr("DayTimeIntervals.NoAccess");
        }
        // Ranges are joined with ", ": two ranges A and B give "A, B".
        final StringBuilder stringBuilder = new StringBuilder();
        boolean isFirst = true;
        for (final DayTimeRange interval : intervals) {
            if (!isFirst) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(interval.toString());
            isFirst = false;
        }
        return stringBuilder.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final DayTimeIntervals that = (DayTimeIntervals) o;

        // Equality is list equality, so the order of ranges matters and each pair is compared with
        // DayTimeRange.equals.
        return Objects.equals(intervals, that.intervals);
    }

    public JSONArray toJson() throws JSONException {
        final JSONArray json = new JSONArray();
        for (DayTimeRange interval : getIntervals()) {
            JSONObject intervalJson = new JSONObject();
            // Each range becomes an object whose start and end keys hold getStr1 and getStr2;
            // fromJSON reads the same keys back.
            intervalJson.put(START_TOKEN, interval.getStr1())
                    .put(END_TOKEN, interval.getStr2());
            json.put(intervalJson);
        }
        return json;
    }

    public static DayTimeIntervals fromJSON(final JSONArray json) throws JSONException {
        final DayTimeIntervals dayTimeIntervals = new DayTimeIntervals();
        // A null input gives an empty instance rather than an error.
        if (json == null) {
            return dayTimeIntervals;
        }
        for (int i = 0; i < json.length(); i++) {
            // Every element must be an object holding both keys as strings; otherwise a
            // JSONException propagates to the caller.
            final JSONObject intervalJson = json.getJSONObject(i);
            final DayTimeRange interval = new DayTimeRange(intervalJson.getString(START_TOKEN), intervalJson.getString(END_TOKEN));
            dayTimeIntervals.add(interval);
        }
        return dayTimeIntervals;
    }

    @Override
    public DayTimeIntervals clone() {
        final DayTimeIntervals dayTimeIntervals = Common.getOrDefaultSafe(() -> (DayTimeIntervals) super.clone(), null);
        // super.clone copies only the field reference, so the list is replaced with a new list of
        // cloned ranges, and later list changes on either object do not reach the other.
        dayTimeIntervals.intervals = new LinkedList<>();
        for (DayTimeRange dayTimeRange : intervals) {
            dayTimeIntervals.intervals.add(dayTimeRange.clone());
        }
        return dayTimeIntervals;
    }
}
