/*
 * Turns a filter request into UI-thread callbacks: it reports loading, then drops the filter for
 * empty text or sets it, then reports loading finished.
 */
package com.zennenia.tc.filter.filtermodel;

import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public class FilterModelAdapter implements FilterModel {
    private final Consumer<Boolean> loadingListener;
    private final Runnable onDropFilter;
    private final Consumer<String> onSetFilter;

    public FilterModelAdapter(Consumer<Boolean> loadingListener, Runnable onDropFilter, Consumer<String> onSetFilter) {
        this.loadingListener = loadingListener;
        this.onDropFilter = onDropFilter;
        this.onSetFilter = onSetFilter;
    }

    @Override
    public void filter(@Nullable String text) {
        // Null becomes "" and so drops the filter.
        final String safeText = text == null ? "" : text;
        ExecutorProvider.uiAsync().execute(() -> {
            loadingListener.accept(true);
            // Only the empty string drops the filter; whitespace-only text is passed to
            // onSetFilter.
            if (safeText.isEmpty()) {
                onDropFilter.run();
            } else {
                onSetFilter.accept(safeText);
            }
            loadingListener.accept(false);
        });
    }
}
