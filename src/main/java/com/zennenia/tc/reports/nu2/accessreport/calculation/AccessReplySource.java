package com.zennenia.tc.reports.nu2.accessreport.calculation;

import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationReply;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationTask;

import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * Источник reply-сообщений для текущего подключения.
 */
public interface AccessReplySource extends AutoCloseable {

    /**
     * Стартует источник reply-сообщений.
     */
    void start() throws AccessServiceException;

    void send(AccessCalculationTask task) throws AccessServiceException;

    /**
     * Ждёт reply для текущего стартованного подключения не дольше {@code pollTimeout}.
     */
    @Nullable AccessCalculationReply poll(Duration pollTimeout) throws AccessServiceException;

    /**
     * Throws any error recorded asynchronously since start; it is called before every poll.
     */
    void throwAsyncFailureIfExists() throws AccessServiceException;

    /**
     * Close declares no checked exception, so try-with-resources needs no extra catch.
     */
    @Override
    void close();
}
