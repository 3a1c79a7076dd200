/*
 * Filters personal data for display by recording text and option changes, then computing each
 * filter off the UI thread and applying the result on it. Every run of applyCurrentFilters takes a
 * new version number and snapshots the text, the selected tree ids and the predicate parameters.
 * It then builds the predicate and model snapshot on the CPU executor under a lock, and hands the
 * result to the UI executor to update the model and both listeners. The version counter is checked
 * repeatedly, so a run overtaken by a newer request stops early and applies nothing. Only filter
 * starts a run itself; the other setters change builder state only, so the caller must call
 * applyCurrentFilters afterwards.
 */
package com.zennenia.tc.filter.filtermodel;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.filter.additionalfilter.state.personal.PersonalAdditionalFilterState;
import com.zennenia.tc.filter.filtermodel.listeners.FilterResultListener;
import com.zennenia.tc.filter.filtermodel.listeners.FilterTreeListener;
import com.zennenia.tc.filter.filtermodel.predicate.PersonalPredicateBuilder;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@RequiredArgsConstructor
public class PersonalFilterModel implements FilterModel, WholeWordsFilterModel {
    private final PersonalDataFiltered model;
    private final PersonalPredicateBuilder predicateBuilder;
    private final FilterResultListener resultListener;
    private final FilterTreeListener treeListener;
    /**
     * Incremented once per applyCurrentFilters call; a request is current only while this still
     * equals the number it received.
     */
    private final AtomicLong filterRequestVersion = new AtomicLong();
    /**
     * Lets only one computation run at a time, so an older queued request finds a newer version
     * and returns at once.
     */
    private final Object filterComputationLock = new Object();

    @Getter
    private String currentText = "";

    @Override
    public void filter(@Nullable String text) {
        // Null becomes the empty string, so currentText is never null.
        currentText = text == null ? "" : text;
        predicateBuilder.clearForceVisible();
        applyCurrentFilters();
    }

    @Override
    public void setWholeWordsSelected(boolean wholeWordsSelected) {
        predicateBuilder.setWholeWordsSelected(wholeWordsSelected);
        // With blank text the force-visible set is left unchanged.
        if (!currentText.isBlank()) {
            predicateBuilder.clearForceVisible();
        }
    }

    public void setAdditionalFilterState(PersonalAdditionalFilterState additionalFilterState) {
        predicateBuilder.setAdditionalFilterState(additionalFilterState);
        predicateBuilder.clearForceVisible();
    }

    public void markForceVisible(int id) {
        predicateBuilder.markForceVisible(id);
    }

    public void clearForceVisible() {
        predicateBuilder.clearForceVisible();
    }

    public boolean isWholeWords() {
        return predicateBuilder.isWholeWordsSelected();
    }

    /**
     * Snapshots are taken here on the calling thread, so later edits to currentText or the builder
     * do not affect this run.
     */
    public void applyCurrentFilters() {
        resultListener.onLoadingChanged(true);

        long requestVersion = filterRequestVersion.incrementAndGet();
        String textSnapshot = currentText;
        List<Integer> selectedIdsSnapshot = treeListener.captureSelectedIds();
        PersonalPredicateBuilder.FilterParameters predicateParametersSnapshot =
                predicateBuilder.captureFilterParameters();
        // For example, text "  " with no additional state gives false, and the model then builds
        // its snapshot with a null filter.
        boolean hasFilterSnapshot = hasTextFilter(textSnapshot)
                || predicateParametersSnapshot.hasAdditionalFilterState();

        CompletableFuture.supplyAsync(
                        () -> computeFilterResult(
                                requestVersion,
                                textSnapshot,
                                selectedIdsSnapshot,
                                predicateParametersSnapshot,
                                hasFilterSnapshot
                        ),
                        ExecutorProvider.cpuBound()
                )
                .thenAcceptAsync(this::applyFilterResult, ExecutorProvider.uiAsync())
                .whenCompleteAsync(
                        (res, exception) -> updateLoadingFinished(requestVersion),
                        ExecutorProvider.uiAsync()
                );
    }

