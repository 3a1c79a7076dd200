/*
 * Persists the personal-data additional filter and the whole-words flag as text parameters through
 * SessionFilterService, then rebuilds them. Saving flattens each part of the state to one string
 * per key: list selections and department ids are joined with commas, dates become epoch
 * milliseconds and times become LocalTime text, with side parameters keyed by table id and
 * parameter index. Restoring uses the current state as a template that supplies names, the tree
 * builder, allowed values and the set of side parameters. It reads each stored value back, drops
 * list selections the template does not allow and recomputes the active filter count. Absent or
 * unparsable values come back as empty text, empty selections or null dates and times.
 */
package com.zennenia.tc.filter.config;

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
import com.zennenia.tc.filter.utils.PersonalAdditionalFilterUtil;
import com.zennenia.tc.personal.PersonalDataHolder;

import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Only the whole-words flag is exposed through an interface; its key uses the "Personal.Filter."
 * prefix rather than the additional-filter prefix.
 */
public class PersonalFilterConfig implements WholeWordsConfig {

    private static final String DEPARTMENT_KEY = "Personal.AdditionalFilter.Department";
    private static final String POSITION_KEY = "Personal.AdditionalFilter.Position";
    private static final String CAR_MODEL_KEY = "Personal.AdditionalFilter.CarModel";
    private static final String NOTE_KEY = "Personal.AdditionalFilter.Note";
    private static final String PHOTO_AVAIL_KEY = "Personal.AdditionalFilter.PhotoAvail";
    private static final String IS_OPERATOR_KEY = "Personal.AdditionalFilter.IsOperator";

    /**
     * Each side-parameter prefix ends with a dot, so the key helpers append table id, a dot and
     * the parameter index; table 3, parameter 2 of the string kind gives
     * "Personal.AdditionalFilter.SideParamString.3.2". The distinct prefixes keep the same table
     * id and index from colliding across kinds.
     */
    private static final String SIDE_PARAM_STRING_KEY =
            "Personal.AdditionalFilter.SideParamString.";
    private static final String SIDE_PARAM_BOOL_KEY =
            "Personal.AdditionalFilter.SideParamBool.";
    private static final String SIDE_PARAM_LIST_KEY =
            "Personal.AdditionalFilter.SideParamList.";
    private static final String SIDE_PARAM_DATE_KEY =
            "Personal.AdditionalFilter.SideParamDate.";
    private static final String SIDE_PARAM_TIME_KEY =
            "Personal.AdditionalFilter.SideParamTime.";
    private static final String SIDE_PARAM_DATETIME_KEY =
            "Personal.AdditionalFilter.SideParamDateTime.";

    /**
     * Suffixes go after the parameter index to split a range into its two ends; the date and
     * date-time kinds share DateFrom and DateTo, and their prefixes keep them apart.
     */
    private static final String DATE_FROM_SUFFIX = ".DateFrom";
    private static final String DATE_TO_SUFFIX = ".DateTo";
    private static final String TIME_FROM_SUFFIX = ".TimeFrom";
    private static final String TIME_TO_SUFFIX = ".TimeTo";

    /**
     * Written on every save so getFiltersCount can report the count without rebuilding the whole
     * state.
     */
    private static final String FILTERS_COUNT_KEY =
            "Personal.AdditionalFilter.FiltersCount";

    private static final String WHOLE_WORDS_KEY = "Personal.Filter.WholeWords";

    /**
     * Every read and write of this class goes through this one service, so keys here are the whole
     * storage contract.
     */
    private final SessionFilterService sessionService;

    public PersonalFilterConfig(SessionFilterService sessionService) {
        this.sessionService = sessionService;
    }

