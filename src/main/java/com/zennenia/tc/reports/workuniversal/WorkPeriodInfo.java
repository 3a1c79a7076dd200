/*
 * Merges an employee's work that runs past midnight from one day's record into the previous day's
 * record. Each record holds day and night work time, work intervals in minutes, OD items with
 * their duration, and an optional nested first section for the start of the day. The total getters
 * and getAllOdItems add the first section's values to the record's own. mergeWorkPeriodInfo joins
 * the previous record with the current record's first section into a new record. It then moves the
 * OD data of the first section into the current record and detaches that section.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.od.ODItem;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory.Interval;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@Builder
@Getter
@NullMarked
public class WorkPeriodInfo {

    /**
     * The default of -1 is what isEmptyInfo tests for, and merging needs equal ids on both
     * records.
     */
    @Builder.Default
    private int employeeId = -1;
    @Builder.Default
    private int dayId = 0;
    @Builder.Default
    private int dayWorkPeriod = 0;
    @Builder.Default
    private int nightWorkPeriod = 0;
    @Builder.Default
    private List<Interval> workIntervals = List.of();
    @Builder.Default
    private List<ODItem> odItems = List.of();
    @Builder.Default
    private int odDuration = 0;
    @Builder.Default
    private boolean isEmptyByTransfer = false;
    /**
     * Is null when the record has no separate first section, in which case every total equals the
     * record's own field.
     */
    @Builder.Default
    private @Nullable WorkPeriodInfo firstWorkPeriod = null;


    /**
     * Returns null when the records cannot be joined. On success it also changes
     * currentWorkPeriodInfo, so that record must not be reused unchanged by the caller.
     */
    public static @Nullable WorkPeriodInfo mergeWorkPeriodInfo(WorkPeriodInfo prevWorkPeriodInfo, WorkPeriodInfo currentWorkPeriodInfo) {

        if (currentWorkPeriodInfo.firstWorkPeriod == null) return null;
        if (prevWorkPeriodInfo.employeeId != currentWorkPeriodInfo.employeeId) return null;

        // The first section's intervals come before the record's own, so the last element of this
        // list is the one checked against the end of the day.
        List<Interval> prevWorkIntervals = new ArrayList<>(prevWorkPeriodInfo.getFirstWorkInterval());
        prevWorkIntervals.addAll(prevWorkPeriodInfo.workIntervals);
        if (prevWorkIntervals.isEmpty()) return null;

        final List<Interval> currentFirstWorkIntervals = currentWorkPeriodInfo.getFirstWorkInterval();
        if (currentFirstWorkIntervals.isEmpty()) return null;
        if (prevWorkPeriodInfo.getTotalDayWorkPeriod() == 0 && prevWorkPeriodInfo.getTotalNightWorkPeriod() == 0) return null;

        // Наличие интервалов работы
        // Первый интервал текущего объекта начинается с 0:0 - work
        // Последний интервал объекта за предыдущий день завершается 23:59 либо полуночью (travel)
        // первое рабочее время (тайм или трэвл) из первого рабочего периода текущей записи!

        if (!((prevWorkIntervals.get(prevWorkIntervals.size() - 1).finishM >= 1439 || prevWorkIntervals.get(prevWorkIntervals.size()-1).finishM == -1) &&
                currentFirstWorkIntervals.get(0).startM == 0 &&
                (currentWorkPeriodInfo.getFirstDayWorkPeriod() + currentWorkPeriodInfo.getFirstNightWorkPeriod()) != 0)) {
            // The merge goes on only if three things hold: the previous day's last interval ends
            // at minute 1439 or later, or has finishM of -1; the current first section starts at
            // minute 0; and that section has non-zero day plus night time.
            return null;
        }

        List<Interval> resultIntervals = new ArrayList<>();
        resultIntervals.addAll(prevWorkIntervals);
        resultIntervals.addAll(currentFirstWorkIntervals);

        // For example, previous totals of day 300 and night 120 plus a current first section of
        // day 60 and night 30 give 360 and 150.
        int mergedDayWorkPeriod = prevWorkPeriodInfo.getTotalDayWorkPeriod() + currentWorkPeriodInfo.getFirstDayWorkPeriod();
        int mergedNightWorkPeriod = prevWorkPeriodInfo.getTotalNightWorkPeriod() + currentWorkPeriodInfo.getFirstNightWorkPeriod();

        // phantom-day. Если после задвоения появился переход через полночь, но время в дне и в первой секции были нулевые
        // то в результате должны получить нулевые дневные и ночные часы
        if (prevWorkPeriodInfo.getTotalDayWorkPeriod() + prevWorkPeriodInfo.getTotalNightWorkPeriod() == 0) {
            mergedDayWorkPeriod = 0;
            mergedNightWorkPeriod = 0;
        }

        // Текущая запись считается пустой после переноса, если дневного и ночного времени в ней не больше единицы
        currentWorkPeriodInfo.isEmptyByTransfer = currentWorkPeriodInfo.dayWorkPeriod <= 1 && currentWorkPeriodInfo.nightWorkPeriod <= 1;

        // getAllOdItems and the first section's odDuration must be read before the section is set
        // to null. Clearing it stops the current record's totals from counting the moved time a
        // second time.
        if (currentWorkPeriodInfo.firstWorkPeriod != null) {
            currentWorkPeriodInfo.odItems = currentWorkPeriodInfo.getAllOdItems();
            currentWorkPeriodInfo.odDuration += currentWorkPeriodInfo.firstWorkPeriod.odDuration;
            currentWorkPeriodInfo.firstWorkPeriod = null;
        }

        // The result has no first section and isEmptyByTransfer false, so its totals equal the
        // values set here.
        return WorkPeriodInfo.builder()
                .employeeId(prevWorkPeriodInfo.employeeId)
                .dayId(prevWorkPeriodInfo.dayId)
                .workIntervals(resultIntervals)
                .odItems(prevWorkPeriodInfo.getAllOdItems())
                .odDuration(prevWorkPeriodInfo.getTotalOdDuration())
                .dayWorkPeriod(mergedDayWorkPeriod)
                .nightWorkPeriod(mergedNightWorkPeriod)
                .build();
    }

    public int getTotalTimePeriod() {
        return getTotalDayWorkPeriod() + getTotalNightWorkPeriod();
    }

    public boolean isWorkIntervalExist() {
        return isFirstWorkIntervalExist() || !workIntervals.isEmpty();
    }

    public boolean isEmptyInfo() {
        return employeeId == -1;
    }

    /**
     * These private helpers give an empty list or zero when there is no first section, which lets
     * the merge checks run without null tests.
     */
    private List<Interval> getFirstWorkInterval() {
        return firstWorkPeriod == null ? List.of() : firstWorkPeriod.workIntervals;
    }
    private int getFirstDayWorkPeriod() {
        return firstWorkPeriod == null ? 0 : firstWorkPeriod.dayWorkPeriod;
    }
    private boolean isFirstWorkIntervalExist() {
        return firstWorkPeriod != null && !firstWorkPeriod.workIntervals.isEmpty();
    }

    private int getFirstNightWorkPeriod() {
        return firstWorkPeriod == null ? 0 : firstWorkPeriod.nightWorkPeriod;
    }

    public int getTotalDayWorkPeriod() {
        return firstWorkPeriod == null ? dayWorkPeriod : dayWorkPeriod + firstWorkPeriod.dayWorkPeriod;
    }

    public int getTotalNightWorkPeriod() {
        return firstWorkPeriod == null ? nightWorkPeriod : nightWorkPeriod + firstWorkPeriod.nightWorkPeriod;
    }

    /**
     * Возвращает список всех одшек. Попавших в день из предыдущей секции (если есть)
     */
    public List<ODItem> getAllOdItems() {
        // The first section's OD items come before the record's own, which keeps the order of
        // time.
        List<ODItem> resultOdList = new ArrayList<>();
        if (firstWorkPeriod != null && !firstWorkPeriod.odItems.isEmpty()) {
            resultOdList.addAll(firstWorkPeriod.odItems);
        }
        if (!odItems.isEmpty()) {
            resultOdList.addAll(this.odItems);
        }
        return resultOdList;
    }

    public int getTotalOdDuration() {
        return firstWorkPeriod == null ? odDuration : firstWorkPeriod.odDuration + odDuration;
    }
}
