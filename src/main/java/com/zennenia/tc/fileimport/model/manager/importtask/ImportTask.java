/*
 * Drains row messages from a shared queue and hands each non-empty row to the subclass's execute,
 * reporting progress and completion to the listener. The optional cache is loaded once before the
 * first poll.
 */
package com.zennenia.tc.fileimport.model.manager.importtask;

import com.zennenia.tc.Common;
import com.zennenia.tc.fileimport.model.core.ImportListener;
import com.zennenia.tc.fileimport.model.core.ImportMessage;
import com.zennenia.tc.fileimport.model.core.cache.ImportCache;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.usermodel.Cell;
import org.jspecify.annotations.Nullable;

public abstract class ImportTask implements Runnable {

    private final BlockingQueue<ImportMessage> rowQueue;
    private final @Nullable ImportCache importCache;
    protected final ImportListener importListener;
    /**
     * Seconds to wait for the next message; an empty queue for this long counts as end of input.
     */
    private static final int TIMEOUT_POLL_MESSAGE = 3;

    public ImportTask(BlockingQueue<ImportMessage> rowQueue, @Nullable ImportCache importCache, ImportListener importListener) {
        this.rowQueue = Objects.requireNonNull(rowQueue);
        this.importCache = importCache;
        this.importListener = Objects.requireNonNull(importListener);
    }

    @Override
    public void run() {
        try {
            if (importCache != null) {
                importCache.load();
            }
            // Starts at 1 so each reported value is the count of messages consumed so far, empty
            // rows included.
            int processed = 1;
            while (!Thread.currentThread().isInterrupted()) {
                ImportMessage row = rowQueue.poll(TIMEOUT_POLL_MESSAGE, TimeUnit.SECONDS);
                // A poll timeout, the end marker or a cancel request all finish the import
                if (row == null || row instanceof ImportMessage.CompleteMessage || importListener.shouldBeTerminated()) {
                    importListener.onComplete();
                    return;
                }
                // Fully empty rows only advance the progress counter
                if (((ImportMessage.RowMessage) row).row().stream().allMatch(Objects::isNull)) {
                    importListener.onProgress(processed++);
                } else {
                    execute(((ImportMessage.RowMessage) row).row());
                    importListener.onProgress(processed++);
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (SQLException sqlException) {
            Common.logException(sqlException);
            importListener.onComplete();
        }
    }

    protected abstract void execute(List<Cell> row);
}
