/*
 * Decides which parts of the personal-data additional filter are in use. countActiveFilters and
 * hasAdditionalFilterState test the same six fixed fields and six side-parameter lists: the first
 * returns how many are set, the second whether any is. getActiveSideParamIdx and
 * getInactiveSideParamIdx split side-parameter entries into two index lists by per-kind tests.
 * Text counts as set when not blank (not empty in the index split), selections when non-empty, and
 * date, time and date-time entries when any bound is non-null.
 */
package com.zennenia.tc.filter.utils;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.filter.additionalfilter.state.DateFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.DateTimeFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.ListFilterState;
import com.zennenia.tc.filter.additionalfilter.state.ListFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.StringFilterState;
import com.zennenia.tc.filter.additionalfilter.state.StringFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.TimeFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.TreeFilterState;
import com.zennenia.tc.filter.additionalfilter.state.personal.PersonalAdditionalFilterState;

import java.util.ArrayList;
import java.util.List;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;

@UtilityClass
public class PersonalAdditionalFilterUtil {
    /**
     * Each fixed field adds at most one, while each side-parameter entry that is set adds one on
     * its own; for example a department with one selection, a note of only spaces and two string
     * side entries "abc" and "" give 2. Stream counts are longs cast to int.
     */
    public static int countActiveFilters(
            TreeFilterState<PersonalDataItem> department,
            ListFilterState positions,
            StringFilterState carModels,
            StringFilterState note,
            ListFilterState photoAvail,
            ListFilterState isOperator,
            List<StringFilterStateParam> sideParamString,
            List<ListFilterStateParam> sideParamBool,
            List<ListFilterStateParam> sideParamList,
            List<DateFilterStateParam> sideParamDate,
            List<TimeFilterStateParam> sideParamTime,
            List<DateTimeFilterStateParam> sideParamDateTime
    ) {
        int count = 0;
        if (!department.select().isEmpty()) count++;
        if (!positions.selected().isEmpty()) count++;
        if (!carModels.value().isBlank()) count++;
        if (!note.value().isBlank()) count++;
        if (!photoAvail.selected().isEmpty()) count++;
        if (!isOperator.selected().isEmpty()) count++;

        count += (int) sideParamString.stream().filter(s -> !s.value().isBlank()).count();
        count += (int) sideParamBool.stream().filter(s -> !s.selected().isEmpty()).count();
        count += (int) sideParamList.stream().filter(s -> !s.selected().isEmpty()).count();
        // Date, time and date-time entries count when at least one bound is set, so an open-ended
        // range with only a start still counts.
        count += (int) sideParamDate.stream().filter(PersonalAdditionalFilterUtil::isDateFilterActive).count();
        count += (int) sideParamTime.stream().filter(PersonalAdditionalFilterUtil::isTimeFilterActive).count();
        count += (int) sideParamDateTime.stream().filter(PersonalAdditionalFilterUtil::isDateTimeFilterActive).count();

        return count;
    }

    private static boolean isDateFilterActive(DateFilterStateParam s) {
        return s.dateFrom() != null || s.dateTo() != null;
    }

    private static boolean isTimeFilterActive(TimeFilterStateParam s) {
        return s.timeFrom() != null || s.timeTo() != null;
    }

    /**
     * Any one of the four parts marks the entry set, including a time with no date, a combination
     * that DateTimeValidatorUtil.isDateTimeValid rejects.
     */
    private static boolean isDateTimeFilterActive(DateTimeFilterStateParam s) {
        return s.dateFrom() != null || s.timeFrom() != null || s.dateTo() != null || s.timeTo() != null;
    }

