/*
 * Hands the REST layer the application's shared I/O-bound executor, fetched anew on each call.
 */
package com.zennenia.tc.modern.adapters

import com.dralevel.client.modern.data.rest.ExecutorProvider

import java.util.concurrent.Executor

class ExecutorProviderAdapter : ExecutorProvider {
    override fun ioBound(): Executor {
        return com.zennenia.tc.tools.execution.ExecutorProvider.ioBound()
    }
}
