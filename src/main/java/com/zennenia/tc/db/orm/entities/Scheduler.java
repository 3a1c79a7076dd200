/*
 * Holds a start date, a byFirstDay flag and a map from Integer to Vector<Integer>, each in a final
 * field. The Date, the map and the vectors themselves can still be changed, and equals and
 * hashCode compare them by content, so such a change alters both results.
 */
package com.zennenia.tc.db.orm.entities;

import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;

public class Scheduler {
    public final Date startDate;
    public final boolean byFirstDay;
    public final HashMap<Integer, Vector<Integer>> schedule;

    public Scheduler(Date startDate, boolean byFirstDay, HashMap<Integer, Vector<Integer>> schedule) {
        this.startDate = startDate;
        this.byFirstDay = byFirstDay;
        this.schedule = schedule;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Scheduler scheduler = (Scheduler) o;
        return byFirstDay == scheduler.byFirstDay && Objects.equals(startDate, scheduler.startDate) && Objects.equals(schedule, scheduler.schedule);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startDate, byFirstDay, schedule);
    }
}
