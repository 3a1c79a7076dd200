package com.zennenia.tc.filter.cache.personal;

import com.zennenia.tc.db.orm.entities.Position;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.PositionRepo;
import com.zennenia.tc.db.orm.repository.SideParamValuesRepository;
import com.zennenia.tc.filter.cache.LoadCacheFilterException;
import com.zennenia.tc.filter.cache.SideParamValueSearchEntry;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Кэш поисковых данных и списков для табличных фильтров персональной карточки.
 * Держит поисковые строки персоналий, список позиций, типы доп. параметров
 * и загруженные значения доп. параметров.
 * Список позиций читается через {@link com.zennenia.tc.db.orm.repository.PositionRepo}
 * и сохраняется в snapshot-списке.
 * Данные загружаются через {@link #loadCache()}.
 * Read-методы не требуют внешней синхронизации: снимки данных неизменяемы
 * и заменяются целиком.
 */
public class PersonalFilterCache {

    /// Единый immutable snapshot sideParam-кэша.
    private record SideParamCacheSnapshot(
            Map<Integer, Map<Integer, SideParamValueSearchEntry>> valuesByParamIdx,
            Set<Integer> loadedParamIdx
    ) {
        private static SideParamCacheSnapshot empty() {
            // Empty immutable maps, so readers never see null before the first load.
            return new SideParamCacheSnapshot(Map.of(), Set.of());
        }
    }

    private final PersonalRepo personalRepo;
    private final SideParamValuesRepository sideParamValuesRepo;
    private final PositionRepo positionRepo;
    /// Снимки основных списков неизменяемы и заменяются целиком.
    private volatile Map<Integer, PersonalSearchEntry> personalById = Collections.emptyMap();
    private volatile List<Position> positions = Collections.emptyList();
    private volatile List<SideParamType> sideParamTypes = Collections.emptyList();
    /// Снимок sideParam-кэша заменяется целиком.
    private volatile SideParamCacheSnapshot sideParamCache = SideParamCacheSnapshot.empty();

    /**
     * Создает кэш табличных фильтров с доступом к сохраненным персональным данным,
     * позициям и значениям дополнительных параметров.
     *
     * @param personalRepo репозиторий персональных данных
     * @param sideParamValuesRepo репозиторий значений дополнительных параметров
     * @param positionRepo репозиторий позиций
     */
    public PersonalFilterCache(
            PersonalRepo personalRepo,
            SideParamValuesRepository sideParamValuesRepo,
            PositionRepo positionRepo
    ) {
        this.personalRepo = personalRepo;
        this.sideParamValuesRepo = sideParamValuesRepo;
        this.positionRepo = positionRepo;
    }

    /**
     * Загружает кэш поисковых данных и обновляет снимки основных списков.
     * Значения доп. параметров заполняются отдельно через {@link #loadSideParamsToCache(List)}.
     *
     * @throws LoadCacheFilterException - ошибка загрузки списков
     */
    public void loadCache() throws LoadCacheFilterException {
        try {
            // Drops search entries whose id the holder cannot resolve, so the cache only lists
            // known people.
            List<PersonalSearchEntry> personalCache = new ArrayList<>(personalRepo.getPersonalSearchEntries().stream()
                    .filter(personal -> PersonalDataHolder.getInstance().getByIdSync(personal.id()) != null)
                    .toList());
            // Later entries with a duplicate id overwrite earlier ones.
            Map<Integer, PersonalSearchEntry> personalByIdSnapshot = new HashMap<>();
            personalCache.forEach(entity -> personalByIdSnapshot.put(entity.id(), entity));
            // Published before types and positions load; if a later step throws, personalById is
            // already new while positions stay old.
            this.personalById = Collections.unmodifiableMap(personalByIdSnapshot);
            // Type reload happens inside the try, but it throws no SQLException of its own.
            loadSideParamTypes();
            // Wrapped as a view, so callers cannot modify it through this cache.
            this.positions = Collections.unmodifiableList(positionRepo.getAllPositions());
        } catch (SQLException e) {
            throw new LoadCacheFilterException("Error in load cache for personal filter", e);
        }
    }

    /**
     * Возвращает названия всех позиций из кэша.
     *
     * @return список значений позиции
     */
    public List<String> getAllPositionNames() {
        return positions.stream().map(Position::getPosition).toList();
    }

    /**
     * Возвращает краткую запись персоналии поиска по идентификатору.
     *
     * @param id идентификатор сотрудника
     * @return запись или пустой результат, если записи нет в кэше
     */
    public Optional<PersonalSearchEntry> getPersonalById(int id) {
        // Unknown ids give an empty Optional instead of null.
        return Optional.ofNullable(personalById.get(id));
    }

    /// Возвращает типы доп. параметров в порядке их следования.
    public List<SideParamType.Type> getSequenceSideParamTypes() {
        return sideParamTypes.stream().map(SideParamType::getType).toList();
    }

    /**
     * Возвращает типы параметров заданной категории из кэша табличных фильтров.
     *
     * @param type категория параметра
     * @return неизменяемый список типов
     */
    public List<SideParamType> getSideParamTypesByType(SideParamType.Type type) {
        return sideParamTypes.stream()
                .filter(sideParamType -> sideParamType.getType() == type)
                .toList();
    }

    /**
     * Проверяет, загружены ли значения доп. параметра.
     * Пустая загрузка тоже считается выполненной, поэтому параметр без значений не перезапрашивается.
     *
     * @param sideParamIdx индекс параметра
     * @return true, если значения уже загружены
     */
    public boolean isSideParamLoaded(int sideParamIdx) {
        return sideParamCache.loadedParamIdx().contains(sideParamIdx);
    }

    /// Загружает типы доп. параметров персоналий, поддерживаемые фильтром:
    /// строка, флаг, перечисление, дата, время и дата-время.
    public void loadSideParamTypes() {
        // Only these six types are kept; any other type is dropped from filtering and the source
        // order is preserved.
        this.sideParamTypes = SideParamTypesHolder.get().getParamsInOrderSync(SideParamType.TableId.PERSONAL).stream()
                .filter(sideParamType ->
                        sideParamType.getType() == SideParamType.Type.STRING ||
                                sideParamType.getType() == SideParamType.Type.BOOL ||
                                sideParamType.getType() == SideParamType.Type.ENUM ||
                                sideParamType.getType() == SideParamType.Type.DATE ||
                                sideParamType.getType() == SideParamType.Type.TIME_HHMM ||
                                sideParamType.getType() == SideParamType.Type.DATETIME
                )
                .toList();
    }

    /**
     * Подгружает доп. параметры в кэш, только если они ещё не загружены.
     * Уже загруженные параметры повторно из БД не запрашиваются.
     *
     * @param sideParamIdx список выбранных параметров
     * @throws LoadCacheFilterException - ошибка загрузки значений параметров
     */
    public void loadSideParamsToCache(List<Integer> sideParamIdx) throws LoadCacheFilterException {
        // Copied so removeIf does not modify the caller's list.
        List<Integer> unloadedSideParamIdx = new ArrayList<>(sideParamIdx);
        // Parameters already loaded, even with no values, are not fetched again.
        unloadedSideParamIdx.removeIf(this::isSideParamLoaded);
        if (unloadedSideParamIdx.isEmpty()) {
            return;
        }
        // Fetch first and publish second, so a failed query leaves the cache unchanged.
        replaceSideParamValuesInCache(unloadedSideParamIdx, fetchSideParamValues(unloadedSideParamIdx));
    }

    /**
     * Удаляет ранее загруженные значения доп. параметров из клиентского кэша.
     *
     * @param sideParamIdx список удаляемых параметров
     */
    public void removeSideParamFromCache(List<Integer> sideParamIdx) {
        // Read the volatile field once so every step works on the same snapshot; concurrent
        // writers can overwrite each other's updates.
        SideParamCacheSnapshot currentSnapshot = sideParamCache;
        Map<Integer, Map<Integer, SideParamValueSearchEntry>> updatedValuesByParamIdx = new HashMap<>(currentSnapshot.valuesByParamIdx());
        Set<Integer> updatedLoadedParamIdx = new HashSet<>(currentSnapshot.loadedParamIdx());
        sideParamIdx.forEach(updatedValuesByParamIdx::remove);
        // Removes the parameter from the loaded set too, so the next load request fetches it
        // again.
        updatedLoadedParamIdx.removeIf(sideParamIdx::contains);
        // The whole snapshot is replaced in one write, so readers see either the old state or the
        // new one.
        sideParamCache = new SideParamCacheSnapshot(
                copyValuesByParamIdx(updatedValuesByParamIdx),
                Set.copyOf(updatedLoadedParamIdx)
        );
    }

    /**
     * Полностью очищает клиентский sideParam-кэш.
     */
    public void clearSideParamCache() {
        sideParamCache = SideParamCacheSnapshot.empty();
    }

    /**
     * Загружает значения доп. параметров из БД без публикации в кэш.
     *
     * @param sideParamIdx список параметров
     * @return загруженные значения
     * @throws LoadCacheFilterException - ошибка запроса к БД
     */
    public List<SideParamValueSearchEntry> fetchSideParamValues(List<Integer> sideParamIdx) throws LoadCacheFilterException {
        // An empty request skips the database and returns an immutable empty list.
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
     * Атомарно заменяет наборы значений доп. параметров после успешной загрузки.
     *
     * @param sideParamIdx загружаемые параметры
     * @param values загруженные значения
     */
    public void replaceSideParamValuesInCache(List<Integer> sideParamIdx, List<SideParamValueSearchEntry> values) {
        // Read once; two concurrent replacements can lose the update of one of them.
        SideParamCacheSnapshot currentSnapshot = sideParamCache;
        Map<Integer, Map<Integer, SideParamValueSearchEntry>> updatedValuesByParamIdx = new HashMap<>(currentSnapshot.valuesByParamIdx());
        Set<Integer> updatedLoadedParamIdx = new HashSet<>(currentSnapshot.loadedParamIdx());
        Map<Integer, Map<Integer, SideParamValueSearchEntry>> groupedValuesByParamIdx = new HashMap<>();

        // Old values for the requested parameters are cleared first, so an object with no value
        // now is absent from the cache.
        sideParamIdx.forEach(updatedValuesByParamIdx::remove);
        // Groups values by parameter and then by object; a duplicate objId keeps the last value.
        values.forEach(value -> groupedValuesByParamIdx.computeIfAbsent(value.paramIdx(), key -> new HashMap<>())
                .put(value.objId(), value));
        // Values returned for a parameter that was not requested are also put into the cache.
        updatedValuesByParamIdx.putAll(groupedValuesByParamIdx);
        // Every requested index is marked loaded, even when the query returned no rows for it.
        updatedLoadedParamIdx.addAll(sideParamIdx);
        sideParamCache = new SideParamCacheSnapshot(
                copyValuesByParamIdx(updatedValuesByParamIdx),
                Set.copyOf(updatedLoadedParamIdx)
        );
    }

    /**
     * Возвращает значение доп. параметра из кэша.
     * Если значения параметра ещё не загружены, возвращается пустой результат.
     *
     * @param objId идентификатор объекта
     * @param paramIdx индекс параметра
     * @return значение или пустой результат при незагруженном кэше
     */
    public Optional<SideParamValueSearchEntry> getSideParamValueByIdx(int objId, int paramIdx) {
        // A missing parameter and a missing object both give an empty result.
        return Optional.ofNullable(sideParamCache.valuesByParamIdx()
                .getOrDefault(paramIdx, Map.of())
                .get(objId));
    }

    /**
     * @return Список типов доп. параметров, використовуваних для побудови фільтра.
     */
    public List<SideParamType> getSideParamTypes() {
        return Collections.unmodifiableList(sideParamTypes);
    }

    private Map<Integer, Map<Integer, SideParamValueSearchEntry>> copyValuesByParamIdx(
            Map<Integer, Map<Integer, SideParamValueSearchEntry>> valuesByParamIdx
    ) {
        Map<Integer, Map<Integer, SideParamValueSearchEntry>> copy = new HashMap<>();
        // Map.copyOf rejects null keys and values; values are SideParamValueSearchEntry records,
        // not null.
        valuesByParamIdx.forEach((paramIdx, valuesByObjId) -> copy.put(paramIdx, Map.copyOf(valuesByObjId)));
        return Map.copyOf(copy);
    }
}
