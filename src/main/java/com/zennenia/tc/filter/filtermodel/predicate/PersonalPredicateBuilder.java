/*
 * Builds java.util.function.Predicate filters over PersonalDataItem rows from a free-text search
 * and an optional additional filter state, reading searchable fields and side parameter values
 * from a shared PersonalFilterCache. Callers set the whole-words flag and the additional state,
 * snapshot them with captureFilterParameters, and later pass that snapshot and the search text to
 * buildFilterPredicate. buildFilterPredicate copies the snapshot into a fresh builder, so later
 * setter calls on this builder do not reach a predicate already built. The result ANDs a text
 * check with the additional checks, and any id in the force-visible set passes regardless; that
 * set is read on every test, so marking or clearing ids also affects predicates returned earlier.
 */
package com.zennenia.tc.filter.filtermodel.predicate;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.filter.additionalfilter.state.DateFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.DateTimeFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.ListFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.StringFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.TimeFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.personal.PersonalAdditionalFilterState;
import com.zennenia.tc.filter.cache.SideParamValueSearchEntry;
import com.zennenia.tc.filter.cache.personal.PersonalFilterCache;
import com.zennenia.tc.filter.cache.personal.PersonalSearchEntry;
import com.zennenia.tc.filter.utils.PersonalAdditionalFilterUtil;
import com.zennenia.tc.filter.utils.PredicateUtil;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.sideparam.SideParamType;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * Holds the mutable filter settings; predicates get their settings from a FilterParameters
 * snapshot, not from these fields directly.
 */
@SuppressWarnings({"NullAway", "NullAway.Init", "NullableProblems", "ExplicitTypeAnnotation", "OptionalGetWithoutIsPresent"})
public class PersonalPredicateBuilder {

    // Source of name matches, cached search entries, side parameter types and side parameter
    // values; this builder and every temporary builder created in buildFilterPredicate use the
    // same cache instance.
    private final PersonalFilterCache personalFilterCache;
    // Ids let through by every predicate from buildFilterPredicate; it is a concurrent key set
    // because returned predicates keep the live set and read it on each test, so it can change
    // while they are in use.
    private final Set<Integer> forceVisibleIds = ConcurrentHashMap.newKeySet();

    // Whole-words mode for the text search; for a boolean field with an is prefix Lombok generates
    // isWholeWordsSelected() and setWholeWordsSelected(boolean).
    @Getter
    @Setter
    private boolean isWholeWordsSelected;
    // Null until setAdditionalFilterState is called; every additional match method requires it to
    // be non-null whenever hasAdditionalFilterState is true.
    private @Nullable PersonalAdditionalFilterState additionalFilterState;
    @SuppressWarnings("UnusedVariable")
    private boolean hasAdditionalFilterState = false;
    // Department ids taken from the additional state's department selection; an empty set turns
    // the department check off.
    private Set<Integer> selectedDepartments = new HashSet<>();

    public PersonalPredicateBuilder(PersonalFilterCache personalFilterCache) {
        this.personalFilterCache = personalFilterCache;
    }

    // Takes effect at once on predicates already returned, since they consult forceVisibleIds at
    // test time rather than copying it.
    public void markForceVisible(int id) {
        forceVisibleIds.add(id);
    }


    // Items kept only by force visibility drop out on the next test of any existing predicate.
    public void clearForceVisible() {
        forceVisibleIds.clear();
    }

    // Order matters: the state is stored, the selected department ids are collected into a new
    // set, then the gate flag is recomputed by PersonalAdditionalFilterUtil. Example: a department
    // selection with ids 3 and 7 gives selectedDepartments {3, 7}. A null argument fails with a
    // NullPointerException at the department() call.
    public void setAdditionalFilterState(PersonalAdditionalFilterState additionalFilterState) {
        this.additionalFilterState = additionalFilterState;
        this.selectedDepartments = new HashSet<>(additionalFilterState.department().select().stream().map(e -> e.id).toList());
        this.hasAdditionalFilterState = PersonalAdditionalFilterUtil.hasAdditionalFilterState(additionalFilterState);
    }