    /**
     * Writes only the keys for parts present in state; keys of side parameters that are absent
     * from it keep whatever was stored before. Null date and time bounds are written as empty
     * strings.
     */
    public void saveAdditionalFilterState(PersonalAdditionalFilterState state) {
        // Stores the selected tree items as their numeric ids joined by commas; items with ids 5
        // and 12 give "5,12", which getDepartmentValue turns back into items.
        sessionService.setValue(DEPARTMENT_KEY, joinDepartmentIds(state.department().select()));
        sessionService.setValue(POSITION_KEY, joinValues(state.positions().selected()));
        sessionService.setValue(CAR_MODEL_KEY, state.carModels().value());
        sessionService.setValue(NOTE_KEY, state.note().value());
        sessionService.setValue(PHOTO_AVAIL_KEY, joinValues(state.photoAvail().selected()));
        sessionService.setValue(IS_OPERATOR_KEY, joinValues(state.isOperator().selected()));
        // Saved as an int, unlike the text values, so getValueInt can read it back directly.
        sessionService.setValueInt(FILTERS_COUNT_KEY, state.filtersCount());
        state.sideParamString().forEach(param ->
                sessionService.setValue(
                        getSideParamStringKey(param.tableId(), param.paramIdx()),
                        param.value()
                )
        );
        state.sideParamBool().forEach(param ->
                sessionService.setValue(
                        getSideParamBoolKey(param.tableId(), param.paramIdx()),
                        joinValues(param.selected())
                )
        );
        state.sideParamList().forEach(param ->
                sessionService.setValue(
                        getSideParamListKey(param.tableId(), param.paramIdx()),
                        joinValues(param.selected())
                )
        );
        // A date parameter takes two keys, one per bound, and each bound is saved independently so
        // an open-ended range survives.
        state.sideParamDate().forEach(param -> {
            sessionService.setValue(
                    getSideParamDateFromKey(param.tableId(), param.paramIdx()),
                    formatDate(param.dateFrom())
            );
            sessionService.setValue(
                    getSideParamDateToKey(param.tableId(), param.paramIdx()),
                    formatDate(param.dateTo())
            );
        });
        state.sideParamTime().forEach(param -> {
            sessionService.setValue(
                    getSideParamTimeFromKey(param.tableId(), param.paramIdx()),
                    formatTime(param.timeFrom())
            );
            sessionService.setValue(
                    getSideParamTimeToKey(param.tableId(), param.paramIdx()),
                    formatTime(param.timeTo())
            );
        });
        // A date-time parameter splits each bound into a date key and a time key, four keys in
        // all, matching the four reads in restoreDateTimeFilterState.
        state.sideParamDateTime().forEach(param -> {
            sessionService.setValue(
                    getSideParamDateTimeFromDateKey(param.tableId(), param.paramIdx()),
                    formatDate(param.dateFrom())
            );
            sessionService.setValue(
                    getSideParamDateTimeFromTimeKey(param.tableId(), param.paramIdx()),
                    formatTime(param.timeFrom())
            );
            sessionService.setValue(
                    getSideParamDateTimeToDateKey(param.tableId(), param.paramIdx()),
                    formatDate(param.dateTo())
            );
            sessionService.setValue(
                    getSideParamDateTimeToTimeKey(param.tableId(), param.paramIdx()),
                    formatTime(param.timeTo())
            );
        });
    }

