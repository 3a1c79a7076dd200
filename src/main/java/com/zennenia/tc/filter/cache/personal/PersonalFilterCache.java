/*
 * Holds in-memory snapshots for the personal filter: search entries and tokenized names keyed by
 * id, the position list, supported side parameter types, and side parameter values grouped by
 * parameter index and then object id. Each field is volatile and is replaced as a whole with an
 * unmodifiable collection, never mutated in place, so readers see either the old or the new
 * collection. loadCache fills entries, names, types and positions. Side parameter values are
 * loaded separately, per index, through loadSideParamsToCache or through fetchSideParamValues
 * followed by replaceSideParamValuesInCache.
 */
package com.zennenia.tc.filter.cache.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.entities.Position;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.PositionRepo;
import com.zennenia.tc.db.orm.repository.SideParamValuesRepository;
import com.zennenia.tc.filter.cache.LoadCacheFilterException;
import com.zennenia.tc.filter.cache.SideParamValueSearchEntry;
import com.zennenia.tc.filter.search.NameMatcherUtil;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class PersonalFilterCache {

    private final PersonalRepo personalRepo;
    private final SideParamValuesRepository sideParamValuesRepo;
    private final PositionRepo positionRepo;

    @SuppressWarnings("java:S3077")
    private volatile Map<Integer, PersonalSearchEntry> personalById = Collections.emptyMap();
    @SuppressWarnings("java:S3077")
    private volatile Map<Integer, List<NameMatcherUtil.StringToken>> personalNameTokensById = Collections.emptyMap();
    @SuppressWarnings("java:S3077")
    private volatile List<Position> positions = Collections.emptyList();
    @SuppressWarnings("java:S3077")
    private volatile List<SideParamType> sideParamTypes = Collections.emptyList();
    /**
     * Side parameter values and the set of loaded indexes share one record, so they are swapped
     * together by a single volatile write and cannot disagree.
     */
    @SuppressWarnings("java:S3077")
    private volatile SideParamCacheSnapshot sideParamCache = SideParamCacheSnapshot.empty();

    public PersonalFilterCache(PersonalRepo personalRepo,
                               SideParamValuesRepository sideParamValuesRepo,
                               PositionRepo positionRepo) {
        this.personalRepo = personalRepo;
        this.sideParamValuesRepo = sideParamValuesRepo;
        this.positionRepo = positionRepo;
    }

    public void loadCache() throws LoadCacheFilterException {
        try {
            PersonalDataHolder personalDataHolder = PersonalDataHolder.getInstance();
            List<PersonalSearchEntry> personalCache = new ArrayList<>();
            Map<Integer, List<NameMatcherUtil.StringToken>> personalNameTokensByIdSnapshot = new HashMap<>();

            for (PersonalSearchEntry searchEntry : personalRepo.getPersonalSearchEntries()) {
                // Only search entries whose id is also known to PersonalDataHolder are kept; the
                // others are skipped entirely, names included.
                PersonalDataItem personalDataItem = personalDataHolder.getById(searchEntry.id());
                if (personalDataItem == null) {
                    continue;
                }

                personalCache.add(searchEntry);
                // An entry with a null name is still cached by id but gets no tokens, so
                // findPersonalIdsByName can never match it.
                if (personalDataItem.name != null) {
                    personalNameTokensByIdSnapshot.put(searchEntry.id(), NameMatcherUtil.tokenize(personalDataItem.name));
                }
            }

            Map<Integer, PersonalSearchEntry> personalByIdSnapshot = new HashMap<>();
            // If the repository returns duplicate ids, the later entry overwrites the earlier one
            // in the map.
            personalCache.forEach(entity -> personalByIdSnapshot.put(entity.id(), entity));
            // Name tokens are published before the entries map, so a reader between these two
            // writes can see new tokens alongside old entries.
            personalNameTokensById = Collections.unmodifiableMap(personalNameTokensByIdSnapshot);
            personalById = Collections.unmodifiableMap(personalByIdSnapshot);

            // If the position query throws, the personal maps and side parameter types are already
            // replaced, while positions keep their previous value.
            loadSideParamTypes();
            positions = Collections.unmodifiableList(positionRepo.getAllPositions());
        } catch (SQLException e) {
            throw new LoadCacheFilterException("Error in load cache for personal filter", e);
        }
    }

    public List<String> getAllPositionNames() {
        return positions.stream()
                .map(Position::getPosition)
                .toList();
    }

    public Optional<PersonalSearchEntry> getPersonalById(int id) {
        return Optional.ofNullable(personalById.get(id));
    }

    /**
     * Checks every cached name's tokens against the compiled query one by one. A query that
     * NameMatcherUtil reports as empty returns an empty set rather than every id. The
     * LinkedHashSet keeps the HashMap's iteration order, which is not id order.
     */
    public Set<Integer> findPersonalIdsByName(String text, boolean wholeWords) {
        NameMatcherUtil.SearchQuery query = NameMatcherUtil.compileQuery(text, wholeWords);
        if (query.isEmpty()) {
            return Set.of();
        }

        Set<Integer> result = new LinkedHashSet<>();
        for (Map.Entry<Integer, List<NameMatcherUtil.StringToken>> entry : personalNameTokensById.entrySet()) {
            if (NameMatcherUtil.matches(entry.getValue(), query)) {
                result.add(entry.getKey());
            }
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Returns one type per cached side parameter in the holder's order, so a type repeats when
     * several parameters share it.
     */
    public List<SideParamType.Type> getSequenceSideParamTypes() {
        return sideParamTypes.stream()
                .map(SideParamType::getType)
                .toList();
    }

    public List<SideParamType> getSideParamTypesByType(SideParamType.Type type) {
        return sideParamTypes.stream()
                .filter(sideParamType -> sideParamType.getType() == type)
                .toList();
    }

    /**
     * True once an index has been marked loaded, even if its fetch returned no values.
     */
    public boolean isSideParamLoaded(int sideParamIdx) {
        return sideParamCache.loadedParamIdx().contains(sideParamIdx);
    }

    /**
     * Keeps only STRING, BOOL, ENUM, DATE, TIME_HHMM and DATETIME parameters of the PERSONAL
     * table, in the holder's order.
     */
    public void loadSideParamTypes() {
        sideParamTypes = SideParamTypesHolder.get().getParamsInOrder(SideParamType.TableId.PERSONAL)
                .stream()
                .filter(s -> s.getType() == SideParamType.Type.STRING
                        || s.getType() == SideParamType.Type.BOOL
                        || s.getType() == SideParamType.Type.ENUM
                        || s.getType() == SideParamType.Type.DATE
                        || s.getType() == SideParamType.Type.TIME_HHMM
                        || s.getType() == SideParamType.Type.DATETIME)
                .toList();
    }

    public void loadSideParamsToCache(List<Integer> sideParamIdx) throws LoadCacheFilterException {
        // Copies the argument so removeIf does not change the caller's list. Example: a request
        // for [3, 5, 7] with 5 already loaded fetches only [3, 7].
        List<Integer> unloadedSideParamIdx = new ArrayList<>(sideParamIdx);
        unloadedSideParamIdx.removeIf(this::isSideParamLoaded);

        if (unloadedSideParamIdx.isEmpty()) {
            return;
        }

        replaceSideParamValuesInCache(unloadedSideParamIdx, fetchSideParamValues(unloadedSideParamIdx));
    }

    public void removeSideParamFromCache(List<Integer> sideParamIdx) {
        // Works on mutable copies of the current snapshot, removes the given indexes from both the
        // values and the loaded set, and then publishes a new immutable snapshot. Indexes that are
        // not present are ignored.
        SideParamCacheSnapshot currentSnapshot = sideParamCache;
        Map<Integer, Map<Integer, SideParamValueSearchEntry>> updatedValuesByParamIdx =
                new HashMap<>(currentSnapshot.valuesByParamIdx());
        Set<Integer> updatedLoadedParamIdx = new HashSet<>(currentSnapshot.loadedParamIdx());

        sideParamIdx.forEach(updatedValuesByParamIdx::remove);
        updatedLoadedParamIdx.removeIf(sideParamIdx::contains);

        sideParamCache = new SideParamCacheSnapshot(
                copyValuesByParamIdx(updatedValuesByParamIdx),
                Set.copyOf(updatedLoadedParamIdx));
    }

    public void clearSideParamCache() {
        sideParamCache = SideParamCacheSnapshot.empty();
    }

    /**
     * An empty index list returns without querying. This method only queries; it never touches the
     * cache, and replaceSideParamValuesInCache publishes the result.
     */
    public List<SideParamValueSearchEntry> fetchSideParamValues(List<Integer> sideParamIdx)
            throws LoadCacheFilterException {
        if (sideParamIdx.isEmpty()) {
            return Collections.emptyList();
        }

        try {
            return sideParamValuesRepo.getSideParamValues(SideParamType.TableId.PERSONAL.getId(), sideParamIdx);
        } catch (SQLException e) {
            throw new LoadCacheFilterException("Error in load sideParam values", e);
        }
    }

    /**
     * Replaces rather than merges: the old values of each given index are removed first, so an
     * index with no returned rows ends up loaded with no values. Rows are grouped by paramIdx and
     * then keyed by objId, and a later row with the same pair overwrites an earlier one. Example:
     * indexes [2] and rows (2, obj 10) and (2, obj 11) give {2: {10, 11}}, and 2 joins the loaded
     * set.
     */
    public void replaceSideParamValuesInCache(List<Integer> sideParamIdx, List<SideParamValueSearchEntry> values) {
        SideParamCacheSnapshot currentSnapshot = sideParamCache;
        Map<Integer, Map<Integer, SideParamValueSearchEntry>> updatedValuesByParamIdx =
                new HashMap<>(currentSnapshot.valuesByParamIdx());
        Set<Integer> updatedLoadedParamIdx = new HashSet<>(currentSnapshot.loadedParamIdx());
        Map<Integer, Map<Integer, SideParamValueSearchEntry>> groupedValuesByParamIdx = new HashMap<>();

        sideParamIdx.forEach(updatedValuesByParamIdx::remove);
        values.forEach(value -> groupedValuesByParamIdx
                .computeIfAbsent(value.paramIdx(), key -> new HashMap<>())
                .put(value.objId(), value));

        // Rows whose paramIdx is not in sideParamIdx are still stored, but they are not marked as
        // loaded.
        updatedValuesByParamIdx.putAll(groupedValuesByParamIdx);
        updatedLoadedParamIdx.addAll(sideParamIdx);

        sideParamCache = new SideParamCacheSnapshot(
                copyValuesByParamIdx(updatedValuesByParamIdx),
                Set.copyOf(updatedLoadedParamIdx));
    }

    /**
     * A missing parameter or object yields an empty Optional, so an unloaded index looks the same
     * as an absent value. Call isSideParamLoaded to tell the two apart.
     */
    public Optional<SideParamValueSearchEntry> getSideParamValueByIdx(int objId, int paramIdx) {
        return Optional.ofNullable(sideParamCache.valuesByParamIdx()
                .getOrDefault(paramIdx, Map.of())
                .get(objId));
    }

    public List<SideParamType> getSideParamTypes() {
        return Collections.unmodifiableList(sideParamTypes);
    }

    /**
     * Copies two levels deep with Map.copyOf, so neither the outer map nor the inner maps of a
     * snapshot can be modified. Map.copyOf rejects null keys and null values.
     */
    private Map<Integer, Map<Integer, SideParamValueSearchEntry>> copyValuesByParamIdx(
            Map<Integer, Map<Integer, SideParamValueSearchEntry>> valuesByParamIdx
    ) {
        Map<Integer, Map<Integer, SideParamValueSearchEntry>> copy = new HashMap<>();
        valuesByParamIdx.forEach((paramIdx, valuesByObjId) -> copy.put(paramIdx, Map.copyOf(valuesByObjId)));
        return Map.copyOf(copy);
    }

    private record SideParamCacheSnapshot(
            Map<Integer, Map<Integer, SideParamValueSearchEntry>> valuesByParamIdx,
            Set<Integer> loadedParamIdx
    ) {
        private static SideParamCacheSnapshot empty() {
            return new SideParamCacheSnapshot(Map.of(), Set.of());
        }
    }
}