    // Set.copyOf takes an immutable copy of the department ids and throws on a null element; the
    // additional state reference and both flags go into the record as they are.
    public FilterParameters captureFilterParameters() {
        return new FilterParameters(
                isWholeWordsSelected,
                additionalFilterState,
                hasAdditionalFilterState,
                Set.copyOf(selectedDepartments)
        );
    }

    // The name lookup in the cache and the construction of both sub-predicates happen once here,
    // not per item. The force-visibility check uses this builder's own forceVisibleIds, not the
    // empty set of the temporary builder.
    public Predicate<PersonalDataItem> buildFilterPredicate(
            String searchText,
            FilterParameters params
    ) {
        // Создаем временный builder с переданными параметрами
        PersonalPredicateBuilder tempBuilder = new PersonalPredicateBuilder(personalFilterCache);
        // Fields are assigned directly instead of through setAdditionalFilterState, so the
        // captured flag and departments are used as captured and not recomputed from the state.
        tempBuilder.isWholeWordsSelected = params.wholeWordsSelected();
        tempBuilder.additionalFilterState = params.additionalFilterState();
        tempBuilder.hasAdditionalFilterState = params.hasAdditionalFilterState();
        tempBuilder.selectedDepartments = params.selectedDepartments();

        // Строим основной предикат
        Predicate<PersonalDataItem> regularPredicate = tempBuilder.buildRegularFilterPredicate(searchText);

        // Добавляем принудительную видимость
        return item -> forceVisibleIds.contains(item.id) || regularPredicate.test(item);
    }

    // Both parts are built eagerly; the text part is tested first, so items failing the search
    // never reach the additional checks.
    private Predicate<PersonalDataItem> buildRegularFilterPredicate(String searchText) {
        Predicate<PersonalDataItem> textPredicate = createTextPredicate(searchText);
        Predicate<PersonalDataItem> additionalPredicate = createAdditionalPredicate();
        return person -> textPredicate.test(person) && additionalPredicate.test(person);
    }

    // Null or whitespace-only text matches everything, e.g. "   " yields person -> true with no
    // cache lookup at all.
    private Predicate<PersonalDataItem> createTextPredicate(@Nullable String searchText) {
        return searchText == null || searchText.isBlank()
                ? person -> true
                : createNonEmptyTextPredicate(searchText);
    }

    // The cache receives the raw search text for name matching, while every other field is
    // compared with the Locale.ROOT lowercased text. An item the cache has no entry for fails the
    // text check, even if its number or keys would match.
    private Predicate<PersonalDataItem> createNonEmptyTextPredicate(String searchText) {
        final boolean wholeWordsEnabled = isWholeWordsSelected;
        final String normalizedSearch = searchText.toLowerCase(Locale.ROOT);
        final Set<Integer> matchedByName = personalFilterCache.findPersonalIdsByName(searchText, wholeWordsEnabled);
        return personalDataItem -> personalFilterCache.getPersonalById(personalDataItem.id)
                .map(personalSearchEntry -> matchesSearchEntry(
                        personalDataItem,
                        personalSearchEntry,
                        normalizedSearch,
                        wholeWordsEnabled,
                        matchedByName.contains(personalDataItem.id)
                ))
                .orElse(false);
    }

    // Short-circuit OR in this order: name hit from the cache, item number, each key rendered with
    // the format detected for that key, then email, phone number, telegram and max from the cache
    // entry; the first hit stops evaluation.
    private boolean matchesSearchEntry(
            PersonalDataItem personalDataItem,
            PersonalSearchEntry personalSearchEntry,
            String normalizedSearch,
            boolean wholeWordsEnabled,
            boolean matchedByName
    ) {
        return matchedByName
                || matchesText(personalDataItem.number, normalizedSearch, wholeWordsEnabled)
                || personalDataItem.keys.stream()
                .anyMatch(key -> matchesText(CodeKeyDispFormat.detect(key.key).keyToString(key.key), normalizedSearch, wholeWordsEnabled))
                || matchesText(personalSearchEntry.email(), normalizedSearch, wholeWordsEnabled)
                || matchesText(personalSearchEntry.phoneNumber(), normalizedSearch, wholeWordsEnabled)
                || matchesText(personalSearchEntry.telegram(), normalizedSearch, wholeWordsEnabled)
                || matchesText(personalSearchEntry.max(), normalizedSearch, wholeWordsEnabled);
    }

