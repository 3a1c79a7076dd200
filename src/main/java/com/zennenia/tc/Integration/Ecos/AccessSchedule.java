/*
 * Models a named access schedule whose weekly time intervals come from JSON, built directly or
 * read from a database row. Two sentinel schedules use negative IDs: -1 with a reserved internal
 * name means no access, and -2 with a localized name means leave the current schedule unchanged.
 * getName and toString show localized text in place of the reserved name, while equals and
 * hashCode compare the raw stored name. clone also copies the interval object.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

public class AccessSchedule implements Cloneable {
    /**
     * Reserved internal name. isDefaultAccessScheduleNoAccess needs both this name and ID -1, so
     * an ordinary schedule that only has ID -1 is not treated as the sentinel.
     */
    public static final String DEFAULT_ACCESS_SCHEDULE_NO_ACCESS_NAME = "___###NO_SCHEDULE###___";
    public static final String NOT_CHANGE_ACCESS_SCHEDULE_NO_ACCESS_NAME = Common.getStr("Common.notChangeInBrackets");
    public static final int DEFAULT_ACCESS_SCHEDULE_NO_ACCESS_ID = -1;
    public static final int NOT_CHANGE_ACCESS_SCHEDULE_NO_ACCESS_ID = -2;
    public static final int NAME_MAX_LENGTH = 255;
    @Getter @Setter
    private int id;
    @Setter
    private String name;
    @Getter @Setter
    private WeekTimeIntervals weekTimeIntervals;

    public AccessSchedule(int id, String name, WeekTimeIntervals weekTimeIntervals) {
        this.id = id;
        this.name = name;
        this.weekTimeIntervals = weekTimeIntervals;
    }

    /**
     * Reads the columns ID, NAME and TIME_INTERVALS. The last must hold JSON object text, or a
     * JSONException reaches the caller.
     */
    public AccessSchedule(ResultSet resultSet) throws SQLException, JSONException {
        this(resultSet.getInt("ID"), resultSet.getString("NAME"),
             WeekTimeIntervals.fromJson(new JSONObject(resultSet.getString("TIME_INTERVALS"))));
    }

    /**
     * For the no-access sentinel the reserved internal name is never returned; callers get
     * localized text instead, and toString relies on this.
     */
    public String getName() {
        if (isDefaultAccessScheduleNoAccess()){
            return Common.getStr("common.noInBrackets");
        }
        return name;
    }

    public boolean isNotDefaultAccessScheduleNoAccess(){
        return !isDefaultAccessScheduleNoAccess();
    }

    public boolean isDefaultAccessScheduleNoAccess() {
        return this.id == AccessSchedule.DEFAULT_ACCESS_SCHEDULE_NO_ACCESS_ID &&
                this.name.equals(DEFAULT_ACCESS_SCHEDULE_NO_ACCESS_NAME);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccessSchedule that = (AccessSchedule) o;
        return id == that.id && Objects.equals(name, that.name) && Objects.equals(weekTimeIntervals, that.weekTimeIntervals);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, weekTimeIntervals);
    }

    @Override
    public AccessSchedule clone() {
        // super.clone makes a shallow copy, so the interval object is then replaced by its own
        // clone and the two schedules do not share mutable intervals.
        AccessSchedule accessSchedule = Common.getOrDefaultSafe(() -> (AccessSchedule) super.clone(), null);
        accessSchedule.setId(this.id);
        accessSchedule.setName(this.name);
        accessSchedule.setWeekTimeIntervals(this.weekTimeIntervals.clone());
        return accessSchedule;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Builds a new instance on each call, with intervals parsed from an empty JSON object. A parse
     * failure is logged and rethrown as IllegalStateException.
     */
    public static AccessSchedule getDefaultAccessSchedule(){
        try {
            return new AccessSchedule(
                    DEFAULT_ACCESS_SCHEDULE_NO_ACCESS_ID,
                    DEFAULT_ACCESS_SCHEDULE_NO_ACCESS_NAME,
                    WeekTimeIntervals.fromJson(new JSONObject("{}"))
            );
        } catch (JSONException e) {
            Common.logException(e);
            throw new IllegalStateException("Failed to create default access schedule during initialization", e);
        }
    }

    public static AccessSchedule getNotChangeAccessSchedule(){
        try {
            return new AccessSchedule(
                    NOT_CHANGE_ACCESS_SCHEDULE_NO_ACCESS_ID,
                    NOT_CHANGE_ACCESS_SCHEDULE_NO_ACCESS_NAME,
                    WeekTimeIntervals.fromJson(new JSONObject("{}"))
            );
        } catch (JSONException e) {
            Common.logException(e);
            throw new IllegalStateException("Failed to create (not change) access schedule during initialization", e);
        }
    }
}
