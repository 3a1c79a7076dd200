/*
 * Runs one file import as a producer and consumer pair on the I/O-bound executor: the file reader
 * pushes row messages into a bounded queue while an import task from the task creator drains it.
 * The calling thread waits until the import task finishes, and a failure of that task is logged
 * and rethrown as an unchecked exception.
 */
package com.zennenia.tc.fileimport.model.manager;

import com.zennenia.tc.Common;
import com.zennenia.tc.fileimport.model.core.ImportListener;
import com.zennenia.tc.fileimport.model.core.ImportMessage;
import com.zennenia.tc.fileimport.model.core.config.ImportConfig;
import com.zennenia.tc.fileimport.model.core.creator.ImportTaskCreator;
import com.zennenia.tc.fileimport.model.core.filereader.ApachePoiService;
import com.zennenia.tc.fileimport.model.core.filereader.TableColumn;
import com.zennenia.tc.fileimport.model.core.importrules.ImportRule;
import com.zennenia.tc.fileimport.model.manager.importtask.ImportTask;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

public class ImportManager {

    private final ImportRule importRule;
    private final ImportConfig importConfig;
    private final BlockingQueue<ImportMessage> rowQueue;
    /**
     * Caps the rows held between reader and task at 100; the queue is created once per manager and
     * shared by every call to importTask.
     */
    private static final int CAPACITY_ROW_QUEUE = 100;
    private final ApachePoiService fileReader;
    private final List<TableColumn> headers;
    private final ImportListener importListener;
    private final ImportTaskCreator importTaskCreator;

    public ImportManager(ImportRule importRule,
                         ImportListener importListener,
                         List<TableColumn> headers,
                         ImportConfig importConfig,
                         ApachePoiService fileReader,
                         ImportTaskCreator importTaskCreator) {
        this.importRule = Objects.requireNonNull(importRule);
        this.importListener = Objects.requireNonNull(importListener);
        this.headers = Objects.requireNonNull(headers);
        this.importConfig = Objects.requireNonNull(importConfig);
        this.fileReader = Objects.requireNonNull(fileReader);
        this.rowQueue = new LinkedBlockingQueue<>(CAPACITY_ROW_QUEUE);
        this.importTaskCreator = Objects.requireNonNull(importTaskCreator);
    }

    public void importTask() {
        // The reader fills the queue in the background while the import task consumes it
        ExecutorProvider.ioBound().execute(() -> {
            try {
                fileReader.readRowsToQueue(rowQueue, headers, importListener);
            } catch (IOException | InterruptedException e1) {
                Common.logException(e1);
                throw new RuntimeException(e1);
            }
        });

        try {
            // The task receives the same queue the reader fills, so the two exchange data only
            // through rowQueue and the shared listener.
            ImportTask importTask = importTaskCreator.createImportTask(importConfig, importRule, importListener, rowQueue);
            // get blocks until the task's run returns; ExecutionException wraps anything run
            // threw, and InterruptedException means the caller was interrupted while waiting.
            ExecutorProvider.ioBound().submit(importTask).get();
        } catch (InterruptedException | ExecutionException e) {
            Common.logException(e);
            throw new RuntimeException(e);
        }
    }
}
