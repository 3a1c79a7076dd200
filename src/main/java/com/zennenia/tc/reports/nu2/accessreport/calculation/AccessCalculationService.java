/*
 * Runs one access calculation end to end: it obtains a fresh reply source from the supplier,
 * starts it, lets the processor do the work and closes the source whatever the outcome. Start,
 * completion, cancellation and failure are logged, and every failure leaves as a checked
 * exception.
 */
package com.zennenia.tc.reports.nu2.accessreport.calculation;

import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationRequest;
import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportCancelledException;

import java.util.Objects;
import java.util.function.Supplier;

public class AccessCalculationService {

    private final Supplier<AccessReplySource> replySourceProducer;
    private final AccessCalculationProcessor processor;
    private final AccessCalculationLog accessCalculationLog;

    public AccessCalculationService(
            Supplier<AccessReplySource> replySourceProducer,
            AccessCalculationProcessor processor,
            AccessCalculationLog accessCalculationLog
    ) {
        this.replySourceProducer = Objects.requireNonNull(replySourceProducer);
        this.processor = Objects.requireNonNull(processor);
        this.accessCalculationLog = Objects.requireNonNull(accessCalculationLog);
    }

    public void calculate(
            AccessCalculationRequest calculationRequest,
            AccessResultCallback callback
    ) throws AccessServiceException, AccessReportCancelledException {
        Objects.requireNonNull(calculationRequest);
        Objects.requireNonNull(callback);

        accessCalculationLog.logCalculationStarted(calculationRequest);
        // Resource setup is inside the try, so a null source from the supplier or a runtime error
        // on close is also caught below and reported as failure.
        try (AccessReplySource source = Objects.requireNonNull(replySourceProducer.get())) {
            // The source must be started before the processor sends tasks or polls for replies.
            source.start();
            processor.calculate(calculationRequest, source, callback);
            accessCalculationLog.logCalculationCompleted();
        } catch (AccessReportCancelledException exception) {
            accessCalculationLog.logCalculationCancelled();
            throw exception;
        } catch (AccessServiceException exception) {
            accessCalculationLog.logCalculationFailed();
            throw exception;
        } catch (RuntimeException exception) {
            // Unchecked errors are wrapped so callers only handle the two declared exceptions.
            accessCalculationLog.logCalculationFailed();
            throw new AccessServiceException("Access calculation failed", exception);
        }
    }
}
