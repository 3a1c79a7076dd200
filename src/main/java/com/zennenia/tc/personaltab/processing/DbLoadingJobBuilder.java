/*
 * Fluent builder that collects the background supplier and the event-thread consumer for a
 * DbLoadingJob. Each setter returns the builder so calls can be chained, and any part left unset
 * is passed on as null.
 */
package com.zennenia.tc.personaltab.processing;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class DbLoadingJobBuilder<T> {
    private Supplier<T> backgroundTask;
    private Consumer<T> callback;

    public DbLoadingJobBuilder<T> setBackgroundTask(Supplier<T> backgroundTask) {
        this.backgroundTask = backgroundTask;
        return this;
    }

    public DbLoadingJobBuilder<T> setCallback(Consumer<T> callback) {
        this.callback = callback;
        return this;
    }

    public DbLoadingJob<T> createDbLoadingJob() {
        return new DbLoadingJob<>(backgroundTask, callback);
    }
}