    /**
     * Only side parameters listed in current are restored, in current's order, and any stored keys
     * for other parameters are ignored. Names, allowed values and the tree builder always come
     * from current, never from storage.
     */
    public PersonalAdditionalFilterState restoreAdditionalFilterState(PersonalAdditionalFilterState current) {
        TreeFilterState<PersonalDataItem> department = new TreeFilterState<>(
                current.department().name(),
                current.department().treeBuilder(),
                getDepartmentValue()
        );
        // Stored selections that are no longer among current's allowed values are discarded here.
        ListFilterState position = restoreListFilterState(current.positions(), POSITION_KEY);
        // Text filters take the stored string as is; an absent key gives an empty string.
        StringFilterState carModel = new StringFilterState(
                current.carModels().name(),
                sessionService.getValueNoNull(CAR_MODEL_KEY)
        );
        StringFilterState note = new StringFilterState(
                current.note().name(),
                sessionService.getValueNoNull(NOTE_KEY)
        );
        ListFilterState photoAvail = restoreListFilterState(current.photoAvail(), PHOTO_AVAIL_KEY);
        ListFilterState isOperator = restoreListFilterState(current.isOperator(), IS_OPERATOR_KEY);
        // Each side string parameter looks up its own key from its table id and index; the other
        // fields are copied from the template.
        List<StringFilterStateParam> sideParamString = current.sideParamString().stream()
                .map(param -> new StringFilterStateParam(
                        param.tableId(),
                        param.paramIdx(),
                        param.name(),
                        sessionService.getValueNoNull(getSideParamStringKey(param.tableId(), param.paramIdx()))
                ))
                .toList();
        // Bool and list side parameters share the list restore logic, differing only in key
        // prefix.
        List<ListFilterStateParam> sideParamBool = current.sideParamBool().stream()
                .map(param -> restoreListFilterState(
                        param,
                        getSideParamBoolKey(param.tableId(), param.paramIdx())
                ))
                .toList();
        List<ListFilterStateParam> sideParamList = current.sideParamList().stream()
                .map(param -> restoreListFilterState(
                        param,
                        getSideParamListKey(param.tableId(), param.paramIdx())
                ))
                .toList();
        List<DateFilterStateParam> sideParamDate = current.sideParamDate().stream()
                .map(this::restoreDateFilterState)
                .toList();
        List<TimeFilterStateParam> sideParamTime = current.sideParamTime().stream()
                .map(this::restoreTimeFilterState)
                .toList();
        List<DateTimeFilterStateParam> sideParamDateTime = current.sideParamDateTime().stream()
                .map(this::restoreDateTimeFilterState)
                .toList();
        // Recomputed from the restored parts rather than read from FILTERS_COUNT_KEY, so
        // selections dropped during restore are not counted.
        int filtersCount = PersonalAdditionalFilterUtil.countActiveFilters(department, position,
                carModel, note, photoAvail, isOperator, sideParamString, sideParamBool, sideParamList,
                sideParamDate, sideParamTime, sideParamDateTime);
        return new PersonalAdditionalFilterState(
                department,
                position,
                carModel,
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
     * Splits the stored id list, skips entries that are not integers, looks each id up in the
     * PersonalDataHolder instance and drops ids that return null; stored "5,x,12" yields at most
     * the items for 5 and 12.
     */
    private List<PersonalDataItem> getDepartmentValue() {
        return splitValues(sessionService.getValueNoNull(DEPARTMENT_KEY)).stream()
                .map(this::parseInt)
                .filter(Objects::nonNull)
                .map(PersonalDataHolder.getInstance()::getById)
                .filter(Objects::nonNull)
                .toList();
    }

    private ListFilterState restoreListFilterState(ListFilterState current, String key) {
        // splitValues returns an unmodifiable list, so it is copied before retainAll mutates it.
        // The filter keeps stored order, and an allowed value stored twice is kept twice.
        List<String> selected = new ArrayList<>(splitValues(sessionService.getValueNoNull(key)));
        selected.retainAll(current.allValues());
        return new ListFilterState(current.name(), current.allValues(), selected);
    }

    /**
     * Same filtering as the overload above, but it also carries over the table id and parameter
     * index so the result maps back to the same keys on the next save.
     */
    private ListFilterStateParam restoreListFilterState(ListFilterStateParam current, String key) {
        List<String> selected = new ArrayList<>(splitValues(sessionService.getValueNoNull(key)));
        selected.retainAll(current.allValues());
        return new ListFilterStateParam(
                current.tableId(),
                current.paramIdx(),
                current.name(),
                current.allValues(),
                selected
        );
    }

    /**
     * Each bound is parsed on its own; a blank or non-numeric stored value gives a null bound
     * rather than failing the restore.
     */
    private DateFilterStateParam restoreDateFilterState(DateFilterStateParam current) {
        return new DateFilterStateParam(
                current.tableId(),
                current.paramIdx(),
                current.name(),
                parseDate(sessionService.getValueNoNull(
                        getSideParamDateFromKey(current.tableId(), current.paramIdx())
                )),
                parseDate(sessionService.getValueNoNull(
                        getSideParamDateToKey(current.tableId(), current.paramIdx())
                ))
        );
    }

    /**
     * Times are read from the TimeFrom and TimeTo keys under the time prefix; unparsable text
     * gives a null bound.
     */
    private TimeFilterStateParam restoreTimeFilterState(TimeFilterStateParam current) {
        return new TimeFilterStateParam(
                current.tableId(),
                current.paramIdx(),
                current.name(),
                parseTime(sessionService.getValueNoNull(
                        getSideParamTimeFromKey(current.tableId(), current.paramIdx())
                )),
                parseTime(sessionService.getValueNoNull(
                        getSideParamTimeToKey(current.tableId(), current.paramIdx())
                ))
        );
    }

    /**
     * The four parts are independent, so a bound can come back with its date but a null time, or
     * the reverse.
     */
    private DateTimeFilterStateParam restoreDateTimeFilterState(DateTimeFilterStateParam current) {
        return new DateTimeFilterStateParam(
                current.tableId(),
                current.paramIdx(),
                current.name(),
                parseDate(sessionService.getValueNoNull(
                        getSideParamDateTimeFromDateKey(current.tableId(), current.paramIdx())
                )),
                parseTime(sessionService.getValueNoNull(
                        getSideParamDateTimeFromTimeKey(current.tableId(), current.paramIdx())
                )),
                parseDate(sessionService.getValueNoNull(
                        getSideParamDateTimeToDateKey(current.tableId(), current.paramIdx())
                )),
                parseTime(sessionService.getValueNoNull(
                        getSideParamDateTimeToTimeKey(current.tableId(), current.paramIdx())
                ))
        );
    }

    /**
     * Uses each item's id field, the same value getDepartmentValue later passes to getById.
     */
    private String joinDepartmentIds(List<PersonalDataItem> items) {
        return items.stream()
                .map(item -> Integer.toString(item.id))
                .collect(Collectors.joining(","));
    }

    private String joinValues(List<String> values) {
        return String.join(",", values);
    }

    /**
     * Blank input gives an empty list; otherwise parts are split on commas, trimmed and empty
     * parts dropped, so " a, ,b" gives ["a", "b"].
     */
    private List<String> splitValues(String rawValue) {
        if (rawValue.isBlank()) {
            return List.of();
        }
        return Stream.of(rawValue.split(","))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .toList();
    }

    private String formatDate(@Nullable Date date) {
        // Encodes the instant as epoch milliseconds; a Date at 1000 ms is stored as "1000", and
        // parseDate reverses it with Long.parseLong.
        return date == null ? "" : Long.toString(date.getTime());
    }

    /**
     * Blank text means no bound was saved; text that is not a long is treated the same way instead
     * of throwing.
     */
    private @Nullable Date parseDate(String value) {
        if (value.isBlank()) {
            return null;
        }
        try {
            return new Date(Long.parseLong(value));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private String formatTime(@Nullable LocalTime time) {
        // LocalTime.toString omits zero seconds and nanos, so 09:30 is stored as "09:30";
        // LocalTime.parse accepts that form and longer ones, so the value round-trips.
        return time == null ? "" : time.toString();
    }

    /**
     * Returns null for blank text or any string LocalTime.parse rejects.
     */
    private @Nullable LocalTime parseTime(String value) {
        if (value.isBlank()) {
            return null;
        }
        try {
            return LocalTime.parse(value);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * Returns null instead of throwing so getDepartmentValue can filter out bad ids; surrounding
     * spaces are already trimmed by splitValues.
     */
    private @Nullable Integer parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private String getSideParamBoolKey(int tableId, int paramIdx) {
        return SIDE_PARAM_BOOL_KEY + tableId + "." + paramIdx;
    }

    private String getSideParamStringKey(int tableId, int paramIdx) {
        return SIDE_PARAM_STRING_KEY + tableId + "." + paramIdx;
    }

    private String getSideParamListKey(int tableId, int paramIdx) {
        return SIDE_PARAM_LIST_KEY + tableId + "." + paramIdx;
    }

    private String getSideParamDateFromKey(int tableId, int paramIdx) {
        return SIDE_PARAM_DATE_KEY + tableId + "." + paramIdx + DATE_FROM_SUFFIX;
    }

    private String getSideParamDateToKey(int tableId, int paramIdx) {
        return SIDE_PARAM_DATE_KEY + tableId + "." + paramIdx + DATE_TO_SUFFIX;
    }

    private String getSideParamTimeFromKey(int tableId, int paramIdx) {
        return SIDE_PARAM_TIME_KEY + tableId + "." + paramIdx + TIME_FROM_SUFFIX;
    }

    private String getSideParamTimeToKey(int tableId, int paramIdx) {
        return SIDE_PARAM_TIME_KEY + tableId + "." + paramIdx + TIME_TO_SUFFIX;
    }

    private String getSideParamDateTimeFromDateKey(int tableId, int paramIdx) {
        return SIDE_PARAM_DATETIME_KEY + tableId + "." + paramIdx + DATE_FROM_SUFFIX;
    }

    private String getSideParamDateTimeFromTimeKey(int tableId, int paramIdx) {
        return SIDE_PARAM_DATETIME_KEY + tableId + "." + paramIdx + TIME_FROM_SUFFIX;
    }

    private String getSideParamDateTimeToDateKey(int tableId, int paramIdx) {
        return SIDE_PARAM_DATETIME_KEY + tableId + "." + paramIdx + DATE_TO_SUFFIX;
    }

    private String getSideParamDateTimeToTimeKey(int tableId, int paramIdx) {
        return SIDE_PARAM_DATETIME_KEY + tableId + "." + paramIdx + TIME_TO_SUFFIX;
    }

    /**
     * Reads the count saved by saveAdditionalFilterState; it is 0 when nothing was saved or the
     * value is not an integer.
     */
    public int getFiltersCount() {
        return sessionService.getValueInt(FILTERS_COUNT_KEY);
    }

    @Override
    public void saveWholeWordsState(boolean flag) {
        sessionService.setValueBoolean(WHOLE_WORDS_KEY, flag);
    }

    @Override
    public boolean restoreWholeWordsState() {
        return sessionService.getValueBoolean(WHOLE_WORDS_KEY);
    }
}
