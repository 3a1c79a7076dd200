package com.dralevel.client.modern.data.rest

import java.util.concurrent.Executor

/**
 * The host program's executor for blocking I/O work.
 */
interface ExecutorProvider {
    /**
     * The same executor runs the HTTP engine and the coroutines of the future calls.
     */
    fun ioBound(): Executor
}