    // Chooses whole-word or substring matching in PredicateUtil; a null value is passed through
    // unchanged.
    private boolean matchesText(
            @Nullable String value,
            String normalizedSearch,
            boolean wholeWordsEnabled
    ) {
        return wholeWordsEnabled
                ? PredicateUtil.matchWholeWords(value, normalizedSearch)
                : PredicateUtil.safeContains(value, normalizedSearch);
    }

    /**
     * Создает предикат для дополнительных фильтров
     */
    private Predicate<PersonalDataItem> createAdditionalPredicate() {
        // With the gate off the stored state is never read, so a null additionalFilterState is
        // harmless on this path.
        if (!hasAdditionalFilterState) {
            return person -> true;
        }

        // All twelve checks must pass; because of && ordering, department, position, car model,
        // note, photo and operator are checked before any side parameter lookup in the cache.
        return item -> matchesDepartment(item)
                && matchesPosition(item)
                && matchesCarModel(item)
                && matchesNote(item)
                && matchesPhoto(item)
                && matchesOperator(item)
                && matchesStringSideParams(item)
                && matchesBoolSideParams(item)
                && matchesListSideParams(item)
                && matchesDateSideParams(item)
                && matchesTimeSideParams(item)
                && matchesDateTimeSideParams(item);
    }

    // An empty selection passes everything. Employees also match through their parent: with
    // selection {5}, an employee with id 12 and parentId 5 passes, a non-employee with id 12
    // fails, and a non-employee with id 5 passes.
    private boolean matchesDepartment(PersonalDataItem item) {
        Objects.requireNonNull(additionalFilterState, "additional filter must be set before build predicate");
        if (selectedDepartments.isEmpty()) {
            return true;
        }

        if (item.isEmp()) {
            return selectedDepartments.contains(item.id)
                    || selectedDepartments.contains(item.parentId);
        } else {
            return selectedDepartments.contains(item.id);
        }
    }

    // Once any position is selected, non-employees always fail. The first entry of allValues
    // stands for a missing position: an employee with a null or empty position passes only if that
    // entry is selected, and fails when allValues is empty.
    private boolean matchesPosition(PersonalDataItem item) {
        Objects.requireNonNull(additionalFilterState, "additional filter must be set before build predicate");
        if (additionalFilterState.positions().selected().isEmpty()) {
            return true;
        }

        if (!item.isEmp()) {
            return false;
        }

        final String emptyPositionValue = additionalFilterState.positions().allValues().isEmpty()
                ? null
                : additionalFilterState.positions().allValues().get(0);

        if (item.position == null || item.position.isEmpty()) {
            return emptyPositionValue != null
                    && additionalFilterState.positions().selected().contains(emptyPositionValue);
        }

        return additionalFilterState.positions().selected().contains(item.position);
    }

    // Blank model text passes everything; otherwise only auto items can pass, by substring match
    // of the lowercased filter text against item.position.
    private boolean matchesCarModel(PersonalDataItem item) {
        Objects.requireNonNull(additionalFilterState, "additional filter must be set before build predicate");
        if (additionalFilterState.carModels().value().isBlank()) {
            return true;
        }

        if (!item.isAuto()) {
            return false;
        }

        String normalizedCarModel = additionalFilterState.carModels().value().toLowerCase();
        return PredicateUtil.safeContains(item.position, normalizedCarModel);
    }

    // Non-employees are not subject to the note filter and pass; an employee needs a cache entry
    // whose note contains the lowercased text and fails without one.
    private boolean matchesNote(PersonalDataItem item) {
        Objects.requireNonNull(additionalFilterState, "additional filter must be set before build predicate");
        if (additionalFilterState.note().value().isBlank()) {
            return true;
        }

        if (!item.isEmp()) {
            return true;
        }

        String normalizedNote = additionalFilterState.note().value().toLowerCase();
        return personalFilterCache.getPersonalById(item.id)
                .map(entry -> PredicateUtil.safeContains(entry.note(), normalizedNote))
                .orElse(false);
    }