    private boolean hasTextFilter(@Nullable String text) {
        return text != null && !text.isBlank();
    }

    private FilterComputationResult computeFilterResult(
            long requestVersion,
            String textSnapshot,
            List<Integer> selectedIdsSnapshot,
            PersonalPredicateBuilder.FilterParameters predicateParametersSnapshot,
            boolean hasFilterSnapshot
    ) {
        // The version is checked before building the predicate, after it and after the model
        // snapshot. A stale result carries a null predicate and snapshot, which applyFilterResult
        // treats as nothing to apply.
        synchronized (filterComputationLock) {
            if (!isLatestRequest(requestVersion)) {
                return new FilterComputationResult(
                        requestVersion,
                        0,
                        textSnapshot,
                        selectedIdsSnapshot,
                        null,
                        hasFilterSnapshot,
                        null
                );
            }

            Predicate<PersonalDataItem> predicateSnapshot =
                    predicateBuilder.buildFilterPredicate(textSnapshot, predicateParametersSnapshot);
            if (!isLatestRequest(requestVersion)) {
                return new FilterComputationResult(
                        requestVersion,
                        0,
                        textSnapshot,
                        selectedIdsSnapshot,
                        null,
                        hasFilterSnapshot,
                        null
                );
            }

            // The predicate is built even when no filter is active, because applyFilterResult
            // requires a non-null predicate.
            var filterSnapshot = model.buildFilterSnapshot(
                    hasFilterSnapshot
                            ? predicateSnapshot::test
                            : null
            );
            if (!isLatestRequest(requestVersion)) {
                return new FilterComputationResult(
                        requestVersion,
                        0,
                        textSnapshot,
                        selectedIdsSnapshot,
                        null,
                        hasFilterSnapshot,
                        null
                );
            }

            // Counts the items with isEmp across all children lists; for example {1:[emp,
            // non-emp], 2:[emp]} gives 2.
            long count = filterSnapshot.idToChildren().values().stream()
                    .flatMap(Collection::stream)
                    .filter(PersonalDataItem::isEmp)
                    .count();
            return new FilterComputationResult(
                    requestVersion,
                    count,
                    textSnapshot,
                    selectedIdsSnapshot,
                    predicateSnapshot,
                    hasFilterSnapshot,
                    filterSnapshot
            );
        }
    }

    private void applyFilterResult(FilterComputationResult result) {
        // Skipped if a newer request started while this one waited for the UI executor, or if the
        // computation returned early.
        if (!isLatestRequest(result.requestVersion()) || result.filterSnapshot() == null || result.predicate() == null) {
            return;
        }

        model.applyFilterSnapshot(result.filterSnapshot());
        resultListener.onFilterApplied(new FilterResultViewData(
                result.count(),
                result.hasFilter(),
                result.predicate()
        ));
        model.fireFilterUpdate();
        // Rechecked after the model and result listener calls; if a newer request has started by
        // then, the tree listener is not told about this one.
        if (!isLatestRequest(result.requestVersion())) {
            return;
        }

        treeListener.onFilterApplied(result.selectedIds(), result.hasFilter());
    }

    private boolean isLatestRequest(long requestVersion) {
        return filterRequestVersion.get() == requestVersion;
    }

    /**
     * Only the latest request clears the loading flag, so an overtaken run cannot hide it while a
     * newer one is still working. Because whenCompleteAsync also runs on failure, the flag is
     * cleared after an exception too.
     */
    private void updateLoadingFinished(long requestVersion) {
        if (isLatestRequest(requestVersion)) {
            resultListener.onLoadingChanged(false);
        }
    }

    /**
     * Carries the snapshots from the CPU stage to the UI stage; predicate and filterSnapshot are
     * null when the request was stale.
     */
    private record FilterComputationResult(
            long requestVersion,
            long count,
            String text,
            List<Integer> selectedIds,
            @Nullable Predicate<PersonalDataItem> predicate,
            boolean hasFilter,
            @Nullable PersonalFilterSnapshot filterSnapshot
    ) {
    }
}
