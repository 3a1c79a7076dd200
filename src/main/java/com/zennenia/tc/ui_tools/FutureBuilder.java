/*
 * Builds a card-layout panel that shows a progress card while a CompletableFuture runs and
 * switches to a result or error card when it completes. Cards and callbacks are set through
 * chained calls before build. build runs the progress callback, shows the progress card and
 * registers one completion handler that chooses the result or error path. Each callback runs on
 * its own executor, by default on whichever thread triggers it, and every card switch goes through
 * the Swing event thread.
 */
package com.zennenia.tc.ui_tools;

import com.zennenia.tc.Common;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class FutureBuilder<T> {
    private static final String PROGRESS_CARD = "PROGRESS";
    private static final String RESULT_CARD = "RESULT";
    private static final String ERROR_CARD = "ERROR";
    /**
     * For completion callbacks the calling thread is the one that completed the future, or the one
     * calling build if the future is already done.
     */
    public static final Executor DEFAULT_EXECUTOR = Runnable::run; // execute on the same thread
    /**
     * CardLayout shows cards by name, and showing a name with no card added leaves the panel as it
     * is.
     */
    private final JPanel resultPanel = new JPanel(new CardLayout());
    private final CompletableFuture<? extends T> future;
    private Runnable onProgressCallback;
    private Executor onProgressCallbackExecutor;
    private Consumer<? super T> onResultCallback;
    private Executor onResultCallbackExecutor;
    private Consumer<? super Throwable> onErrorCallback;
    private Executor onErrorCallbackExecutor;
    /**
     * A single shared component; Swing gives a component only one parent, so adding it to another
     * panel takes it out of the previous one.
     */
    public static final JComponent CIRCLE_PROGRESS_BAR = new CircularProgressBar();

    private FutureBuilder(CompletableFuture<? extends T> future) {
        this.future = future;
        // No-op defaults let any state be left unconfigured.
        this.onProgressCallback = () -> {};
        this.onResultCallback = res -> {};
        this.onErrorCallback = err -> {};
        this.onProgressCallbackExecutor = DEFAULT_EXECUTOR;
        this.onResultCallbackExecutor = DEFAULT_EXECUTOR;
        this.onErrorCallbackExecutor = DEFAULT_EXECUTOR;
    }

    public static <U> FutureBuilder<U> of(CompletableFuture<? extends U> future) {
        Objects.requireNonNull(future);
        return new FutureBuilder<>(future);
    }

    public FutureBuilder<T> onProgressCall(Runnable callback, Executor executor) {
        Objects.requireNonNull(callback);
        Objects.requireNonNull(executor);

        this.onProgressCallback = callback;
        this.onProgressCallbackExecutor = executor;

        return this;
    }

    public FutureBuilder<T> onProgressCard(JComponent card) {
        Objects.requireNonNull(card);

        // Cards are keyed by fixed names, one slot per state.
        this.resultPanel.add(card, PROGRESS_CARD);

        return this;
    }

    public FutureBuilder<T> onResultCall(Consumer<? super T> callback, Executor executor) {
        Objects.requireNonNull(callback);
        Objects.requireNonNull(executor);

        this.onResultCallback = callback;
        this.onResultCallbackExecutor = executor;

        return this;
    }

    public FutureBuilder<T> onResultCard(Component card) {
        Objects.requireNonNull(card);

        this.resultPanel.add(card, RESULT_CARD);

        return this;
    }

    public FutureBuilder<T> onErrorCall(Consumer<? super Throwable> callback, Executor executor) {
        Objects.requireNonNull(callback);
        Objects.requireNonNull(executor);

        this.onErrorCallback = callback;
        this.onErrorCallbackExecutor = executor;

        return this;
    }

    public FutureBuilder<T> onErrorCard(Component card) {
        Objects.requireNonNull(card);

        this.resultPanel.add(card, ERROR_CARD);

        return this;
    }

    /**
     * Each call runs the progress callback again and registers another completion handler.
     */
    public JPanel build() {
        this.onProgress();

        this.future.whenComplete((result, ex) -> {
            // A cancelled future leaves the panel on the progress card and runs no callback.
            if (ex instanceof CancellationException) {
                // cancelled futures are ignored
            } else if (ex instanceof CompletionException) {
                // CompletionException wraps a failure from an earlier stage, so its cause is
                // reported instead.
                this.onError(ex.getCause());
            } else if (ex != null) {
                // Any other exception is logged and reported as an error.
                Common.logException(ex);
                this.onError(ex);
            } else if (result == null) {
                // A null result is treated as an error, so the result callback only ever receives
                // a non-null value.
                this.onError(new RuntimeException("FutureBuilder.UnknownError"));
            } else {
                this.onResult(result);
            }
        });

        return this.resultPanel;
    }

    private void onProgress() {
        this.onProgressCallbackExecutor.execute(() -> this.onProgressCallback.run());
        // The event thread runs queued tasks in order, and this one is queued before the
        // completion handler exists, so a future that is already done still ends on the result or
        // error card.
        SwingUtilities.invokeLater(() -> {
            final CardLayout cardLayout = (CardLayout) this.resultPanel.getLayout();
            cardLayout.show(this.resultPanel, PROGRESS_CARD);
        });
    }

    private void onResult(T result) {
        this.onResultCallbackExecutor.execute(() -> this.onResultCallback.accept(result));
        SwingUtilities.invokeLater(() -> {
            final CardLayout cardLayout = (CardLayout) this.resultPanel.getLayout();
            cardLayout.show(this.resultPanel, RESULT_CARD);
        });
    }

    private void onError(Throwable error) {
        this.onErrorCallbackExecutor.execute(() -> this.onErrorCallback.accept(error));
        SwingUtilities.invokeLater(() -> {
            final CardLayout cardLayout = (CardLayout) this.resultPanel.getLayout();
            cardLayout.show(this.resultPanel, ERROR_CARD);
        });
    }
}
