package com.zennenia.tc.reports.storagedevices;

import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;

import java.util.List;

/**
 * Reporter for generating storage device event logs.
 */
public class StorageDeviceEventLogReporter extends Reporter {
    private final StorageDeviceEventLogSettings settings;
    private final StorageDeviceEventLogDataLoader dataLoader;
    private final StorageDeviceEventLogReportWriterService reportWriterService;

    public StorageDeviceEventLogReporter(StorageDeviceEventLogSettings settings) {
        super();
        this.settings = settings;
        this.dataLoader = new StorageDeviceEventLogDataLoader(settings);
        this.reportWriterService = new StorageDeviceEventLogReportWriterService();
    }

    @Override
    public void generateReport() throws ReportingException {
        // Initialize the XL writer
        if (xlWriter == null) {
            beginReport(Destination.DEST_XL, "storage_devices");
        }

        // Start the report writer service
        reportWriterService.startAsyncWriter(settings, xlWriter);

        List<StorageDeviceEventLogData> batch;
        // A page shorter than the limit means the data is exhausted; an empty page is still
        // submitted, which the worker also treats as the end marker.
        do {
            // Fetch the next batch of data
            batch = dataLoader.fetchDataBatch();
            // Send the batch to the writer service
            reportWriterService.submitBatch(batch);
        } while (batch.size() == dataLoader.getQueryLimit() && !batch.isEmpty());

        // Signal the end of writing and wait for completion
        reportWriterService.signalCompletion();
        // Waits for the writer to finish before the report is closed and opened.
        reportWriterService.waitForCompletion();
        endReport();
        openReport();
    }
}
