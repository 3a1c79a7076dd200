/*
 * Runs a one-shot sphinxd stop on its own single-thread executor and exposes the result as a
 * CompletableFuture. The worker asks ServiceCommon to stop the service, then polls ServiceMonitor
 * every 100 ms until the state is stopped, completing the future with true, or until interrupted.
 * Each instance allows one execute call, and close() shuts the executor down.
 */
package com.zennenia.tc.adminui;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class StopSphinxdTask implements AutoCloseable {

    private final ExecutorService executor;
    private CompletableFuture<Boolean> executeFuture; //start as null

    public StopSphinxdTask() {
        this.executor = Executors.newSingleThreadExecutor();
        this.executeFuture = null;
    }

    public synchronized Future<Boolean> execute() {
        // A second call on the same instance, including one through executeAndAwait, throws.
        if (executeFuture != null) {
            throw new IllegalStateException("Execute future is not null!");
        }
        this.executeFuture = new CompletableFuture<>();
        this.executor.execute(() -> {
            try {
                ServiceCommon.get().stopSphinxd();
            } catch (Exception e) {
                // Polling still continues after a failed stop request; a later complete(true) has
                // no effect because the future is already completed.
                this.executeFuture.completeExceptionally(e);
            }
            while (!Thread.currentThread().isInterrupted()) {
                final ServiceState state = ServiceMonitor.get().getSphinxdState();
                // A null state counts as not yet stopped.
                if (state != null && state.getState() == ServiceState.State.SERVICE_STOPPED) {
                    this.executeFuture.complete(true);
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    this.executeFuture.completeExceptionally(ex);
                    break;
                }
            }
        });
        return this.executeFuture;
    }

    public synchronized boolean executeAndAwait(final long timeout, final TimeUnit timeUnit) {
        // The lock is held for the whole wait, so another synchronized call on this instance
        // blocks until it ends.
        Future<Boolean> executeFuture = execute();
        Boolean result = false;
        try {
            // Returns false when the wait times out or the future completes exceptionally; e.g. a
            // 10-second limit with no stopped state yields false.
            result = executeFuture.get(timeout, timeUnit);
        } catch (Exception ex) {
            final String errMsg = "Got exception while trying to stop sphinxd.";
            System.err.println(errMsg);
            ex.printStackTrace();
            Common.logException(errMsg, ex);
        } finally {
            // Cancels after a timeout; close() interrupts the polling thread.
            executeFuture.cancel(true);
        }
        return result;
    }

    @Override
    public void close() throws Exception {
        // shutdownNow() interrupts a running poll, so a cancelled stop ends its thread.
        this.executor.shutdownNow();
    }
}
