/*
 * Drives the personal filter's cache loads from the UI. Each public method disables the controls,
 * starts an asynchronous load through the coordinator, and then, on the UI executor, re-enables
 * the controls and either reapplies the filter or restores saved additional filter state. Both
 * setter-injected providers must be set before any load method is called, or
 * Objects.requireNonNull throws straight away. Any failure in a chain goes to one handler, which
 * re-enables the controls, logs the unwrapped cause and shows a database access warning.
 */
package com.zennenia.tc.filter.actions.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.filter.coordinator.PersonalFilterCoordinator;
import com.zennenia.tc.filter.filtermodel.PersonalFilterModel;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.awt.Window;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Setter;

import org.jspecify.annotations.Nullable;

public class PersonalCacheLoader {

    private static final String ACCESS_DB_ERROR_KEY = "Common.errorAccessingDb";

    private final PersonalFilterCoordinator coordinator;
    private final PersonalFilterModel filterModel;
    private final PersonalAdditionalFilterAction additionalFilterCoordinator;
    /**
     * The supplier is called only when an error warning is about to be shown, so the owner window
     * is looked up at that moment rather than at construction.
     */
    private final Supplier<Window> warningWindowProvider;
    @Setter
    private @Nullable Consumer<Boolean> controlsEnabledProvider;
    @Setter
    private @Nullable Supplier<@Nullable String> filterTextProvider;

    public PersonalCacheLoader(PersonalFilterCoordinator coordinator,
                               PersonalFilterModel filterModel,
                               PersonalAdditionalFilterAction additionalFilterCoordinator,
                               Supplier<Window> warningWindowProvider) {
        this.coordinator = coordinator;
        this.filterModel = filterModel;
        this.additionalFilterCoordinator = additionalFilterCoordinator;
        this.warningWindowProvider = warningWindowProvider;
    }

    public void loadCache() {
        Objects.requireNonNull(controlsEnabledProvider);
        Objects.requireNonNull(filterTextProvider);

        // The controls stay disabled until either the UI-stage callback or the error handler turns
        // them back on.
        controlsEnabledProvider.accept(false);
        coordinator.loadBaseCacheAsync()
                .thenCompose(unused -> coordinator.restoreSavedAdditionalFilterStateAsync())
                .thenAcceptAsync(savedAdditionalFilterState -> {
                    controlsEnabledProvider.accept(true);
                    // A non-null saved state is applied through the additional filter action
                    // instead of a text filter; null means nothing was saved, so the current
                    // filter text is run instead.
                    if (savedAdditionalFilterState != null) {
                        additionalFilterCoordinator.updateAdditionalFilterState(savedAdditionalFilterState);
                    } else {
                        filterModel.filter(filterTextProvider.get());
                    }
                }, ExecutorProvider.uiAsync())
                .exceptionally(throwable -> {
                    handleAsyncLoadError(throwable);
                    return null;
                });
    }

    public void reloadAllCache() {
        Objects.requireNonNull(controlsEnabledProvider);
        Objects.requireNonNull(filterTextProvider);

        controlsEnabledProvider.accept(false);
        // The current additional filter state is read on the calling thread before the reload
        // starts, so later changes do not affect this reload.
        coordinator.reloadAllCacheAsync(additionalFilterCoordinator.getAdditionalFilterState())
                .thenRunAsync(() -> {
                    controlsEnabledProvider.accept(true);
                    filterModel.filter(filterTextProvider.get());
                }, ExecutorProvider.uiAsync())
                .exceptionally(throwable -> {
                    handleAsyncLoadError(throwable);
                    return null;
                });
    }

    public void reloadAllCacheWithoutFilter() {
        Objects.requireNonNull(controlsEnabledProvider);
        Objects.requireNonNull(filterTextProvider);

        controlsEnabledProvider.accept(false);
        coordinator.reloadAllCacheAsync(additionalFilterCoordinator.getAdditionalFilterState())
                .thenRunAsync(() -> controlsEnabledProvider.accept(true), ExecutorProvider.uiAsync())
                .exceptionally(throwable -> {
                    handleAsyncLoadError(throwable);
                    return null;
                });
    }

    private void handleAsyncLoadError(Throwable throwable) {
        Objects.requireNonNull(controlsEnabledProvider);

        // Failures from earlier stages arrive wrapped in CompletionException, so the wrapper is
        // unwrapped to log the real cause. A wrapper with a null cause is logged as it is.
        Throwable cause = throwable instanceof CompletionException && throwable.getCause() != null
                ? throwable.getCause()
                : throwable;
        // exceptionally may run on a background thread, so the UI updates are posted to the UI
        // executor.
        ExecutorProvider.uiAsync().execute(() -> {
            controlsEnabledProvider.accept(true);
            Common.logException(cause);
            Common.warning(warningWindowProvider.get(), Common.getStr(ACCESS_DB_ERROR_KEY));
        });
    }

}
