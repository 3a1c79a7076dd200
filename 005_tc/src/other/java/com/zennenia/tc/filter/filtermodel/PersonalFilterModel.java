/*
 * Filters personal data by search text and an additional filter state, computing each result off
 * the UI thread and applying it on the UI thread. filter stores the text and calls
 * applyCurrentFilters, which copies the inputs, bumps a version counter and chains three stages:
 * compute on the CPU executor, apply on the UI executor, then clear the loading state. The version
 * counter lets only the newest request change the model, the listeners or the loading state. The
 * predicate builder, currentText and additionalFilterState are shared by all requests and are read
 * when a request starts.
 */
package com.zennenia.tc.filter.filtermodel;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.filter.additionalfilter.state.personal.PersonalAdditionalFilterState;
import com.zennenia.tc.filter.filtermodel.listeners.FilterResultListener;
import com.zennenia.tc.filter.filtermodel.listeners.FilterTreeListener;
import com.zennenia.tc.filter.filtermodel.predicate.PersonalPredicateBuilder;
import com.zennenia.tc.filter.utils.PersonalAdditionalFilterUtil;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

public class PersonalFilterModel implements FilterModel, WholeWordsFilterModel {
    private final PersonalDataFiltered model;
    private final PersonalPredicateBuilder predicateBuilder;
    private final FilterResultListener resultListener;
    private final FilterTreeListener treeListener;
    private @Nullable PersonalAdditionalFilterState additionalFilterState;
    /**
     * Incremented once per applyCurrentFilters call; a result whose version no longer matches is
     * dropped.
     */
    private final AtomicLong filterRequestVersion = new AtomicLong();
    /**
     * Lets only one filter snapshot be built at a time, even when several CPU tasks are queued.
     */
    private final Object filterComputationLock = new Object();
    /**
     * Never null; blank text means no text filter.
     */
    private String currentText = "";

    public PersonalFilterModel(PersonalDataFiltered model,
                               @Nullable PersonalAdditionalFilterState state,
                               PersonalPredicateBuilder predicateBuilder,
                               FilterResultListener resultListener,
                               FilterTreeListener treeListener) {
        this.model = model;
        this.additionalFilterState = state;
        this.predicateBuilder = predicateBuilder;
        this.resultListener = resultListener;
        this.treeListener = treeListener;
    }

    @Override
    public void filter(@Nullable String text) {
        // Null becomes "", so currentText is never null.
        currentText = text == null ? "" : text;
        predicateBuilder.clearForceVisible();
        applyCurrentFilters();
    }

    @Override
    public void setWholeWordsSelected(boolean wholeWordsSelected) {
        predicateBuilder.setWholeWordsSelected(wholeWordsSelected);
        // Force-visible marks are kept when the text is blank, and filtering is not rerun here:
        // the change shows only after a later filter or applyCurrentFilters call.
        if (!currentText.isBlank()) {
            predicateBuilder.clearForceVisible();
        }
    }

    public void setAdditionalFilterState(PersonalAdditionalFilterState additionalFilterState) {
        // Kept locally because applyCurrentFilters reads it to decide whether any filter is
        // active.
        this.additionalFilterState = additionalFilterState;
        predicateBuilder.setAdditionalFilterState(additionalFilterState);
        predicateBuilder.clearForceVisible();
    }

    public void markForceVisible(int id) {
        predicateBuilder.markForceVisible(id);
    }

    public void clearForceVisible() {
        predicateBuilder.clearForceVisible();
    }

