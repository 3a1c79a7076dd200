/*
 * Writes the report on a SwingWorker background thread: it writes the head row, then takes batches
 * from a queue and writes each record as one XL row. The caller calls startAsyncWriter first, then
 * submitBatch for each page, signalCompletion and waitForCompletion, which polls the shared
 * isWriting flag every 100 ms until the worker stops.
 */
package com.zennenia.tc.reports.storagedevices;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingWorker;

class StorageDeviceEventLogReportWriterService {
    /**
     * Volatile so the waiting thread sees the worker clear it.
     */
    private volatile boolean isWriting = false;
    private final BlockingQueue<List<StorageDeviceEventLogData>> dataQueue = new LinkedBlockingQueue<>();
    private XlReportWriter xlWriter = null;

    public StorageDeviceEventLogReportWriterService() {
    }

    public void startAsyncWriter(StorageDeviceEventLogSettings settings, XlReportWriter xlWriter) {
        this.xlWriter = xlWriter;
        // Set before the worker starts, so a waitForCompletion call made right after cannot return
        // before writing begins.
        isWriting = true;

        SwingWorker<Void, List<StorageDeviceEventLogData>> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws ReportingException, XlReportWriter.EndRequest {
                try {
                    writeReportHead(settings);
                    // An empty batch marks the end of the data
                    while (isWriting) {
                        List<StorageDeviceEventLogData> batch = dataQueue.take();
                        if (batch.isEmpty()) {
                            break;
                        }
                        try {
                            writeBatchToFile(batch);
                        } catch (XlReportWriter.EndRequest endRequest) {
                            // The writer asked to end the report; any queued batches are left
                            // unwritten.
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    // Cleared on every exit path, so waitForCompletion returns even after a failed
                    // write.
                    isWriting = false;
                }
                return null;
            }
        };
        worker.execute();
    }

    public void submitBatch(List<StorageDeviceEventLogData> batch) {
        dataQueue.offer(batch);
    }

    public void signalCompletion() {
        // The empty list is the end marker the worker loop checks for.
        dataQueue.offer(new ArrayList<>());
    }

    public void waitForCompletion() {
        while (isWriting) {
            try {
                // Polls rather than joins the worker; an interrupt stops waiting while the worker
                // may still be writing.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private void writeBatchToFile(List<StorageDeviceEventLogData> batch) throws ReportingException, XlReportWriter.EndRequest {
        for (StorageDeviceEventLogData data : batch) {
            writeRowsToReportFile(data);
        }
    }

    private void writeRowsToReportFile(StorageDeviceEventLogData logData) throws ReportingException, XlReportWriter.EndRequest {
        // Each field fills the template cell of that key, with the employee name going to
        // ACCESSOBJECT.
        xlWriter.beginRow("ROW");
        xlWriter.setValue("DATE", logData.date);
        xlWriter.setValue("TIME", logData.time);
        xlWriter.setValue("ACTION", logData.event);
        xlWriter.setValue("DEVICE", logData.storageDevice);
        xlWriter.setValue("DEVICEOBJECT", logData.storageDeviceObject);
        xlWriter.setValue("ACCESSOBJECT", logData.emp);
        xlWriter.endRow();
    }

    /**
     * The head row holds the creation time and the report period bounds.
     */
    private void writeReportHead(StorageDeviceEventLogSettings settings) throws ReportingException, XlReportWriter.EndRequest {
        Date now = new Date();
        xlWriter.beginRow("HEAD");
        xlWriter.setValue("CREATION", Common.dateToStr(now));
        xlWriter.setValue("DATEBEGIN", Common.dateToStr(settings.startDate));
        xlWriter.setValue("DATEEND", Common.dateToStr(settings.endDate));
        xlWriter.endRow();
    }
}
