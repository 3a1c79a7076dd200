package com.zennenia.tc.tools.execution;

/**
 * Синхронное выполнение задач, блокирующее вызывающий поток.
 */
public interface SyncDispatcher {
    /**
     * Returns only after the task has finished.
     */
    void invoke(Runnable task);
}
