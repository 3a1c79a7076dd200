/*
 * Gates and writes the access-calculation log lines, sending each one with the same prefix to both
 * Common.log and standard output. Two flags set the level: debug covers lifecycle events, tasks
 * and parsed replies, while trace turns those on too and adds raw message dumps. The processor and
 * service call it at each step of a calculation.
 */
package com.zennenia.tc.reports.nu2.accessreport.calculation;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationReply;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationRequest;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationTask;
import com.zennenia.tc.server.Message;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

/**
 * Sink логов расчёта доступности: Common.log + System.out.
 */
@RequiredArgsConstructor
public class AccessCalculationLog {

    private static final String PREFIX = "[AccessCalculation] ";

    /**
     * Trace implies debug, so setting only this flag still enables every debug-level line.
     */
    private final boolean traceEnabled;
    private final boolean debugEnabled;

    private boolean isDebugEnabled() {
        return debugEnabled || traceEnabled;
    }

    private boolean isTraceEnabled() {
        return traceEnabled;
    }

    public void logCalculationStarted(AccessCalculationRequest request) {
        if (isDebugEnabled()) {
            // The argument is null-checked only when logging is enabled; with logging off a null
            // request passes unnoticed.
            log("started: " + Objects.requireNonNull(request));
        }
    }

    public void logCalculationCompleted() {
        if (isDebugEnabled()) {
            log("completed");
        }
    }

    public void logCalculationCancelled() {
        if (isDebugEnabled()) {
            log("cancelled");
        }
    }

    public void logCalculationFailed() {
        if (isDebugEnabled()) {
            log("failed");
        }
    }

    public void logOutgoingTask(AccessCalculationTask task) {
        if (isDebugEnabled()) {
            log("task: " + Objects.requireNonNull(task));
        }
    }

    public void logIncomingReply(AccessCalculationReply reply) {
        if (isDebugEnabled()) {
            log("reply: " + Objects.requireNonNull(reply));
        }
    }

    public void logOutgoingMessage(Message message) {
        if (isTraceEnabled()) {
            logMessage("outgoing message: ", message);
        }
    }

    public void logIncomingMessage(Message message) {
        if (isTraceEnabled()) {
            logMessage("incoming message: ", message);
        }
    }

    private void logMessage(String label, Message message) {
        Objects.requireNonNull(label);
        Objects.requireNonNull(message);
        // Any exception while extracting the payload is caught and logged with only its class
        // name, so a malformed message does not break the caller; the null checks above still
        // throw.
        try {
            // Reads the payload from the object returned by cloneForRead: it moves to position 12,
            // skips one int and takes the next string as the payload text.
            final Message copy = message.cloneForRead();
            copy.setPosition(12);
            copy.extractInt();
            final String payloadJson = copy.extractStr();
            log(label + message + " payload: " + payloadJson);
        } catch (Exception exception) {
            // Если JSON не удалось разобрать как строку — лог не упал
            log(label + " logging failed: " + exception.getClass().getName());
        }
    }

    private void log(String message) {
        Common.log(PREFIX + message);
        System.out.println(PREFIX + message);
    }
}
