/*
 * Drives an access calculation over an already started reply source by splitting the request into
 * one task per access object and finishing each task before the next. For each task it sends the
 * task, polls for replies, checks that each reply and each pair result belong to that task, and
 * hands each accepted result to the callback. A task ends only once every expected access point
 * has been seen. Any mismatch, timeout, asynchronous source failure or callback failure stops the
 * whole calculation with an exception.
 */
package com.zennenia.tc.reports.nu2.accessreport.calculation;

import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationReply;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationRequest;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationTask;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessPairResult;
import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportCancelledException;
import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportException;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Обработчик расчёта аксессибилити.
 * <p>
 * Класс не открывает соединение и не печатает результат. Он получает источник reply и callback с уже
 * разобранными access_info.
 * </p>
 */
public final class AccessCalculationProcessor {

    /**
     * Limit on waiting for one reply; the clock restarts for each reply, not once for the whole
     * task.
     */
    public static final Duration DEFAULT_REPLY_TIMEOUT = Objects
            .requireNonNull(Duration.ofMinutes(15));

    /**
     * Upper bound on a single poll call; between polls the source's asynchronous failure is
     * checked again.
     */
    public static final Duration DEFAULT_REPLY_POLL_INTERVAL = Objects
            .requireNonNull(Duration.ofMillis(500));

    private final AccessCalculationLog log;
    private final Duration replyTimeout;
    private final Duration replyPollInterval;

    public AccessCalculationProcessor(
            AccessCalculationLog log,
            Duration replyTimeout,
            Duration replyPollInterval
    ) {
        this.log = Objects.requireNonNull(log);
        this.replyTimeout = Objects.requireNonNull(replyTimeout);
        this.replyPollInterval = Objects.requireNonNull(replyPollInterval);
    }

    public void calculate(
            AccessCalculationRequest calculationRequest,
            AccessReplySource source,
            AccessResultCallback callback
    ) throws AccessServiceException, AccessReportCancelledException {
        Objects.requireNonNull(calculationRequest);
        Objects.requireNonNull(source);
        Objects.requireNonNull(callback);
        final AccessCalculationTaskPlanner planner
                = new AccessCalculationTaskPlanner(calculationRequest);
        final AccessCalculationTask task = planner.next();
        AccessCalculationTask activeTask = task;
        // The planner returns null once every access object has had its task; tasks run one at a
        // time, so replies are only matched against the current one.
        while (activeTask != null) {
            processOneTask(activeTask, source, callback);
            activeTask = planner.next();
        }
    }

    private void processOneTask(
            AccessCalculationTask task,
            AccessReplySource source,
            AccessResultCallback callback
    ) throws AccessServiceException, AccessReportCancelledException {

        final Set<Integer> receivedAccessPointIds = new LinkedHashSet<>();
        // Duplicate ids in the task's list collapse here, so each distinct access point needs
        // exactly one result.
        final Set<Integer> expectedAccessPointIds = new LinkedHashSet<>(task.accessPointIds());
        // With no access points there is nothing to wait for, so the task is not even sent.
        if (expectedAccessPointIds.isEmpty()) {
            return;
        }

        log.logOutgoingTask(task);
        source.send(task);

        // Loops until all expected points are received; with expected {1,2,3}, a reply with
        // results for 1 and 2 leaves 3 pending and another reply is awaited.
        while (!receivedAccessPointIds.containsAll(expectedAccessPointIds)) {
            final AccessCalculationReply reply
                    = waitReply(task, receivedAccessPointIds, expectedAccessPointIds, source);
            log.logIncomingReply(reply);
            validateReplyForCurrentTask(reply, task);
            for (AccessPairResult result : reply.results()) {
                // Each result is validated before the callback sees it and marked received only
                // afterwards; results earlier in the same reply are already delivered when a later
                // one fails.
                validateResultForCurrentTask(result, task, expectedAccessPointIds,
                        receivedAccessPointIds);
                emitAccessInfo(result, callback);
                receivedAccessPointIds.add(result.accessPointId());
            }
        }
    }