    public void applyCurrentFilters() {
        // Set before the async work starts; only the newest request turns it off, in
        // updateLoadingFinished.
        resultListener.onLoadingChanged(true);

        // Example: two quick calls get versions 1 and 2; when request 1 finishes, the counter
        // reads 2, so its result is ignored and it does not clear the loading state.
        long requestVersion = filterRequestVersion.incrementAndGet();
        // Text, selection, predicate and filter flag are captured on the calling thread, so
        // changes made while the task runs do not mix into this request.
        String textSnapshot = currentText;
        List<Integer> selectedIdsSnapshot = treeListener.captureSelectedIds();
        Predicate<PersonalDataItem> predicateSnapshot = predicateBuilder.buildFilterPredicate(textSnapshot);
        // True if the text is non-blank or the additional state has an active filter.
        boolean hasFilterSnapshot = hasTextFilter(textSnapshot) || PersonalAdditionalFilterUtil.hasAdditionalFilterState(additionalFilterState);

        CompletableFuture.supplyAsync(() -> computeFilterResult(requestVersion,
                        textSnapshot,
                        selectedIdsSnapshot,
                        predicateSnapshot,
                        hasFilterSnapshot),
                        ExecutorProvider.cpuBound())
                .thenAcceptAsync(this::applyFilterResult, ExecutorProvider.uiAsync())
                .whenCompleteAsync((res, exception) -> updateLoadingFinished(requestVersion), ExecutorProvider.uiAsync());
    }

    private boolean hasTextFilter(@Nullable String text) {
        return text != null && !text.isBlank();
    }

    private FilterComputationResult computeFilterResult(long requestVersion,
                                                        String textSnapshot,
                                                        List<Integer> selectedIdsSnapshot,
                                                        Predicate<PersonalDataItem> predicateSnapshot,
                                                        boolean hasFilterSnapshot) {
        // A request that waited behind an older one checks its version again after taking the
        // lock, so stale requests skip the costly build.
        synchronized (filterComputationLock) {
            if (!isLatestRequest(requestVersion)) {
                // The counter only grows, so a stale request never becomes the newest again, and
                // applyFilterResult always drops this placeholder.
                return new FilterComputationResult(requestVersion,
                        0,
                        textSnapshot,
                        selectedIdsSnapshot,
                        predicateSnapshot,
                        hasFilterSnapshot,
                        null);
            }

            // With no active filter, null is passed instead of the predicate.
            PersonalFilterSnapshot filterSnapshot = model.buildFilterSnapshot(hasFilterSnapshot ? predicateSnapshot::test : null);
            // Counts isEmp items across every child list; an item in two lists counts twice.
            // Example: {1:[a,b], 2:[c]} with a and c isEmp gives 2.
            long count = filterSnapshot.idToChildren().values()
                    .stream()
                    .flatMap(Collection::stream)
                    .filter(PersonalDataItem::isEmp)
                    .count();
            return new FilterComputationResult(requestVersion,
                    count,
                    textSnapshot,
                    selectedIdsSnapshot,
                    predicateSnapshot,
                    hasFilterSnapshot,
                    filterSnapshot);
        }
    }

    private void applyFilterResult(FilterComputationResult result) {
        if (!isLatestRequest(result.requestVersion())) {
            return;
        }

        // A null snapshot comes only from the stale-request placeholder.
        if (result.filterSnapshot() != null) {
            model.applyFilterSnapshot(result.filterSnapshot());
        }
        resultListener.onFilterApplied(new FilterResultViewData(result.count(),
                result.hasFilter(),
                result.predicate()));
        model.fireFilterUpdate();

        // Checked again because the listener and model calls above may have started a newer
        // request; if so, the old selection is not restored.
        if (!isLatestRequest(result.requestVersion())) {
            return;
        }
        // Restores the selection captured when the request started.
        treeListener.onFilterApplied(result.selectedIds(), result.hasFilter());
    }

    private boolean isLatestRequest(long requestVersion) {
        return filterRequestVersion.get() == requestVersion;
    }

    private void updateLoadingFinished(long requestVersion) {
        // A finished older request leaves the loading state on while a newer one still runs.
        if (isLatestRequest(requestVersion)) {
            resultListener.onLoadingChanged(false);
        }
    }

    private record FilterComputationResult(long requestVersion,
                                           long count,
                                           String text,
                                           List<Integer> selectedIds,
                                           Predicate<PersonalDataItem> predicate,
                                           boolean hasFilter,
                                           @Nullable PersonalFilterSnapshot filterSnapshot) {
    }
}
