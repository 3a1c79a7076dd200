package com.zennenia.tc.filter.coordinator;

import com.zennenia.tc.filter.additionalfilter.creator.PersonalAdditionalFilterStateCreator;
import com.zennenia.tc.filter.additionalfilter.state.personal.PersonalAdditionalFilterState;
import com.zennenia.tc.filter.cache.LoadCacheFilterException;
import com.zennenia.tc.filter.cache.SideParamValueSearchEntry;
import com.zennenia.tc.filter.cache.personal.PersonalFilterCache;
import com.zennenia.tc.filter.config.PersonalFilterConfig;
import com.zennenia.tc.filter.utils.PersonalAdditionalFilterUtil;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Generated;

import org.jspecify.annotations.Nullable;

public class PersonalFilterCoordinator {
    private final PersonalFilterCache cache;
    private final PersonalFilterConfig config;
    private final PersonalAdditionalFilterStateCreator stateCreator;

    private final Map<Integer, CompletableFuture<List<SideParamValueSearchEntry>>> sideParamPreloadFutures = new ConcurrentHashMap<>();
    private final Map<Integer, List<SideParamValueSearchEntry>> pendingSideParamValuesByParamIdx = new ConcurrentHashMap<>();

    public PersonalFilterCoordinator(PersonalFilterCache cache, PersonalFilterConfig config, PersonalAdditionalFilterStateCreator stateCreator) {
        this.cache = cache;
        this.config = config;
        this.stateCreator = stateCreator;
    }

    public CompletableFuture<Void> loadBaseCacheAsync() {
        return CompletableFuture.runAsync(() -> {
            try {
                loadBaseCache();
            } catch (LoadCacheFilterException e) {
                throw new CompletionException(e);
            }
        }, ExecutorProvider.ioBound());
    }

    private void loadBaseCache() throws LoadCacheFilterException {
        cache.loadCache();
    }

    public CompletableFuture<Void> reloadAllCacheAsync(@Nullable PersonalAdditionalFilterState activeState) {
        return CompletableFuture.runAsync(() -> {
            try {
                reloadAllCache(activeState);
            } catch (LoadCacheFilterException e) {
                throw new CompletionException(e);
            }
        }, ExecutorProvider.ioBound());
    }

    private void reloadAllCache(@Nullable PersonalAdditionalFilterState activeState) throws LoadCacheFilterException {
        discardPendingSideParamCache();
        loadBaseCache();
        cache.clearSideParamCache();
        ensureActiveSideParamCacheLoaded(activeState);
    }

    public CompletableFuture<PersonalAdditionalFilterState> createEmptyAdditionalFilterStateAsync() {
        return CompletableFuture.supplyAsync(this::createEmptyAdditionalFilterState,
                ExecutorProvider.ioBound());
    }

    private PersonalAdditionalFilterState createEmptyAdditionalFilterState() {
        cache.loadSideParamTypes();
        return stateCreator.createAdditionalFilterState();
    }