    // Unlike the position check, non-employees pass the photo filter; employees are judged on
    // isPhotoAvailable against the option list and selection by
    // PredicateUtil.matchesBooleanSelection.
    private boolean matchesPhoto(PersonalDataItem item) {
        Objects.requireNonNull(additionalFilterState, "additional filter must be set before build predicate");
        if (additionalFilterState.photoAvail().selected().isEmpty()) {
            return true;
        }

        if (!item.isEmp()) {
            return true;
        }

        return PredicateUtil.matchesBooleanSelection(
                additionalFilterState.photoAvail().allValues(),
                additionalFilterState.photoAvail().selected(),
                item.isPhotoAvailable()
        );
    }

    // Same pattern as the photo check, using userEnabled: non-employees pass, employees are
    // matched against the operator option selection.
    private boolean matchesOperator(PersonalDataItem item) {
        Objects.requireNonNull(additionalFilterState, "additional filter must be set before build predicate");
        if (additionalFilterState.isOperator().selected().isEmpty()) {
            return true;
        }

        if (!item.isEmp()) {
            return true;
        }

        return PredicateUtil.matchesBooleanSelection(
                additionalFilterState.isOperator().allValues(),
                additionalFilterState.isOperator().selected(),
                item.userEnabled
        );
    }

    // Items outside the side parameter target kinds pass. Filters and STRING types are paired by
    // their list positions: filter i applies to type i.
    private boolean matchesStringSideParams(PersonalDataItem item) {
        Objects.requireNonNull(additionalFilterState, "additional filter must be set before build predicate");
        if (!isSideParamFilterTarget(item)) {
            return true;
        }

        final List<StringFilterStateParam> stringFilters = additionalFilterState.sideParamString();
        final List<SideParamType> relevantTypes = personalFilterCache.getSideParamTypesByType(SideParamType.Type.STRING);
        if (stringFilters.isEmpty() || relevantTypes.isEmpty()) {
            return true;
        }

        // Once both lists are non-empty, an item missing from the cache fails here even if every
        // filter in the list is blank.
        return personalFilterCache.getPersonalById(item.id)
                .map(entry -> {
                    // The bound is the shorter list, e.g. three string filters and two STRING
                    // types check indexes 0 and 1 and ignore the third filter. Blank filters are
                    // skipped and the first failing filter ends the loop with false.
                    for (int index = 0; index < Math.min(stringFilters.size(), relevantTypes.size()); index++) {
                        final StringFilterStateParam filter = stringFilters.get(index);
                        if (filter.value().isBlank()) {
                            continue;
                        }
                        if (!matchesStringSideParam(entry, item, filter, relevantTypes.get(index))) {
                            return false;
                        }
                    }
                    return true;
                })
                .orElse(false);
    }

    private boolean matchesStringSideParam(
            PersonalSearchEntry entry,
            PersonalDataItem item,
            StringFilterStateParam filter,
            SideParamType type
    ) {
        // A filter on a parameter not applicable to this item's kind excludes the item rather than
        // being ignored, e.g. an active filter on a car-only parameter removes every employee.
        if (!isSideParamApplicableToItem(type, item)) {
            return false;
        }

        final String normalizedFilterValue = filter.value().toLowerCase();
        final Optional<SideParamValueSearchEntry> paramValue =
                personalFilterCache.getSideParamValueByIdx(entry.id(), type.getParamIdx());

        // A missing value fails; a present one must contain the lowercased filter text.
        return paramValue
                .filter(sideParamValueSearchEntry -> PredicateUtil.safeContains(
                        sideParamValueSearchEntry.value(),
                        normalizedFilterValue
                ))
                .isPresent();
    }

    // Same index pairing as the string filters, here with BOOL types; a filter with nothing
    // selected is skipped.
    private boolean matchesBoolSideParams(PersonalDataItem item) {
        Objects.requireNonNull(additionalFilterState, "additional filter must be set before build predicate");
        if (!isSideParamFilterTarget(item)) {
            return true;
        }

        final List<ListFilterStateParam> boolFilters = additionalFilterState.sideParamBool();
        final List<SideParamType> relevantTypes = personalFilterCache.getSideParamTypesByType(SideParamType.Type.BOOL);
        if (boolFilters.isEmpty() || relevantTypes.isEmpty()) {
            return true;
        }

        return personalFilterCache.getPersonalById(item.id)
                .map(entry -> {
                    for (int index = 0; index < Math.min(boolFilters.size(), relevantTypes.size()); index++) {
                        final ListFilterStateParam filter = boolFilters.get(index);
                        if (filter.selected().isEmpty()) {
                            continue;
                        }
                        if (!matchesBoolSideParam(entry, item, filter, relevantTypes.get(index))) {
                            return false;
                        }
                    }
                    return true;
                })
                .orElse(false);
    }

