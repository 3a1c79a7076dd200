package com.zennenia.tc.filter.actions.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.filter.additionalfilter.presentation.PersonalAdditionalFilterPresenter;
import com.zennenia.tc.filter.additionalfilter.state.personal.PersonalAdditionalFilterState;
import com.zennenia.tc.filter.coordinator.PersonalFilterCoordinator;
import com.zennenia.tc.filter.filtermodel.PersonalFilterModel;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * The additional (per-field) filter of the personal tree: opens its dialog, applies the state the
 * dialog returns to the filter model, resets it, and keeps the panel's active-filter count in step.
 */
public class PersonalAdditionalFilterAction {

    /**
     * Message key shown to the user for any failure in the async chains below, whatever its cause.
     */
    private static final String ACCESS_DB_ERROR_KEY = "Common.errorAccessingDb";

    private final PersonalFilterCoordinator coordinator;
    private final PersonalFilterModel filterModel;
    private final Supplier<Window> windowProvider;

    /** The applied state; null until a state was applied or restored. */
    @Getter
    private @Nullable PersonalAdditionalFilterState additionalFilterState;
    @Setter
    private @Nullable Consumer<Boolean> additionalFilterControlsEnabledProvider;
    @Setter
    private @Nullable Consumer<Integer> setActiveAdditionalFiltersCountProvider;
    @Setter
    private @Nullable Supplier<Integer> activeAdditionalFiltersCountProvider;

    public PersonalAdditionalFilterAction(PersonalFilterCoordinator coordinator,
                                          PersonalFilterModel filterModel,
                                          Supplier<Window> windowProvider) {
        this.coordinator = coordinator;
        this.filterModel = filterModel;
        this.windowProvider = windowProvider;
    }

    /**
     * Applies the state to the filter model, re-runs the filter and shows its active-filter count.
     */
    public void updateAdditionalFilterState(PersonalAdditionalFilterState state) {
        additionalFilterState = state;
        filterModel.setAdditionalFilterState(state);
        filterModel.applyCurrentFilters();
        if (setActiveAdditionalFiltersCountProvider != null) {
            setActiveAdditionalFiltersCountProvider.accept(state.filtersCount());
        }
    }

    /**
     * Builds the dialog state (from the applied state, else empty) off the UI thread, then shows
     * the dialog; Apply in the dialog comes back through updateAdditionalFilterState.
     */
    public void openAdditionalFilter() {
        // Read once, so the choice between an empty state and a rebuilt one uses the value at the
        // time of the call.
        PersonalAdditionalFilterState current = additionalFilterState;
        CompletableFuture<PersonalAdditionalFilterState> stateFuture = current == null
                ? coordinator.createEmptyAdditionalFilterStateAsync()
                : coordinator.createAdditionalFilterStateByCurrentAsync(current);
        // Controls stay disabled while the state is built. They are enabled again on the UI
        // thread, either just before the dialog opens or in handleError.
        setControlsEnabled(false);
        stateFuture.thenAcceptAsync(state -> {
                    setControlsEnabled(true);
                    showDialog(state);
                }, ExecutorProvider.uiAsync())
                .exceptionally(throwable -> {
                    // This also catches exceptions thrown by showDialog, because exceptionally is
                    // chained after thenAcceptAsync.
                    handleError(throwable);
                    return null;
                });
    }

    /**
     * Drops every additional filter: an empty state is applied and stored.
     */
    public void resetAdditionalFilter() {
        // Reset is skipped only when nothing was applied and the panel reports no active filters.
        // Without a count provider it always runs.
        if (additionalFilterState == null && activeAdditionalFiltersCountProvider != null
                && activeAdditionalFiltersCountProvider.get() <= 0) {
            return;
        }
        setControlsEnabled(false);
        coordinator.createEmptyAdditionalFilterStateAsync()
                .thenAcceptAsync(state -> {
                    setControlsEnabled(true);
                    updateAdditionalFilterState(state);
                    // The model is filtered and the count shown before the empty state is saved
                    // and side parameters are pruned from the cache.
                    coordinator.saveAdditionalFilterState(state);
                    coordinator.pruneInactiveSideParamCache(state);
                }, ExecutorProvider.uiAsync())
                .exceptionally(throwable -> {
                    handleError(throwable);
                    return null;
                });
    }

    private void showDialog(PersonalAdditionalFilterState state) {
        Window owner = windowProvider.get();
        JDialog dialog = new JDialog(owner, Common.getStr("Filter.AdditionalFilter.Title"), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        PersonalAdditionalFilterPresenter.of(dialog, state, this::updateAdditionalFilterState, coordinator);
        // The size is set before setLocationRelativeTo because centring uses the dialog's current
        // size.
        dialog.setSize(820, 560);
        dialog.setLocationRelativeTo(owner);
        // The dialog is application-modal, so this call blocks the UI thread until the dialog is
        // closed.
        dialog.setVisible(true);
    }

    private void setControlsEnabled(boolean enabled) {
        if (additionalFilterControlsEnabledProvider != null) {
            additionalFilterControlsEnabledProvider.accept(enabled);
        }
    }

    private void handleError(Throwable throwable) {
        // A failure from an earlier stage arrives wrapped in CompletionException. Unwrapping it
        // logs the underlying exception instead.
        Throwable cause = throwable instanceof CompletionException && throwable.getCause() != null
                ? throwable.getCause()
                : throwable;
        // exceptionally may run on whichever thread completed the future, so the UI work is posted
        // to the UI executor.
        ExecutorProvider.uiAsync().execute(() -> {
            setControlsEnabled(true);
            Common.logException(cause);
            Common.warning(windowProvider.get(), Common.getStr(ACCESS_DB_ERROR_KEY));
        });
    }
}
