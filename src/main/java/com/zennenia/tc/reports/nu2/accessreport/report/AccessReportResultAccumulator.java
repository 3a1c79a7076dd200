package com.zennenia.tc.reports.nu2.accessreport.report;

import com.zennenia.tc.reports.nu2.accessreport.calculation.AccessResultCallback;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessInfo;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessReportRowKey;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Receives access check results from the access calculation layer and stores them in
 * the final report consumer.
 *
 * <p>It validates that each result belongs to the requested matrix, rejects duplicate
 * cells, drives progress reporting and honours cancellation.
 */
public final class AccessReportResultAccumulator implements AccessResultCallback {
    /**
     * The expected id sets define the report matrix. A result outside it, or a second result for
     * the same cell, makes the run fail.
     */
    private final Set<Integer> expectedAccessObjectIds;
    private final Set<Integer> expectedAccessPointIds;
    private final AccessReportResultConsumer resultConsumer;
    private final AccessReportCancellation cancellation;
    private final Consumer<Integer> progressConsumer;
    private final Set<AccessReportRowKey> receivedPairs = new HashSet<>();
    private final AtomicLong processedPairs = new AtomicLong();
    private final long totalPairs;

    public AccessReportResultAccumulator(
            Set<Integer> expectedAccessObjectIds,
            Set<Integer> expectedAccessPointIds,
            AccessReportResultConsumer resultConsumer,
            AccessReportCancellation cancellation,
            Consumer<Integer> progressConsumer) {
        this.expectedAccessObjectIds = Set.copyOf(Objects.requireNonNull(expectedAccessObjectIds));
        this.expectedAccessPointIds = Set.copyOf(Objects.requireNonNull(expectedAccessPointIds));
        this.resultConsumer = Objects.requireNonNull(resultConsumer);
        this.cancellation = Objects.requireNonNull(cancellation);
        this.progressConsumer = Objects.requireNonNull(progressConsumer);
        // The size is cast to long before multiplying, so large sets cannot overflow int.
        this.totalPairs = (long) expectedAccessObjectIds.size() * expectedAccessPointIds.size();
    }

    /**
     * Stores a single calculated access result after validating that it was expected
     * and not delivered twice.
     *
     * <p>Progress is updated only after the row has been accepted, so duplicate or
     * invalid messages cannot move the progress indicator forward incorrectly.
     */
    @Override
    public void onAccessInfo(
            int accessObjectId,
            int accessPointId,
            AccessInfo accessInfo
    ) throws AccessReportException, AccessReportCancelledException {
        Objects.requireNonNull(accessInfo);

        // Cancellation is checked before validation, so a cancelled run stops even on results that
        // would be invalid.
        cancellation.checkCancelled();
        validateAccessInfoForReport(accessObjectId, accessPointId);

        resultConsumer.putAccessInfo(accessObjectId, accessPointId, accessInfo);
        updateProgress();
    }

    /**
     * Verifies that one callback completes one expected matrix cell exactly once.
     */
    private void validateAccessInfoForReport(int accessObjectId, int accessPointId) throws AccessReportException {
        if (!expectedAccessObjectIds.contains(accessObjectId)) {
            throw new AccessReportException("Unexpected access_object_id in access report result: " + accessObjectId);
        }
        if (!expectedAccessPointIds.contains(accessPointId)) {
            throw new AccessReportException(
                    "Unexpected access_point_id in access report result: accessObjectId="
                            + accessObjectId
                            + ", accessPointId="
                            + accessPointId);
        }

        // The pair is marked as received before it is stored. If the consumer then throws, a retry
        // of the same cell is rejected as a duplicate.
        AccessReportRowKey pairKey = new AccessReportRowKey(accessObjectId, accessPointId);
        if (!receivedPairs.add(pairKey)) {
            throw new AccessReportException(
                    "Duplicate access report result: accessObjectId="
                            + accessObjectId
                            + ", accessPointId="
                            + accessPointId);
        }
    }

    private void updateProgress() throws AccessReportException {
        long processed = processedPairs.incrementAndGet();
        // Given the validation above, this count can exceed the total only if validation and
        // counting drift apart. It acts as a backstop.
        if (processed > totalPairs) {
            throw new AccessReportException(
                    "Received more access pairs than expected: processed=" + processed + ", total=" + totalPairs);
        }

        // An empty matrix reports 100. For example, 7 of 20 pairs gives 35, using integer
        // division.
        int progress = totalPairs == 0
                ? 100
                : (int) Math.min(100, processed * 100 / totalPairs);
        progressConsumer.accept(progress);
    }
}
