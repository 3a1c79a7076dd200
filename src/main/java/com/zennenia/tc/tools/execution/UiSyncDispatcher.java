/*
 * Runs a task on the Swing event dispatch thread and blocks until it finishes. When already on
 * that thread it runs the task directly, because invokeAndWait may not be called from the event
 * thread itself.
 */
package com.zennenia.tc.tools.execution;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

import javax.swing.SwingUtilities;

public final class UiSyncDispatcher implements SyncDispatcher {

    @Override
    public void invoke(final Runnable task) {
        Objects.requireNonNull(task, "task must not be null");

        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }

        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked exception is thrown, so callers
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Thread was interrupted while waiting for UI task", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();

            // Runtime exceptions and errors from the task are rethrown unchanged; anything else is
            // wrapped.
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }

            throw new IllegalStateException("UI task threw a checked exception", cause);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to dispatch sync UI task", e);
        }
    }
}