    private boolean matchesBoolSideParam(
            PersonalSearchEntry entry,
            PersonalDataItem item,
            ListFilterStateParam filter,
            SideParamType type
    ) {
        if (!isSideParamApplicableToItem(type, item)) {
            return false;
        }

        // A missing value and an unparseable value both become an empty Optional, which the
        // selection check treats as the unknown option.
        final Optional<Boolean> boolValue = extractBooleanSideParamValue(entry, type.getParamIdx());

        return matchesBooleanSideParamSelection(filter, boolValue);
    }

    private Optional<Boolean> extractBooleanSideParamValue(PersonalSearchEntry entry, int paramIdx) {
        final Optional<SideParamValueSearchEntry> paramValue =
                personalFilterCache.getSideParamValueByIdx(entry.id(), paramIdx);

        return paramValue.flatMap(sideParamValueSearchEntry -> parseBooleanSideParamValue(sideParamValueSearchEntry.value()));
    }

    // Positions in allValues carry meaning: index 0 is unknown, 1 is true, 2 is false. Example:
    // with only allValues[1] selected, a stored "1" passes, "0" fails, and a missing value or
    // "yes" falls to unknown and fails.
    private boolean matchesBooleanSideParamSelection(ListFilterStateParam filter, Optional<Boolean> boolValue) {
        if (filter.selected().isEmpty()) {
            return true;
        }

        final boolean trueSelected = isBooleanOptionSelected(filter, 1);
        final boolean falseSelected = isBooleanOptionSelected(filter, 2);
        final boolean unknownSelected = isBooleanOptionSelected(filter, 0);

        return boolValue
                .map(value -> value ? trueSelected : falseSelected)
                .orElse(unknownSelected);
    }

    // The value is trimmed before comparing, so " 1 " parses as true; anything other than "1" or
    // "0" yields empty instead of an error.
    private Optional<Boolean> parseBooleanSideParamValue(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }

