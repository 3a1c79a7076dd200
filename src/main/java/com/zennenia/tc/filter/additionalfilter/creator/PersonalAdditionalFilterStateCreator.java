/*
 * Builds the state of the personal tab's additional filters in one of three ways: empty, restored
 * through PersonalFilterConfig, or carried over from a state already in use. All three paths start
 * from createAdditionalFilterState. It reads position names and side parameter types from
 * PersonalFilterCache on each call, so every result reflects the cache at that moment. The merge
 * path keeps the fresh structure (names, value lists, tree builder) and copies only user choices
 * from the current state, dropping any that no longer fit. Side parameters are matched between the
 * two states by paramIdx, and the active filter count is recomputed after merging.
 */
package com.zennenia.tc.filter.additionalfilter.creator;

import com.zennenia.tc.Common;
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
import com.zennenia.tc.filter.cache.personal.PersonalFilterCache;
import com.zennenia.tc.filter.config.PersonalFilterConfig;
import com.zennenia.tc.filter.utils.PersonalAdditionalFilterUtil;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.sideparam.SideParamType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PersonalAdditionalFilterStateCreator {

    /**
     * Supplies the position names and side parameter types, and is queried again on every create
     * call rather than read once and kept here.
     */
    private final PersonalFilterCache personalFilterCache;
    /**
     * Used only by createAdditionalFilterStateByCfg, to apply a saved state on top of a fresh one.
     */
    private final PersonalFilterConfig config;

    /**
     * These keys are passed to Common.getStr, and the returned strings become filter names and
     * list values. Selections are therefore held and compared as those strings, not as the keys.
     */
    private static final String DEPARTMENT_KEY = "PersonalTab.AdditionalFilter.Department";
    private static final String POSITION_KEY = "PersonalTab.AdditionalFilter.Position";
    private static final String POSITION_NON_KEY = "PersonalTab.AdditionalFilter.Position.Non";
    private static final String CAR_MODEL_KEY = "PersonalTab.AdditionalFilter.CarModel";
    private static final String NOTE_KEY = "PersonalTab.AdditionalFilter.Note";
    private static final String PHOTO_AVAIL_KEY = "PersonalTab.AdditionalFilter.PhotoAvail";
    private static final String PHOTO_AVAIL_VAL1 = "PersonalTab.AdditionalFilter.PhotoAvail.Val1";
    private static final String PHOTO_AVAIL_VAL2 = "PersonalTab.AdditionalFilter.PhotoAvail.Val2";
    private static final String IS_OPERATOR_KEY = "PersonalTab.AdditionalFilter.IsOperator";
    private static final String IS_OPERATOR_VAL1 = "PersonalTab.AdditionalFilter.IsOperator.Val1";
    private static final String IS_OPERATOR_VAL2 = "PersonalTab.AdditionalFilter.IsOperator.Val2";
    private static final String SIDE_PARAM_VAL1 = "PersonalTab.AdditionalFilter.SideParam.Val1";
    private static final String SIDE_PARAM_VAL2 = "PersonalTab.AdditionalFilter.SideParam.Val2";
    private static final String SIDE_PARAM_VAL3 = "PersonalTab.AdditionalFilter.SideParam.Val3";

    public PersonalAdditionalFilterStateCreator(PersonalFilterCache personalFilterCache, PersonalFilterConfig config) {
        this.personalFilterCache = personalFilterCache;
        this.config = config;
    }

    /**
     * Returns a state with nothing chosen: empty selections, empty strings, null range bounds and
     * a filter count of 0.
     */
    public PersonalAdditionalFilterState createAdditionalFilterState() {
        PersonalDataFiltered filtered = new PersonalDataFiltered();
        // The department tree is built only from items whose isEmp() is false.
        filtered.setFilter(e -> !e.isEmp());

        TreeFilterState<PersonalDataItem> department = new TreeFilterState<>(Common.getStr(DEPARTMENT_KEY),
                filtered.getTreeBuilder(), Collections.emptyList());


        // The entry for POSITION_NON_KEY is added before the cache's position names, so it always
        // leads the list.
        List<String> positions = new ArrayList<>();
        positions.add(Common.getStr(POSITION_NON_KEY));
        positions.addAll(personalFilterCache.getAllPositionNames());
        ListFilterState position = new ListFilterState(Common.getStr(POSITION_KEY), positions, Collections.emptyList());


        StringFilterState carModel = new StringFilterState(Common.getStr(CAR_MODEL_KEY), "");

        StringFilterState note = new StringFilterState(Common.getStr(NOTE_KEY), "");

        ListFilterState photoAvail = new ListFilterState(Common.getStr(PHOTO_AVAIL_KEY), List.of(Common.getStr(PHOTO_AVAIL_VAL1), Common.getStr(PHOTO_AVAIL_VAL2)), Collections.emptyList());

        ListFilterState isOperator = new ListFilterState(Common.getStr(IS_OPERATOR_KEY), List.of(Common.getStr(IS_OPERATOR_VAL1), Common.getStr(IS_OPERATOR_VAL2)), Collections.emptyList());

        List<StringFilterStateParam> sideParamStr = new ArrayList<>();
        List<ListFilterStateParam> sideParamBool = new ArrayList<>();
        List<ListFilterStateParam> sideParamList = new ArrayList<>();
        List<DateFilterStateParam> sideParamDate = new ArrayList<>();
        List<TimeFilterStateParam> sideParamTime = new ArrayList<>();
        List<DateTimeFilterStateParam> sideParamDateTime = new ArrayList<>();


        // Creates one filter per side parameter type from the cache and sorts it into a list by
        // its value type, with each list keeping the cache's order. A type with no matching case
        // adds nothing.
        for (SideParamType sideParam : personalFilterCache.getSideParamTypes()) {

            switch (sideParam.getType()) {
                case STRING -> sideParamStr.add(new StringFilterStateParam(sideParam.getTableId().getId(), sideParam.getParamIdx(), sideParam.getName(), ""));
                // BOOL parameters are offered as a fixed three-value list rather than values taken
                // from the parameter itself.
                case BOOL -> sideParamBool.add(new ListFilterStateParam(sideParam.getTableId().getId(), sideParam.getParamIdx(), sideParam.getName(), List.of(Common.getStr(SIDE_PARAM_VAL1), Common.getStr(SIDE_PARAM_VAL2), Common.getStr(SIDE_PARAM_VAL3)), Collections.emptyList()));
                // ENUM parameters offer the parameter's own values from getParams().
                case ENUM -> sideParamList.add(new ListFilterStateParam(sideParam.getTableId().getId(), sideParam.getParamIdx(), sideParam.getName(), sideParam.getParams(), Collections.emptyList()));
                case DATE -> sideParamDate.add(new DateFilterStateParam(sideParam.getTableId().getId(), sideParam.getParamIdx(), sideParam.getName(), null, null));
                case TIME_HHMM -> sideParamTime.add(new TimeFilterStateParam(sideParam.getTableId().getId(), sideParam.getParamIdx(), sideParam.getName(), null, null));
                // DATETIME carries four empty bounds: a date and a time for each end of the range.
                case DATETIME -> sideParamDateTime.add(new DateTimeFilterStateParam(sideParam.getTableId().getId(), sideParam.getParamIdx(), sideParam.getName(), null, null, null, null));
            }
        }

        // The count is 0 because nothing is selected yet.
        return new PersonalAdditionalFilterState(department,
                position,
                carModel,
                note,
                photoAvail,
                isOperator,
                sideParamStr,
                sideParamBool,
                sideParamList,
                sideParamDate,
                sideParamTime,
                sideParamDateTime,
                0);
    }

    /**
     * Starts from a fresh state, so restored choices are applied against the current positions and
     * side parameters. The result is whatever the config returns.
     */
    public PersonalAdditionalFilterState createAdditionalFilterStateByCfg() {
        PersonalAdditionalFilterState initialState = createAdditionalFilterState();
        return config.restoreAdditionalFilterState(initialState);
    }

    /**
     * Rebuilds the state from the cache's current data and keeps the user's choices from
     * currentState where they still fit; see mergeState.
     */
    public PersonalAdditionalFilterState createAdditionalFilterStateByCurrent(PersonalAdditionalFilterState currentState) {
        PersonalAdditionalFilterState freshState = createAdditionalFilterState();
        return mergeState(freshState, currentState);
    }

    /**
     * Names, value lists and the tree builder always come from freshState, while selections, text
     * values and ranges come from currentState.
     */
    private PersonalAdditionalFilterState mergeState(PersonalAdditionalFilterState freshState, PersonalAdditionalFilterState currentState) {
        // Each selected department item is looked up again by id in PersonalDataHolder, so the
        // state holds the holder's current instances. Ids for which the holder returns null are
        // dropped.
        TreeFilterState<PersonalDataItem> department = new TreeFilterState<>(
                freshState.department().name(),
                freshState.department().treeBuilder(),
                currentState.department().select().stream()
                        .map(item -> PersonalDataHolder.getInstance().getById(item.id))
                        .filter(Objects::nonNull).toList()
        );

        ListFilterState positions = mergeListFilterState(freshState.positions(), currentState.positions());

        // Text values are copied as they are, with no check against the fresh data.
        StringFilterState carModels = new StringFilterState(
                freshState.carModels().name(),
                currentState.carModels().value()
        );

        StringFilterState note = new StringFilterState(
                freshState.note().name(),
                currentState.note().value()
        );

        ListFilterState photoAvail = mergeListFilterState(freshState.photoAvail(), currentState.photoAvail());
        ListFilterState isOperator = mergeListFilterState(freshState.isOperator(), currentState.isOperator());
        List<StringFilterStateParam> sideParamString = mergeStringFilterStatesByParamIdx(freshState.sideParamString(), currentState.sideParamString());
        List<ListFilterStateParam> sideParamBool = mergeListFilterStatesByIdx(freshState.sideParamBool(), currentState.sideParamBool());
        List<ListFilterStateParam> sideParamList = mergeListFilterStatesByIdx(freshState.sideParamList(), currentState.sideParamList());
        List<DateFilterStateParam> sideParamDate = mergeDateFilterStatesByIdx(freshState.sideParamDate(), currentState.sideParamDate());
        List<TimeFilterStateParam> sideParamTime = mergeTimeFilterStatesByIdx(freshState.sideParamTime(), currentState.sideParamTime());
        List<DateTimeFilterStateParam> sideParamDateTime = mergeDateTimeFilterStatesByIdx(freshState.sideParamDateTime(), currentState.sideParamDateTime());

        // Recomputed here because dropped selections can change which filters are active.
        int filtersCount = PersonalAdditionalFilterUtil.countActiveFilters(
                department, positions, carModels, note, photoAvail, isOperator,
                sideParamString, sideParamBool, sideParamList, sideParamDate, sideParamTime, sideParamDateTime
        );

        return new PersonalAdditionalFilterState(
                department,
                positions,
                carModels,
                note,
                photoAvail,
                isOperator,
                sideParamString,
                sideParamBool,
                sideParamList,
                sideParamDate,
                sideParamTime,
                sideParamDateTime,
                filtersCount
        );
    }

    /**
     * Fresh params with no current counterpart stay empty. Current params with no fresh
     * counterpart, such as side parameter types no longer in the cache, are dropped. Output order
     * follows freshStates.
     */
    private List<StringFilterStateParam> mergeStringFilterStatesByParamIdx(
            List<StringFilterStateParam> freshStates,
            List<StringFilterStateParam> currentStates) {
        // Keyed by paramIdx only; tableId is not part of the key. If two current states share a
        // paramIdx, the later one in the list wins, since put overwrites.
        Map<Integer, StringFilterStateParam> currentByIdx = currentStates.stream()
                .collect(HashMap::new, (m, s) -> m.put(s.paramIdx(), s), HashMap::putAll);

        return freshStates.stream()
                .map(fresh -> {
                    StringFilterStateParam current = currentByIdx.get(fresh.paramIdx());

                    if (current == null) {
                        return fresh;
                    }

                    // Only the typed value comes from current; tableId, paramIdx and name come
                    // from fresh.
                    return new StringFilterStateParam(fresh.tableId(), fresh.paramIdx(), fresh.name(), current.value());
                })
                .toList();
    }

    /**
     * Keeps only the selected values that freshState still offers, in their current order. For
     * example, current selection [A, C] against fresh values [A, B] gives [A]. An empty selection
     * stays empty.
     */
    private ListFilterState mergeListFilterState(ListFilterState freshState, ListFilterState currentState) {
        List<String> selected = new ArrayList<>(currentState.selected());
        // The LinkedHashSet makes each contains check inside retainAll a hash lookup instead of a
        // list scan.
        selected.retainAll(new LinkedHashSet<>(freshState.allValues()));

        return new ListFilterState(
                freshState.name(),
                freshState.allValues(),
                selected
        );
    }

    /**
     * Filters the selection the same way as the ListFilterState overload, but tableId, paramIdx
     * and name come from the fresh parameter.
     */
    private ListFilterStateParam mergeListFilterState(ListFilterStateParam freshState, ListFilterStateParam currentState) {
        List<String> selected = new ArrayList<>(currentState.selected());
        selected.retainAll(new LinkedHashSet<>(freshState.allValues()));

        return new ListFilterStateParam(
                freshState.tableId(),
                freshState.paramIdx(),
                freshState.name(),
                freshState.allValues(),
                selected
        );
    }

    /**
     * Serves both BOOL and ENUM side parameters. A matched pair goes through mergeListFilterState,
     * so an ENUM selection whose value is gone from getParams() is dropped.
     */
    private List<ListFilterStateParam> mergeListFilterStatesByIdx(
            List<ListFilterStateParam> freshStates,
            List<ListFilterStateParam> currentStates) {
        // Uses the same paramIdx keying and last-wins rule as the string merge.
        Map<Integer, ListFilterStateParam> currentByIdx = currentStates.stream()
                .collect(HashMap::new, (m, s) -> m.put(s.paramIdx(), s), HashMap::putAll);

        return freshStates.stream()
                .map(fresh -> {
                    ListFilterStateParam current = currentByIdx.get(fresh.paramIdx());
                    return current == null ? fresh : mergeListFilterState(fresh, current);
                })
                .toList();
    }

    /**
     * Date bounds are copied from the match as they are, including null bounds.
     */
    private List<DateFilterStateParam> mergeDateFilterStatesByIdx(
            List<DateFilterStateParam> freshStates,
            List<DateFilterStateParam> currentStates) {
        Map<Integer, DateFilterStateParam> currentByIdx = currentStates.stream()
                .collect(HashMap::new, (m, s) -> m.put(s.paramIdx(), s), HashMap::putAll);

        return freshStates.stream()
                .map(fresh -> {
                    DateFilterStateParam current = currentByIdx.get(fresh.paramIdx());
                    if (current == null) {
                        return fresh;
                    }
                    return new DateFilterStateParam(
                            fresh.tableId(),
                            fresh.paramIdx(),
                            fresh.name(),
                            current.dateFrom(),
                            current.dateTo()
                    );
                })
                .toList();
    }


    /**
     * Matches the same way as the date merge and copies timeFrom and timeTo.
     */
    private List<TimeFilterStateParam> mergeTimeFilterStatesByIdx(
            List<TimeFilterStateParam> freshStates,
            List<TimeFilterStateParam> currentStates) {
        Map<Integer, TimeFilterStateParam> currentByIdx = currentStates.stream()
                .collect(HashMap::new, (m, s) -> m.put(s.paramIdx(), s), HashMap::putAll);

        return freshStates.stream()
                .map(fresh -> {
                    TimeFilterStateParam current = currentByIdx.get(fresh.paramIdx());
                    if (current == null) {
                        return fresh;
                    }
                    return new TimeFilterStateParam(
                            fresh.tableId(),
                            fresh.paramIdx(),
                            fresh.name(),
                            current.timeFrom(),
                            current.timeTo()
                    );
                })
                .toList();
    }


    /**
     * Matches the same way again; all four bounds come from the current state.
     */
    private List<DateTimeFilterStateParam> mergeDateTimeFilterStatesByIdx(
            List<DateTimeFilterStateParam> freshStates,
            List<DateTimeFilterStateParam> currentStates) {
        Map<Integer, DateTimeFilterStateParam> currentByIdx = currentStates.stream()
                .collect(HashMap::new, (m, s) -> m.put(s.paramIdx(), s), HashMap::putAll);

        return freshStates.stream()
                .map(fresh -> {
                    DateTimeFilterStateParam current = currentByIdx.get(fresh.paramIdx());
                    if (current == null) {
                        return fresh;
                    }
                    return new DateTimeFilterStateParam(
                            fresh.tableId(),
                            fresh.paramIdx(),
                            fresh.name(),
                            current.dateFrom(),
                            current.timeFrom(),
                            current.dateTo(),
                            current.timeTo()
                    );
                })
                .toList();
    }
}
