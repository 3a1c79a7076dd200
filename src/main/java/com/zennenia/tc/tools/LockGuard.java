package com.zennenia.tc.tools;

import java.util.concurrent.locks.Lock;

/**
 * Holds a lock for the duration of a try-with-resources block: locks on creation, unlocks on
 * close.
 */
public class LockGuard implements AutoCloseable {
    private final Lock lock;

    public LockGuard(Lock lock) {
        this.lock = lock;
        // The lock is taken in the constructor, so every guard that exists holds the lock its
        // close() releases.
        this.lock.lock();
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
