/*
 * Holds the tab's state and turns user actions into new immutable ViewState values, notifying the
 * view after each change through StateListener. update() loads the archive list from
 * UpgradeService and records it as the save point that rollback() restores. addData and removeData
 * only mark rows as PERSIST or REMOVE; commit() sends those marks to the service on an I/O
 * executor, reporting per-file results through ProgressListener. Service results are handled on
 * the UI executor before any state is changed, so currentState is only written from the UI side.
 */
package com.zennenia.tc.param.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.upgrade.UpgradeService;
import com.zennenia.tc.hwtab.upgrade.model.request.RemoveFilesRequest;
import com.zennenia.tc.hwtab.upgrade.model.request.UploadFileRequest;
import com.zennenia.tc.hwtab.upgrade.model.response.GetFilesResponse;
import com.zennenia.tc.hwtab.upgrade.model.response.RemoveFilesResponse;
import com.zennenia.tc.hwtab.upgrade.model.response.RemoveFilesResultItem;
import com.zennenia.tc.hwtab.upgrade.model.response.UploadFileResponse;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import static com.zennenia.tc.Common.logException;
import static com.zennenia.tc.Common.logMethod;
import static com.zennenia.tc.param.hw.HwParamTabHelper.getDefaultViewState;
import static java.util.Objects.requireNonNull;

class HwParamTabViewModel {
    /**
     * Upload size limit in megabytes; validateFile shifts it to bytes.
     */
    private static final int MAX_FILE_LENGTH = 60;
    private static final String EXTENSION_FILTER = "zip";

    private final UpgradeService upgradeService;
    private final StateListener stateListener;
    private final FileSupplier fileSupplier;
    private final ProgressListener progressListener;
    private final ExtraInfoConsumer extraInfoConsumer;
    private final ErrorConsumer errorConsumer;

    private final Executor commitExecutor;

    private ViewState currentState;
    /**
     * State of the last successful load; rollback() returns to it.
     */
    private ViewState savePoint;

    HwParamTabViewModel(UpgradeService upgradeService,
                        StateListener stateListener,
                        FileSupplier fileSupplier,
                        ProgressListener progressListener,
                        ExtraInfoConsumer extraInfoConsumer,
                        ErrorConsumer errorConsumer) {
        this.upgradeService = requireNonNull(upgradeService);
        this.stateListener = requireNonNull(stateListener);
        this.fileSupplier = requireNonNull(fileSupplier);
        this.progressListener = requireNonNull(progressListener);
        this.extraInfoConsumer = requireNonNull(extraInfoConsumer);
        this.errorConsumer = requireNonNull(errorConsumer);

        // Commit work blocks on each service call, so it runs on an I/O-bound executor, not the UI
        // thread.
        this.commitExecutor = ExecutorProvider.ioBound();

        this.currentState = getDefaultViewState();
        // Until the first successful update, rollback() returns to the empty loading state.
        this.savePoint = currentState;
    }

    /**
     * Update state exclusively with data from the upgrade service
     */
    void update() {
        // Shows the progress card and clears rows while loading, which also disables all buttons
        // in the view.
        ViewState loadingState = new ViewState(
                ViewState.ActiveCard.PROGRESS,
                false,
                Collections.emptyList(),
                Collections.emptyList()
        );
        setState(loadingState, ActionType.UPDATE);

        // Completion is handled on the UI executor, so setState and the view callbacks run there.
        getFiles().whenCompleteAsync((result, error) -> {
            if (error != null) {
                logException(error);
                // The reported text is the message of the failure's cause, not of the failure
                // itself.
                String errorMessage = error.getCause().getMessage();
                errorConsumer.consume(errorMessage);
                // On failure, the data card is shown empty with isError set, which keeps the
                // buttons disabled until a later update succeeds.
                ViewState newState = new ViewState(
                        ViewState.ActiveCard.DATA,
                        true,
                        Collections.emptyList(),
                        Collections.emptyList()
                );
                setState(newState, ActionType.UPDATE);
            }
            if (result != null) {
                ViewState newState = new ViewState(
                        ViewState.ActiveCard.DATA,
                        false,
                        result,
                        Collections.emptyList()
                );
                setState(newState, ActionType.UPDATE);
                // Only a successful load becomes the save point; a failed load leaves the previous
                // one in place.
                savePoint = newState;
            }
        }, ExecutorProvider.uiAsync());
    }

