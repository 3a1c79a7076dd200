/*
 * Progress dialog that runs one file import and receives its callbacks as an ImportListener. The
 * factory builds the dialog, applies cancel, log and auto-close settings, then calls start.
 * progressProcess creates an ImportManager with this dialog as its listener and runs importTask.
 * The manager then reports the total row count, progress, errors and completion back here.
 * Cancellation reaches the import through shouldBeTerminated.
 */
package com.zennenia.tc.fileimport.presentation.progress;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.fileimport.model.core.ImportListener;
import com.zennenia.tc.fileimport.model.core.config.ImportConfig;
import com.zennenia.tc.fileimport.model.core.creator.ImportTaskCreator;
import com.zennenia.tc.fileimport.model.core.filereader.ApachePoiService;
import com.zennenia.tc.fileimport.model.core.filereader.TableColumn;
import com.zennenia.tc.fileimport.model.core.importrules.ImportRule;
import com.zennenia.tc.fileimport.model.manager.ImportManager;

import java.util.List;

import javax.swing.JDialog;

public class ImportProgressDialog extends ProgressDialog implements ImportListener {
    private final ImportRule importRule;
    private final List<TableColumn> headers;
    private final ImportConfig importConfig;
    private final ApachePoiService fileReader;
    /**
     * Zero until setTotalRowsCount is called; onProgress divides by it, so a zero count gives
     * Infinity or NaN rather than an exception.
     */
    private int totalRowsCount;
    
    public ImportProgressDialog(JDialog ownerDialog,
                                final String title, final ImportRule importRule,
                                final List<TableColumn> headers,
                                final ImportConfig importConfig,
                                final ApachePoiService fileReader) {
        super(ownerDialog, title);
        this.importRule = importRule;
        this.headers = headers;
        this.importConfig = importConfig;
        this.fileReader = fileReader;
    }
    
    public static void of(JDialog ownerDialog,
                          final String title,
                          final ImportRule guestImportRule,
                          final List<TableColumn> headers,
                          final ImportConfig importConfig,
                          final ApachePoiService fileReader) {
        ImportProgressDialog importProgressDialog = new ImportProgressDialog(ownerDialog, title,
            guestImportRule, headers, importConfig, fileReader);
        // Settings are applied before start so that cancel, log field and auto-close are in place
        // while the import runs.
        importProgressDialog.initDialog();
        importProgressDialog.start();
    }
    
    private void initDialog() {
        setCancelable(true, null);
        setCancelButtonText(Common.getStr("PersonalTab.Import.Dialog.Cancel"));
        setTextFieldVisible(true);
        setTextFieldTitle(Common.getStr("PersonalTab.Import.Dialog.LogTitle"));
        // Auto-close is the default for a clean run; onLogError switches it off.
        setCloseAfterCompletion(true);
    }
    
    @Override
    protected void progressProcess() {
        // A fresh manager and task creator are built for each run, sharing this dialog's rule,
        // headers, config and reader.
        ImportManager importManager = new ImportManager(
                importRule,
                this,
                headers,
                importConfig,
                fileReader,
                new ImportTaskCreator()
        );
        
        importManager.importTask();
    }
    
    @Override
    public void onLogError(String message) {
        addLogLine(message);
        // After any logged error the dialog stays open when the import finishes, so the log can
        // still be read.
        setCloseAfterCompletion(false);
    }
    
    @Override
    public void onProgress(int processed) {
        // The cast to double avoids integer division. For example, 250 of 1000 rows gives 250 /
        // 1000 * 100 = 25.0, where integer arithmetic would give 0.
        setProgressValue(
                (double) processed / this.totalRowsCount * 100
        );
    }
    
    @Override
    public void onComplete() {
        // Completion always shows 100 percent, whatever the last reported row count was.
        setProgressValue(100.0);
    }
    
    @Override
    public void setTotalRowsCount(final int totalRowsCount) {
        this.totalRowsCount = totalRowsCount;
    }
    
    @Override
    public boolean shouldBeTerminated() {
        // Passes the dialog's termination flag to the import so it can stop when the user cancels.
        return this.toBeTerminated();
    }
}
