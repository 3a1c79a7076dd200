/*
 * Applies a filter result to a personal data view. It hands the result's predicate to the injected
 * setter, then either shows a formatted match count or removes it, depending on whether a filter
 * is active. Loading changes go to an optional callback, which runs directly on the event dispatch
 * thread and otherwise through the UI executor. The three callbacks are set after construction and
 * must be in place before the methods that use them run.
 */
package com.zennenia.tc.filter.filtermodel.listeners;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.filter.filtermodel.FilterResultViewData;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import lombok.Setter;

import org.jspecify.annotations.Nullable;

public class PersonalFilterResultListener implements FilterResultListener {

    private static final String FILTER_COUNT = "PersonalTab.Filter.Count";

    private final Consumer<Predicate<PersonalDataItem>> predicateSetter;

    @Setter
    private @Nullable Consumer<Boolean> loadingListener;

    @Setter
    private @Nullable Runnable removeCountProvider;

    @Setter
    private @Nullable Consumer<String> addCountProvider;

    public PersonalFilterResultListener(Consumer<Predicate<PersonalDataItem>> predicateSetter) {
        this.predicateSetter = predicateSetter;
    }

    @Override
    public void onFilterApplied(FilterResultViewData result) {
        ThreadAssertions.requireAWTThread();
        // The predicate is passed on before the count is updated, whether or not a filter is
        // active.
        predicateSetter.accept(result.predicate());

        if(result.hasFilter()) {
            // Throws NullPointerException if setAddCountProvider was never called; the same holds
            // for the remove callback below.
            Objects.requireNonNull(addCountProvider);
            // The localized pattern receives the count as its one argument; for example, a count
            // of 12 fills its placeholder with 12.
            addCountProvider.accept(String.format(Common.getStr(FILTER_COUNT), result.count()));
        } else {
            Objects.requireNonNull(removeCountProvider);
            removeCountProvider.run();
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Objects.requireNonNull(loadingListener);
        ThreadAssertions.requireAWTThread();

        // Off the event dispatch thread, the callback is queued on the UI executor instead of
        // running in the caller's thread.
        if (SwingUtilities.isEventDispatchThread()) {
            loadingListener.accept(isLoading);
        } else {
            ExecutorProvider.uiAsync().execute(() -> loadingListener.accept(isLoading));
        }
    }
}