    /**
     * Allows user select new files to upload.
     * Adds selected files to view model table
     */
    void addData() {
        // Existing rows keep their order and new files are appended; nothing is deduplicated, so
        // picking the same file twice gives two rows.
        var oldDataList = currentState.viewDataList().stream();
        var newDataList = fileSupplier.supplyFiles(EXTENSION_FILTER)
                .stream()
                .filter(this::validateFile)
                .map(HwParamTabHelper::getViewData);

        var combinedDataList = Stream.concat(oldDataList, newDataList).toList();

        // The selection is carried over unchanged.
        ViewState newState = currentState.withViewDataList(combinedDataList);
        setState(newState, ActionType.ADD);
    }

    /**
     * Marks selected data to remove; selected data not yet uploaded is dropped
     */
    void removeData() {
        Collection<ViewData> selectedDataList = currentState.selectedData();

        Collection<ViewData> newDataList = new ArrayList<>();
        Collection<ViewData> currentDataList = currentState.viewDataList();
        for (ViewData oldData: currentDataList) {
            // Selected rows queued for upload are simply dropped, and all other selected rows are
            // kept but marked REMOVE. For example, selecting one PERSIST row and one NOT_CHANGE
            // row drops the first and keeps the second as REMOVE.
            if (selectedDataList.contains(oldData)) {
                if (oldData.persistingState() != ViewData.PersistingState.PERSIST) {
                    ViewData newData = oldData.withPersistingState(ViewData.PersistingState.REMOVE);
                    newDataList.add(newData);
                }
            } else {
                newDataList.add(oldData);
            }
        }

        ViewState newState = currentState.withViewDataList(newDataList);
        setState(newState, ActionType.REMOVE);
    }

    /**
     * Handles user selection action in data grid
     */
    void selectData(Collection<ViewData> selected) {
        // Only the selection changes; the view skips reloading the table for SELECT actions.
        ViewState newState = currentState.withSelectedData(selected);
        setState(newState, ActionType.SELECT);
    }

    /**
     * Consume options from ViewData user has selected
     */
    void getExtraInfo() {
        Collection<ViewData> selected = currentState.selectedData();
        if (selected.size() != 1) {
            // The view enables the extra-info button only for a single selection, so any other
            // size here is treated as an illegal state.
            throw new IllegalStateException("invalid selection (size " + selected.size() + ")");
        }
        Map<String, String> extraInfo = selected.iterator().next().options();
        extraInfoConsumer.consume(extraInfo);
    }

    /**
     * Apply updated grid state through the upgrade service.
     */
    void commit() {
        // Rows marked PERSIST are uploaded and rows marked REMOVE are removed; unchanged rows are
        // not sent.
        Collection<ViewData> dataToAdd = getDataToAdd();
        Collection<ViewData> dataToRemove = getDataToRemove();
        Collection<ViewData> files = Stream.concat(dataToAdd.stream(), dataToRemove.stream()).toList();

        if (files.isEmpty()) {
            logMethod("nothing to commit");
            return;
        }
        // The tracker must get its per-file entries before any worker callback can report on them.
        progressListener.onCreate(files);
        // Removals run before uploads in one background task, and each service call is joined, so
        // files are handled one at a time.
        CompletableFuture.runAsync(() -> {
            removeFiles(dataToRemove);
            addFiles(dataToAdd);
        }, commitExecutor).whenCompleteAsync((result, error) -> {
            if (error != null) {
                logException(error);
                String errorMessage = error.getCause().getMessage();
                errorConsumer.consume(errorMessage);
                // A thrown failure marks every file in this commit as failed, including files that
                // may already have completed.
                files.forEach(data -> progressListener.onError(data, errorMessage));
                ViewState newState = new ViewState(
                        ViewState.ActiveCard.DATA,
                        true,
                        Collections.emptyList(),
                        Collections.emptyList()
                );
                setState(newState, ActionType.UPDATE);
            }
        }, ExecutorProvider.uiAsync());
        // The tracker is shown after the task is scheduled, while it runs.
        progressListener.onStart();
    }

