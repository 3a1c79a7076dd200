/*
 * Reports REST API failures to the user: a RestAPIException, bare or inside one async wrapper, is
 * logged and shown in an error dialog, while any other failure is rethrown wrapped in
 * RuntimeException. The Result extensions turn a failed RestAPIError into a RestAPIException, send
 * it down the same path and pass the result on unchanged.
 */
package com.zennenia.tc.restapi

import com.zennenia.tc.Common
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.onErr
import com.dralevel.client.modern.data.rest.RestAPIError
import com.dralevel.client.modern.data.rest.RestAPIException

import java.awt.Component
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException

/**
 * Looked up once, when this file's top-level class is first loaded.
 */
private val DEFAULT_MESSAGE = Common.getStr("ClientRestApi.DefaultError")

object RestAPIErrorDisplayer {
    @JvmStatic
    fun showError(parent: Component?, exception: Throwable) {
        showError(parent, exception, DEFAULT_MESSAGE)
    }

    @JvmStatic
    fun showError(parent: Component?, exception: Throwable, message: String) {
        // Only one wrapper level is removed: a CompletionException around an ExecutionException
        // around a RestAPIException still ends up rethrown.
        val cause = unwrap(exception)
        if (cause is RestAPIException) {
            Common.logException("Failed to execute request. Error: ${cause.error}.", cause)
            Common.error(parent, message)
        } else {
            throw RuntimeException(cause)
        }
    }

    // Takes the cause out of async wrapper exceptions, if there is one.
    private fun unwrap(throwable: Throwable): Throwable {
        return when (throwable) {
            is CompletionException -> throwable.cause ?: throwable
            is ExecutionException -> throwable.cause ?: throwable
            else -> throwable
        }
    }

    @JvmStatic
    fun isRestAPIException(exception: Throwable): Boolean {
        return exception is CompletionException || exception is ExecutionException
    }
}

fun <T> Result<T, RestAPIError>.showErrorOn(component: Component, message: String):
        Result<T, RestAPIError> = onErr {
    RestAPIErrorDisplayer.showError(component, RestAPIException.toRestAPIException(it), message)
}

fun <T> Result<T, RestAPIError>.showErrorOn(component: Component): Result<T, RestAPIError> =
    showErrorOn(component, DEFAULT_MESSAGE)