        return switch (value.trim()) {
            case "1" -> Optional.of(true);
            case "0" -> Optional.of(false);
            default -> Optional.empty();
        };
    }

    // ENUM types are paired with list filters by index, as with the other side parameter kinds;
    // filters with an empty selection are skipped.
    private boolean matchesListSideParams(PersonalDataItem item) {
        Objects.requireNonNull(additionalFilterState, "additional filter must be set before build predicate");
        if (!isSideParamFilterTarget(item)) {
            return true;
        }

        final List<ListFilterStateParam> listFilters = additionalFilterState.sideParamList();
        final List<SideParamType> relevantTypes = personalFilterCache.getSideParamTypesByType(SideParamType.Type.ENUM);
        if (listFilters.isEmpty() || relevantTypes.isEmpty()) {
            return true;
        }

        return personalFilterCache.getPersonalById(item.id)
                .map(entry -> {
                    for (int index = 0; index < Math.min(listFilters.size(), relevantTypes.size()); index++) {
                        final ListFilterStateParam filter = listFilters.get(index);
                        if (filter.selected().isEmpty()) {
                            continue;
                        }
                        if (!matchesListSideParam(entry, item, filter, relevantTypes.get(index))) {
                            return false;
                        }
                    }
                    return true;
                })
                .orElse(false);
    }

    private boolean matchesListSideParam(
            PersonalSearchEntry entry,
            PersonalDataItem item,
            ListFilterStateParam filter,
            SideParamType type
    ) {
        if (!isSideParamApplicableToItem(type, item)) {
            return false;
        }

        final Optional<SideParamValueSearchEntry> paramValue =
                personalFilterCache.getSideParamValueByIdx(entry.id(), type.getParamIdx());

        // The stored value must appear exactly among the selected entries; no case folding or
        // trimming is applied here.
        return paramValue
                .filter(sideParamValueSearchEntry -> filter.selected().contains(sideParamValueSearchEntry.value()))
                .isPresent();
    }

    // DATE types are paired by index; a filter counts as active when either bound is set, so
    // one-sided ranges still filter.
    private boolean matchesDateSideParams(PersonalDataItem item) {
        Objects.requireNonNull(additionalFilterState, "additional filter must be set before build predicate");
        if (!isSideParamFilterTarget(item)) {
            return true;
        }

        final List<DateFilterStateParam> dateFilters = additionalFilterState.sideParamDate();
        final List<SideParamType> relevantTypes = personalFilterCache.getSideParamTypesByType(SideParamType.Type.DATE);
        if (dateFilters.isEmpty() || relevantTypes.isEmpty()) {
            return true;
        }

        return personalFilterCache.getPersonalById(item.id)
                .map(entry -> {
                    for (int index = 0; index < Math.min(dateFilters.size(), relevantTypes.size()); index++) {
                        final DateFilterStateParam filter = dateFilters.get(index);
                        if (filter.dateFrom() == null && filter.dateTo() == null) {
                            continue;
                        }
                        if (!matchesDateSideParam(entry, item, filter, relevantTypes.get(index))) {
                            return false;
                        }
                    }
                    return true;
                })
                .orElse(false);
    }

    private boolean matchesDateSideParam(
            PersonalSearchEntry entry,
            PersonalDataItem item,
            DateFilterStateParam filter,
            SideParamType type
    ) {
        if (!isSideParamApplicableToItem(type, item)) {
            return false;
        }

        // If parseLocalDate returns null for a stored string, Optional.map turns it into an empty
        // Optional, so unparseable dates fail the filter just as missing values do.
        final LocalDate from = PredicateUtil.toLocalDate(filter.dateFrom());
        final LocalDate to = PredicateUtil.toLocalDate(filter.dateTo());
        final Optional<LocalDate> value = personalFilterCache.getSideParamValueByIdx(entry.id(), type.getParamIdx())
                .map(SideParamValueSearchEntry::value)
                .map(PredicateUtil::parseLocalDate);

        return value
                .filter(localDate -> PredicateUtil.isWithinDateRange(localDate, from, to))
                .isPresent();
    }

    // TIME_HHMM types are paired by index; a filter is active when either time bound is set.
    private boolean matchesTimeSideParams(PersonalDataItem item) {
        Objects.requireNonNull(additionalFilterState, "additional filter must be set before build predicate");
        if (!isSideParamFilterTarget(item)) {
            return true;
        }

        final List<TimeFilterStateParam> timeFilters = additionalFilterState.sideParamTime();
        final List<SideParamType> relevantTypes = personalFilterCache.getSideParamTypesByType(SideParamType.Type.TIME_HHMM);
        if (timeFilters.isEmpty() || relevantTypes.isEmpty()) {
            return true;
        }

        return personalFilterCache.getPersonalById(item.id)
                .map(entry -> {
                    for (int index = 0; index < Math.min(timeFilters.size(), relevantTypes.size()); index++) {
                        final TimeFilterStateParam filter = timeFilters.get(index);
                        if (filter.timeFrom() == null && filter.timeTo() == null) {
                            continue;
                        }
                        if (!matchesTimeSideParam(entry, item, filter, relevantTypes.get(index))) {
                            return false;
                        }
                    }
                    return true;
                })
                .orElse(false);
    }

    private boolean matchesTimeSideParam(
            PersonalSearchEntry entry,
            PersonalDataItem item,
            TimeFilterStateParam filter,
            SideParamType type
    ) {
        if (!isSideParamApplicableToItem(type, item)) {
            return false;
        }

        // The filter's time bounds go to isWithinTimeRange as they are; a missing value or one
        // that parses to null fails.
        final Optional<LocalTime> value = personalFilterCache.getSideParamValueByIdx(entry.id(), type.getParamIdx())
                .map(SideParamValueSearchEntry::value)
                .map(PredicateUtil::parseLocalTime);

        return value
                .filter(localTime -> PredicateUtil.isWithinTimeRange(localTime, filter.timeFrom(), filter.timeTo()))
                .isPresent();
    }

    // DATETIME types are paired by index; a filter is skipped only when all four parts are null,
    // so e.g. a filter with only timeTo set is still applied.
    private boolean matchesDateTimeSideParams(PersonalDataItem item) {
        Objects.requireNonNull(additionalFilterState, "additional filter must be set before build predicate");
        if (!isSideParamFilterTarget(item)) {
            return true;
        }

        final List<DateTimeFilterStateParam> dateTimeFilters = additionalFilterState.sideParamDateTime();
        final List<SideParamType> relevantTypes = personalFilterCache.getSideParamTypesByType(SideParamType.Type.DATETIME);
        if (dateTimeFilters.isEmpty() || relevantTypes.isEmpty()) {
            return true;
        }

        return personalFilterCache.getPersonalById(item.id)
                .map(entry -> {
                    for (int index = 0; index < Math.min(dateTimeFilters.size(), relevantTypes.size()); index++) {
                        final DateTimeFilterStateParam filter = dateTimeFilters.get(index);
                        if (filter.dateFrom() == null
                                && filter.timeFrom() == null
                                && filter.dateTo() == null
                                && filter.timeTo() == null) {
                            continue;
                        }
                        if (!matchesDateTimeSideParam(entry, item, filter, relevantTypes.get(index))) {
                            return false;
                        }
                    }
                    return true;
                })
                .orElse(false);
    }

    private boolean matchesDateTimeSideParam(
            PersonalSearchEntry entry,
            PersonalDataItem item,
            DateTimeFilterStateParam filter,
            SideParamType type
    ) {
        if (!isSideParamApplicableToItem(type, item)) {
            return false;
        }

        // The lower bound is built with false and the upper with true, letting PredicateUtil tell
        // which end of the range a partly filled date and time pair belongs to.
        final LocalDateTime from = PredicateUtil.toBoundaryDateTime(
                filter.dateFrom(),
                filter.timeFrom(),
                false
        );
        final LocalDateTime to = PredicateUtil.toBoundaryDateTime(
                filter.dateTo(),
                filter.timeTo(),
                true
        );
        // As with dates, a parse result of null becomes empty through map, so the item fails.
        final Optional<LocalDateTime> value = personalFilterCache.getSideParamValueByIdx(entry.id(), type.getParamIdx())
                .map(SideParamValueSearchEntry::value)
                .map(PredicateUtil::parseLocalDateTime);

        return value
                .filter(localDateTime -> PredicateUtil.isWithinDateTimeRange(localDateTime, from, to))
                .isPresent();
    }

    // The size check comes first, so an allValues list shorter than index + 1 counts as not
    // selected instead of throwing.
    private boolean isBooleanOptionSelected(ListFilterStateParam filter, int index) {
        return index < filter.allValues().size()
                && filter.selected().contains(filter.allValues().get(index));
    }

    // Only employee, guest, auto and QR code items are subject to side parameter filters; any
    // other item passes every side parameter check.
    private boolean isSideParamFilterTarget(PersonalDataItem item) {
        return item.isEmp() || item.isGuest() || item.isAuto() || item.isQrCode();
    }

    // A switch expression with no default must cover every constant of the emp type: EMP and
    // QR_CODE use employee-related parameters, both auto kinds car-related ones, and GUEST
    // guest-related ones.
    private boolean isSideParamApplicableToItem(SideParamType type, PersonalDataItem item) {
        return switch (item.getEmpType()) {
            case EMP, QR_CODE -> type.isEmpRelated();
            case AUTO_PERSONAL, AUTO_OFFICIAL -> type.isCarRelated();
            case GUEST -> type.isGuestRelated();
        };
    }

    // Snapshot made by captureFilterParameters; if one is built by hand with
    // hasAdditionalFilterState true and a null state, the first additional check throws a
    // NullPointerException when the predicate is tested.
    public record FilterParameters(
            boolean wholeWordsSelected,
            @Nullable PersonalAdditionalFilterState additionalFilterState,
            boolean hasAdditionalFilterState,
            Set<Integer> selectedDepartments
    ) {
    }
}