    void rollback() {
        // Restores the last loaded list with its original marks and selection, and the view
        // reloads the table from it.
        setState(savePoint, ActionType.ROLLBACK);
    }

    ViewState getState() {
        return currentState;
    }

    /**
     * The listener is called synchronously, so the view reads the new state during this call.
     */
    private void setState(ViewState newState, ActionType actionType) {
        currentState = newState;
        stateListener.onStateChange(actionType);
    }

    private List<ViewData> getDataToAdd() {
        return currentState.viewDataList().stream()
                .filter(data -> data.persistingState() == ViewData.PersistingState.PERSIST)
                .toList();
    }

    private List<ViewData> getDataToRemove() {
        return currentState.viewDataList().stream()
                .filter(data -> data.persistingState() == ViewData.PersistingState.REMOVE)
                .toList();
    }

    private CompletableFuture<List<ViewData>> getFiles() {
        return upgradeService.getFiles()
                .thenApply(GetFilesResponse::mcuArchiveList)
                .thenApply(list -> list.stream().map(HwParamTabHelper::getViewData).toList());
    }

    private void addFiles(Collection<ViewData> dataList) {
        for (ViewData viewData: dataList) {
            UploadFileRequest request = HwParamTabHelper.getUploadRequest(viewData);
            // Blocks the commit worker until this upload finishes; a failed result code is
            // reported for that file and the loop moves on.
            UploadFileResponse response = upgradeService.uploadFile(request).join();
            if (response.resultCode().isOk()) {
                progressListener.onComplete(viewData, response.resultCode().getResultCodeString());
            } else {
                String message = response.resultCode().getResultCodeString();
                progressListener.onError(viewData, message);
            }
        }
    }

    private void removeFiles(Collection<ViewData> dataList) {
        if (dataList.isEmpty()) {
            return;
        }

        Map<String, ViewData> dataMap = new HashMap<>();
        // Results come back by archive name, so rows are indexed by file name to find the matching
        // row for each result item.
        dataList.forEach(data -> dataMap.put(data.fileName(), data));

        RemoveFilesRequest request = HwParamTabHelper.getRemoveRequest(dataList);
        RemoveFilesResponse response = upgradeService.removeFiles(request).join();
        for (RemoveFilesResultItem item: response.resultItems()) {
            ViewData viewData = dataMap.get(item.mcuArchiveName());
            if (item.result().isOk()) {
                progressListener.onComplete(viewData, item.result().getResultCodeString());
            } else {
                String message = item.result().getResultCodeString();
                progressListener.onError(viewData, message);
            }
        }
    }

    private boolean validateFile(File file) {
        try {
            // MAX_FILE_LENGTH is given in megabytes
            if (file.length() <= (MAX_FILE_LENGTH << 20)) {
                return true;
            }
            String errorMessage = Common.getStr("HwParamTab.Error.MaxFileLength", MAX_FILE_LENGTH, file.getName());
            errorConsumer.consume(errorMessage);
        } catch (SecurityException ex) {
            logException(ex);
        }
        return false;
    }

    /**
     * Told which kind of action produced the new state, so the view can skip work such as table
     * reloads for SELECT.
     */
    interface StateListener {
        void onStateChange(ActionType actionType);
    }

    interface FileSupplier {
        /**
         * Returns the files the user picked for the given extension; an empty collection adds
         * nothing.
         */
        Collection<? extends File> supplyFiles(String extension);
    }

    /**
     * Called in the order onCreate, onStart, then per-file onComplete or onError; onComplete and
     * onError may arrive from the commit worker thread.
     */
    interface ProgressListener {
        void onCreate(Collection<ViewData> dataList);
        void onStart();
        void onProgress(ViewData viewData, int progress);
        void onComplete(ViewData viewData, String message);
        void onError(ViewData viewData, String error);
    }

    interface ExtraInfoConsumer {
        void consume(Map<String, String> info);
    }

    interface ErrorConsumer {
        void consume(String error);
    }
}