    /**
     * Indices are appended kind by kind in the order string, boolean, list, date, time, date-time,
     * and within a kind in list order; the result is a new mutable list, neither sorted nor
     * de-duplicated.
     */
    public static List<Integer> getActiveSideParamIdx(PersonalAdditionalFilterState additionalFilterState) {
        List<Integer> activeSideParamIdx = new ArrayList<>();

        // String entries use isEmpty here rather than the isBlank test of countActiveFilters, so a
        // value of only spaces is listed as active yet not counted.
        additionalFilterState.sideParamString().stream()
                .filter(filter -> !filter.value().isEmpty())
                .forEach(s -> activeSideParamIdx.add(s.paramIdx()));

        additionalFilterState.sideParamBool().stream()
                .filter(filter -> !filter.selected().isEmpty())
                .forEach(s -> activeSideParamIdx.add(s.paramIdx()));

        additionalFilterState.sideParamList().stream()
                .filter(filter -> !filter.selected().isEmpty())
                .forEach(s -> activeSideParamIdx.add(s.paramIdx()));

        additionalFilterState.sideParamDate().stream()
                .filter(PersonalAdditionalFilterUtil::isDateFilterActive)
                .forEach(s -> activeSideParamIdx.add(s.paramIdx()));

        additionalFilterState.sideParamTime().stream()
                .filter(PersonalAdditionalFilterUtil::isTimeFilterActive)
                .forEach(s -> activeSideParamIdx.add(s.paramIdx()));

        additionalFilterState.sideParamDateTime().stream()
                .filter(PersonalAdditionalFilterUtil::isDateTimeFilterActive)
                .forEach(s -> activeSideParamIdx.add(s.paramIdx()));

        return activeSideParamIdx;
    }

    /**
     * Each filter below is the exact negation of its counterpart in getActiveSideParamIdx, so
     * every side-parameter entry lands in exactly one of the two lists, in the same kind order.
     */
    public static List<Integer> getInactiveSideParamIdx(PersonalAdditionalFilterState additionalFilterState) {
        List<Integer> inactiveSideParamIdx = new ArrayList<>();

        additionalFilterState.sideParamString().stream()
                .filter(s -> s.value().isEmpty())
                .forEach(s -> inactiveSideParamIdx.add(s.paramIdx()));

        additionalFilterState.sideParamBool().stream()
                .filter(s -> s.selected().isEmpty())
                .forEach(s -> inactiveSideParamIdx.add(s.paramIdx()));

        additionalFilterState.sideParamList().stream()
                .filter(s -> s.selected().isEmpty())
                .forEach(s -> inactiveSideParamIdx.add(s.paramIdx()));

        additionalFilterState.sideParamDate().stream()
                .filter(s -> !isDateFilterActive(s))
                .forEach(s -> inactiveSideParamIdx.add(s.paramIdx()));

        additionalFilterState.sideParamTime().stream()
                .filter(s -> !isTimeFilterActive(s))
                .forEach(s -> inactiveSideParamIdx.add(s.paramIdx()));

        additionalFilterState.sideParamDateTime().stream()
                .filter(s -> !isDateTimeFilterActive(s))
                .forEach(s -> inactiveSideParamIdx.add(s.paramIdx()));

        return inactiveSideParamIdx;
    }

    /**
     * A null state means no filter, so false; otherwise it applies the same tests as
     * countActiveFilters, stopping at the first set field, so it is true exactly when that count
     * over the same fields would be above zero.
     */
    public static boolean hasAdditionalFilterState(@Nullable PersonalAdditionalFilterState additionalFilterState) {
        if (additionalFilterState == null) {
            return false;
        }

        return !additionalFilterState.department().select().isEmpty()
                || !additionalFilterState.positions().selected().isEmpty()
                || !additionalFilterState.carModels().value().isBlank()
                || !additionalFilterState.note().value().isBlank()
                || !additionalFilterState.photoAvail().selected().isEmpty()
                || !additionalFilterState.isOperator().selected().isEmpty()
                || additionalFilterState.sideParamString().stream().anyMatch(state -> !state.value().isBlank())
                || additionalFilterState.sideParamBool().stream().anyMatch(state -> !state.selected().isEmpty())
                || additionalFilterState.sideParamList().stream().anyMatch(state -> !state.selected().isEmpty())
                || additionalFilterState.sideParamDate().stream().anyMatch(state -> state.dateFrom() != null || state.dateTo() != null)
                || additionalFilterState.sideParamTime().stream().anyMatch(state -> state.timeFrom() != null || state.timeTo() != null)
                || additionalFilterState.sideParamDateTime().stream().anyMatch(state -> state.dateFrom() != null
                || state.timeFrom() != null
                || state.dateTo() != null
                || state.timeTo() != null);
    }
}