    public CompletableFuture<PersonalAdditionalFilterState> createAdditionalFilterStateByConfigAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return createAdditionalFilterStateByConfig();
            } catch (LoadCacheFilterException e) {
                throw new CompletionException(e);
            }
        }, ExecutorProvider.ioBound());
    }

    private PersonalAdditionalFilterState createAdditionalFilterStateByConfig() throws LoadCacheFilterException {
        cache.loadSideParamTypes();
        PersonalAdditionalFilterState additionalFilterState = stateCreator.createAdditionalFilterStateByCfg();
        ensureActiveSideParamCacheLoaded(additionalFilterState);
        return additionalFilterState;
    }

    public CompletableFuture<@Nullable PersonalAdditionalFilterState> restoreSavedAdditionalFilterStateAsync() {
        if (config.getFiltersCount() <= 0) {
            return CompletableFuture.completedFuture(null);
        }
        return createAdditionalFilterStateByConfigAsync();
    }

    public CompletableFuture<PersonalAdditionalFilterState> createAdditionalFilterStateByCurrentAsync(PersonalAdditionalFilterState currentState) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return createAdditionalFilterStateByCurrent(currentState);
            } catch (LoadCacheFilterException e) {
                throw new CompletionException(e);
            }
        }, ExecutorProvider.ioBound());
    }

    private PersonalAdditionalFilterState createAdditionalFilterStateByCurrent(PersonalAdditionalFilterState currentState) throws LoadCacheFilterException {
        cache.loadSideParamTypes();
        PersonalAdditionalFilterState additionalFilterState = stateCreator.createAdditionalFilterStateByCurrent(currentState);
        ensureActiveSideParamCacheLoaded(additionalFilterState);
        return additionalFilterState;
    }

    public CompletableFuture<Void> preloadSideParamAsync(int paramIdx) {
        if (cache.isSideParamLoaded(paramIdx) || pendingSideParamValuesByParamIdx.containsKey(paramIdx)) {
            return CompletableFuture.completedFuture(null);
        }

        return sideParamPreloadFutures.computeIfAbsent(paramIdx, this::startSideParamPreload)
                .thenAccept(values -> {
                });
    }

    public CompletableFuture<Void> preloadActiveSideParamsAsync(@Nullable PersonalAdditionalFilterState additionalFilterState) {
        if (additionalFilterState == null) {
            return CompletableFuture.completedFuture(null);
        }

        List<Integer> activeSideParamIdx = PersonalAdditionalFilterUtil.getActiveSideParamIdx(additionalFilterState)
                .stream()
                .distinct()
                .toList();

        List<CompletableFuture<Void>> futures = activeSideParamIdx.stream()
                .map(sideParamPreloadFutures::get)
                .filter(Objects::nonNull)
                .distinct()
                .map(future -> future.thenAccept(values -> {
                }))
                .collect(Collectors.toCollection(ArrayList::new));

        List<Integer> sideParamIdxForBulkPreload = activeSideParamIdx.stream()
                .filter(paramIdx -> !cache.isSideParamLoaded(paramIdx))
                .filter(paramIdx -> !pendingSideParamValuesByParamIdx.containsKey(paramIdx))
                .filter(paramIdx -> !sideParamPreloadFutures.containsKey(paramIdx))
                .toList();

        if (!sideParamIdxForBulkPreload.isEmpty()) {
            futures.add(startSideParamsBulkPreload(sideParamIdxForBulkPreload)
                    .thenAccept(values -> {
                    }));
        }

        if (futures.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
    }

    public void ensureActiveSideParamCacheLoaded(@Nullable PersonalAdditionalFilterState additionalFilterState) throws LoadCacheFilterException {
        if (additionalFilterState == null) {
            return;
        }

        List<Integer> activeSideParamIdx = PersonalAdditionalFilterUtil.getActiveSideParamIdx(additionalFilterState);
        cache.loadSideParamsToCache(activeSideParamIdx);
    }

    public void commitPendingSideParamCache(@Nullable PersonalAdditionalFilterState additionalFilterState) {
        if (additionalFilterState == null) {
            return;
        }
        commitPendingSideParamCache(PersonalAdditionalFilterUtil.getActiveSideParamIdx(additionalFilterState));
    }

    private void commitPendingSideParamCache(List<Integer> sideParamIdx) {
        sideParamIdx.stream()
                .distinct()
                .forEach(paramIdx -> {
                    List<SideParamValueSearchEntry> pendingValues = pendingSideParamValuesByParamIdx.remove(paramIdx);
                    sideParamPreloadFutures.remove(paramIdx);

                    if (pendingValues != null && !cache.isSideParamLoaded(paramIdx)) {
                        cache.replaceSideParamValuesInCache(List.of(paramIdx), pendingValues);
                    }
                });
    }

    public void discardPendingSideParamCache() {
        pendingSideParamValuesByParamIdx.clear();
        sideParamPreloadFutures.clear();
    }

    public void pruneInactiveSideParamCache(@Nullable PersonalAdditionalFilterState additionalFilterState) {
        if (additionalFilterState == null) {
            return;
        }

        List<Integer> inactiveSideParamIdx = PersonalAdditionalFilterUtil.getInactiveSideParamIdx(additionalFilterState);
        cache.removeSideParamFromCache(inactiveSideParamIdx);
        removePendingSideParamCache(inactiveSideParamIdx);
    }

    public void saveAdditionalFilterState(PersonalAdditionalFilterState additionalFilterState) {
        config.saveAdditionalFilterState(additionalFilterState);
    }

    private CompletableFuture<List<SideParamValueSearchEntry>> startSideParamPreload(int paramIdx) {
        CompletableFuture<List<SideParamValueSearchEntry>> future = CompletableFuture.supplyAsync(() -> {
            try {
                return List.copyOf(cache.fetchSideParamValues(List.of(paramIdx)));
            } catch (LoadCacheFilterException e) {
                throw new CompletionException(e);
            }
        }, ExecutorProvider.ioBound());

        future.whenComplete((values, throwable) -> {
            if (throwable == null
                    && sideParamPreloadFutures.get(paramIdx) == future
                    && !cache.isSideParamLoaded(paramIdx)) {
                pendingSideParamValuesByParamIdx.put(paramIdx, values);
            }
            sideParamPreloadFutures.remove(paramIdx, future);
        });

        return future;
    }

    private CompletableFuture<List<SideParamValueSearchEntry>> startSideParamsBulkPreload(List<Integer> sideParamIdx) {
        CompletableFuture<List<SideParamValueSearchEntry>> future = CompletableFuture.supplyAsync(() -> {
            try {
                return List.copyOf(cache.fetchSideParamValues(sideParamIdx));
            } catch (LoadCacheFilterException e) {
                throw new CompletionException(e);
            }
        }, ExecutorProvider.ioBound());

        sideParamIdx.forEach(paramIdx -> sideParamPreloadFutures.put(paramIdx, future));

        future.whenComplete((values, throwable) -> {
            Map<Integer, List<SideParamValueSearchEntry>> valuesByParamIdx = throwable == null
                    ? values.stream().collect(Collectors.groupingBy(SideParamValueSearchEntry::paramIdx))
                    : Map.of();

            sideParamIdx.forEach(paramIdx -> {
                if (throwable == null
                        && sideParamPreloadFutures.get(paramIdx) == future
                        && !cache.isSideParamLoaded(paramIdx)) {
                    List<SideParamValueSearchEntry> valuesForParam = valuesByParamIdx.getOrDefault(paramIdx, List.of());
                    pendingSideParamValuesByParamIdx.put(paramIdx, valuesForParam);
                }
                sideParamPreloadFutures.remove(paramIdx, future);
            });
        });

        return future;
    }

    private void removePendingSideParamCache(List<Integer> sideParamIdx) {
        sideParamIdx.stream()
                .distinct()
                .forEach(paramIdx -> {
                    pendingSideParamValuesByParamIdx.remove(paramIdx);
                    sideParamPreloadFutures.remove(paramIdx);
                });
    }

    @Generated
    public PersonalFilterCache getCache() {
        return cache;
    }
}
