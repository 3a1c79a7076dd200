package com.zennenia.tc.Integration.KeyGuard;

import java.util.Objects;

/**
 * One interval of a time zone (KR_KG_TZ row of TYPE 'INTERVAL'): day kind and start/end time,
 * under the time zone parentId. Two intervals are equal when day kind and times match, whatever
 * their row and parent IDs, so an unchanged interval is neither inserted again nor deleted.
 */
public class TzIntervalData {

    private final int id;
    private final KgUtils.INTERVAL_TYPE type;
    private final int startHour;
    private final int startMin;
    private final int endHour;
    private final int endMin;
    private final int parentId;

    /**
     * No range check is made; hours and minutes are stored exactly as given.
     */
    public TzIntervalData(int id, KgUtils.INTERVAL_TYPE type, int startHour, int startMin, int endHour, int endMin, int parentId) {
        this.id = id;
        this.type = type;
        this.startHour = startHour;
        this.startMin = startMin;
        this.endHour = endHour;
        this.endMin = endMin;
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public KgUtils.INTERVAL_TYPE getType() {
        return type;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMin() {
        return endMin;
    }

    public int getParentId() {
        return parentId;
    }

    /**
     * ID and parentId take no part, so an interval read from one row equals any interval with the
     * same day kind and times.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TzIntervalData that)) return false;
        return type == that.type && startHour == that.startHour && startMin == that.startMin
                && endHour == that.endHour && endMin == that.endMin;
    }

    /**
     * This hashes exactly the fields equals compares; a field added to one of the two must be
     * added to the other, or hash sets will miss matches.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, startHour, startMin, endHour, endMin);
    }
}
