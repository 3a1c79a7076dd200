package com.zennenia.tc.filter.cache;

/**
 * Исключение при загрузке данных для табличных фильтров.
 */
public class LoadCacheFilterException extends Exception {
    /**
     * Создает исключение с сообщением и исходной причиной.
     *
     * @param message сообщение ошибки
     * @param cause исходная причина
     */
    public LoadCacheFilterException(String message, Throwable cause) {
        // Keeps the cause so the underlying SQLException is still visible to callers.
        super(message, cause);
    }
}
