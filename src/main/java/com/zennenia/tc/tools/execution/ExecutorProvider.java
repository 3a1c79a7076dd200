/*
 * Creates the application's shared executors once, in the static initializer, and returns the same
 * instances on every call. They are a work-stealing pool for computation, a thread pool for
 * blocking I/O and a single-thread scheduler, plus two Swing dispatchers: one queues work on the
 * event thread and one waits for it to finish.
 */
package com.zennenia.tc.tools.execution;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.NullMarked;

@UtilityClass
@NullMarked
public final class ExecutorProvider {
    private static final ExecutorService CPU_BOUND_EXECUTOR_SERVICE;

    private static final ExecutorService IO_BOUND_EXECUTOR_SERVICE;

    private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE;

    private static final Executor UI_ASYNC_EXECUTOR;

    private static final SyncDispatcher UI_SYNC_DISPATCHER;

    static {
        CPU_BOUND_EXECUTOR_SERVICE = new ForkJoinPool();

        // Because the LinkedBlockingQueue is unbounded, the pool never grows past its 4 core
        // threads: extra tasks wait in the queue, so the maximum of 16 and the 60-second
        // keep-alive never take effect.
        IO_BOUND_EXECUTOR_SERVICE = new ThreadPoolExecutor(
                4,
                16,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>()
        );

        SCHEDULED_EXECUTOR_SERVICE = Executors.newScheduledThreadPool(1);

        // invokeLater queues each task on the Swing event thread and returns at once.
        UI_ASYNC_EXECUTOR = SwingUtilities::invokeLater;

        UI_SYNC_DISPATCHER = new UiSyncDispatcher();
    }

    public static ExecutorService cpuBound() {
        return CPU_BOUND_EXECUTOR_SERVICE;
    }

    public static ExecutorService ioBound() {
        return IO_BOUND_EXECUTOR_SERVICE;
    }

    public static ScheduledExecutorService scheduled() {
        return SCHEDULED_EXECUTOR_SERVICE;
    }

    public static Executor uiAsync() {
        return UI_ASYNC_EXECUTOR;
    }

    public static SyncDispatcher uiSync() {
        return UI_SYNC_DISPATCHER;
    }
}