    private void validateReplyForCurrentTask(
            AccessCalculationReply reply,
            AccessCalculationTask currentTask
    ) throws AccessServiceException {

        if (!Objects.equals(currentTask.reportDate(), reply.reportDate())) {
            throw new AccessServiceException(
                    "Unexpected access reply report_date: expected=" + currentTask.reportDate()
                            + ", actual=" + reply.reportDate()
                            + ", accessObjectId=" + reply.accessObjectId());
        }
        if (reply.accessObjectId() != currentTask.accessObjectId()) {
            throw new AccessServiceException(
                    "Access reply does not match current task: expected accessObjectId="
                            + currentTask.accessObjectId()
                            + ", actual=" + reply.accessObjectId());
        }
        // An empty reply would add nothing to the received set, so it is treated as a protocol
        // error rather than waited out.
        if (reply.results().isEmpty()) {
            throw new AccessServiceException(
                    "Protocol violation: empty access calculation reply for accessObjectId="
                            + reply.accessObjectId());
        }
    }

    private void validateResultForCurrentTask(
            AccessPairResult result,
            AccessCalculationTask task,
            Set<Integer> expectedAccessPointIds,
            Set<Integer> receivedAccessPointIds
    ) throws AccessServiceException {
        if (result.accessObjectId() != task.accessObjectId()) {
            throw new AccessServiceException(
                    "Unexpected accessObjectId in pair result: expected="
                            + task.accessObjectId()
                            + ", actual=" + result.accessObjectId());
        }
        if (!expectedAccessPointIds.contains(result.accessPointId())) {
            throw new AccessServiceException(
                    "Unexpected accessPointId in pair result: accessObjectId="
                            + result.accessObjectId()
                            + ", accessPointId=" + result.accessPointId());
        }
        // A repeat of an id already received, in this reply or an earlier one, fails here; replies
        // [1,2] then [2,3] fail on 2.
        if (receivedAccessPointIds.contains(result.accessPointId())) {
            throw new AccessServiceException(
                    "Duplicate accessPointId in calculation reply: accessObjectId="
                            + result.accessObjectId()
                            + ", accessPointId=" + result.accessPointId());
        }
    }

    private AccessCalculationReply waitReply(
            AccessCalculationTask task,
            Set<Integer> receivedAccessPointIds,
            Set<Integer> expectedAccessPointIds,
            AccessReplySource source
    ) throws AccessServiceException {
        final long deadline = System.nanoTime() + replyTimeout.toNanos();

        while (true) {
            // Checked before every poll so a failure reported by the source surfaces without
            // waiting for the timeout.
            source.throwAsyncFailureIfExists();
            final long remainingMillis
                    = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            // Conversion to milliseconds truncates, so less than one millisecond left already
            // counts as timed out.
            if (remainingMillis <= 0) {
                throw new AccessServiceException(
                        "Timeout while waiting access info for accessObjectId="
                                + task.accessObjectId()
                                + ", reportDate=" + task.reportDate()
                                + ", received=" + receivedAccessPointIds.size()
                                + ", expected=" + expectedAccessPointIds.size());
            }
            // Waits at most the shorter of the remaining time and the poll interval; 300 ms left
            // with a 500 ms interval polls for 300 ms.
            final Duration pollTimeout = Objects
                    .requireNonNull(Duration.ofMillis(Math.min(remainingMillis,
                            replyPollInterval.toMillis())));
            final AccessCalculationReply reply = source.poll(pollTimeout);
            // A null reply means the poll ended empty, so the loop rechecks failure and the
            // deadline.
            if (reply != null) {
                return reply;
            }
        }
    }

    private void emitAccessInfo(AccessPairResult result, AccessResultCallback callback)
            throws AccessServiceException, AccessReportCancelledException {
        // AccessReportException and unchecked exceptions from the callback are wrapped as
        // AccessServiceException with the original as cause, ending the calculation.
        try {
            callback.onAccessInfo(result.accessObjectId(), result.accessPointId(),
                    result.accessInfo());
        } catch (AccessReportException | RuntimeException exception) {
            throw new AccessServiceException("Access calculation aborted by callback", exception);
        }
    }
}
