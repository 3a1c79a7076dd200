/*
 * Sends upgrade-related requests to the server: listing versions and files, uploading and removing
 * files, and starting upgrades. Each request method builds a message with UpgradeServiceHelper and
 * runs the exchange on the IO-bound executor. It turns the reply into a response object, or fails
 * the returned future when no reply comes. Listeners sit in one set shared by all instances and
 * receive progress, results and errors from two async server endpoints, from the MCU upgrade and
 * from connection-state changes. The first constructor call registers those server callbacks once,
 * so an instance must exist before listeners are added.
 */
package com.zennenia.tc.hwtab.upgrade;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.hwtab.upgrade.exception.UpgradeServiceFileException;
import com.zennenia.tc.hwtab.upgrade.exception.UpgradeServiceMessageException;
import com.zennenia.tc.hwtab.upgrade.exception.UpgradeServiceServerException;
import com.zennenia.tc.hwtab.upgrade.model.request.GetVersionsRequest;
import com.zennenia.tc.hwtab.upgrade.model.request.RemoveFilesRequest;
import com.zennenia.tc.hwtab.upgrade.model.request.UpgradeRequestMcu;
import com.zennenia.tc.hwtab.upgrade.model.request.UpgradeRequestVersion;
import com.zennenia.tc.hwtab.upgrade.model.request.UploadFileRequest;
import com.zennenia.tc.hwtab.upgrade.model.response.GetFilesResponse;
import com.zennenia.tc.hwtab.upgrade.model.response.GetVersionsResponse;
import com.zennenia.tc.hwtab.upgrade.model.response.RemoveFilesResponse;
import com.zennenia.tc.hwtab.upgrade.model.response.UpgradeProgress;
import com.zennenia.tc.hwtab.upgrade.model.response.UpgradeResult;
import com.zennenia.tc.hwtab.upgrade.model.response.UploadFileResponse;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import static com.zennenia.tc.Common.logException;
import static com.zennenia.tc.Common.logMethod;

public final class UpgradeServiceImpl implements UpgradeService {
    /**
     * Message ids passed to addAsyncListener in initialize; async messages with these ids are
     * routed to onUpgradeProgress and onUpgradeComplete.
     */
    private static final int UPGRADE_PROGRESS_ENDPOINT = 344;
    private static final int UPGRADE_RESULT_ENDPOINT = 430;

    /**
     * Fallback timeouts in milliseconds (300000 is five minutes, 60000 one minute), used when the
     * configured value is zero or negative.
     */
    private static final int UPGRADE_TIMEOUT_MCU = 300000;
    private static final int UPLOAD_FILE_TIMEOUT = 60000;

    /**
     * Shared by every instance and assigned only in initialize, so it is null until the first
     * constructor finishes. Its keys are held weakly, so a listener with no other strong reference
     * can drop out without removeUpgradeListener being called.
     */
    private static Set<UpgradeListener> upgradeListeners;

    private static boolean isInitialized = false;

    public UpgradeServiceImpl() {
        // Locking on the class makes the check and the set atomic, so two instances built at once
        // still register the server callbacks only once; isInitialized is read and written only
        // inside this lock.
        synchronized (UpgradeServiceImpl.class) {
            if (!isInitialized) {
                initialize();
                isInitialized = true;
            }
        }
    }

    @Override
    public CompletableFuture<GetVersionsResponse> getVersions(GetVersionsRequest request) {
        logMethod("request: " + request);
        Objects.requireNonNull(request);

        // Exceptions thrown inside the task complete the future exceptionally instead of reaching
        // the caller of getVersions.
        return CompletableFuture.supplyAsync(
                () -> {
                    try {
                        Message reqMsg = UpgradeServiceHelper.getRequestMessage(request);
                        Message replyMsg = ServerRequestor.request(reqMsg);
                        // A null reply is logged as a timeout; the server exception thrown here is
                        // not caught below, so logException only records failures from building or
                        // parsing messages.
                        if (replyMsg == null) {
                            logMethod("timeout exceed");
                            throw new UpgradeServiceServerException();
                        }

                        GetVersionsResponse response = UpgradeServiceHelper.extractGetVersionsResult(replyMsg);
                        logMethod("response: " + response);
                        return response;
                    } catch (UpgradeServiceMessageException ex) {
                        logException(ex);
                        throw ex;
                    }
                },
                ExecutorProvider.ioBound()
        );
    }

    @Override
    public CompletableFuture<Void> upgrade(UpgradeRequestVersion request) {
        logMethod("request: " + request);
        Objects.requireNonNull(request);

        return CompletableFuture.runAsync(
                () -> {
                    try {
                        Message reqMsg = UpgradeServiceHelper.getRequestMessage(request);
                        // The future completes once the message is handed off; progress and the
                        // final result reach listeners later through the endpoints registered in
                        // initialize, not through this future.
                        Server.get().sendAsync(reqMsg);
                    } catch (UpgradeServiceMessageException ex) {
                        logException(ex);
                        throw ex;
                    }
                },
                ExecutorProvider.ioBound()
        );
    }

    @Override
    public CompletableFuture<UpgradeResult> upgrade(UpgradeRequestMcu request) {
        logMethod("request: " + request);
        Objects.requireNonNull(request);

        // The timeout is read once, on the calling thread, before the task is queued; a configured
        // 0 or -1 falls back to 300000 ms, while 120000 is used as is.
        int confTimeout = Configuration.get().getValueInt("UploadFileOperation.TimeoutMs");
        int reqTimeout = confTimeout > 0 ? confTimeout : UPGRADE_TIMEOUT_MCU;

        return CompletableFuture.supplyAsync(
                () -> {
                    try {
                        Message reqMsg = UpgradeServiceHelper.getRequestMessage(request);
                        Message replyMsg = ServerRequestor.request(reqMsg, reqTimeout);
                        if (replyMsg == null) {
                            logMethod("timeout exceed");
                            throw new UpgradeServiceServerException();
                        }

                        UpgradeResult upgradeResult = UpgradeServiceHelper.extractUpgradeResultSync(replyMsg);
                        logMethod("response: " + upgradeResult);
                        // Listeners get the result on the executor thread before the future
                        // completes with the same object.
                        notifyUpgradeListeners(upgradeResult);
                        return upgradeResult;
                    } catch (UpgradeServiceMessageException ex) {
                        logException(ex);
                        throw ex;
                    }
                },
                ExecutorProvider.ioBound()
        );
    }

    @Override
    public CompletableFuture<UploadFileResponse> uploadFile(UploadFileRequest request) {
        logMethod("request: " + request);
        Objects.requireNonNull(request);

        // Same fallback rule as the MCU upgrade but with its own key, so an unset or non-positive
        // value gives 60000 ms.
        int confTimeout = Configuration.get().getValueInt("UpgradeServiceImpl.UploadFile.TimeoutMs");
        int reqTimeout = confTimeout > 0 ? confTimeout : UPLOAD_FILE_TIMEOUT;

        return CompletableFuture.supplyAsync(
                () -> {
                    try {
                        Message reqMsg = UpgradeServiceHelper.getRequestMessage(request);
                        Message replyMsg = ServerRequestor.request(reqMsg, reqTimeout);
                        if (replyMsg == null) {
                            logMethod("timeout exceed");
                            throw new UpgradeServiceServerException();
                        }

                        UploadFileResponse response = UpgradeServiceHelper.extractUploadFileResponse(replyMsg);
                        logMethod("response: " + response);
                        return response;
                    } catch (UpgradeServiceMessageException | UpgradeServiceFileException ex) {
                        logException(ex);
                        throw ex;
                    }
                },
                ExecutorProvider.ioBound()
        );
    }

    @Override
    public CompletableFuture<GetFilesResponse> getFiles() {
        logMethod("");

        return CompletableFuture.supplyAsync(
                () -> {
                    try {
                        // This request takes no caller input, so its message comes from a
                        // dedicated helper and there is no null check.
                        Message reqMsg = UpgradeServiceHelper.getRequestMessageGetFiles();
                        Message replyMsg = ServerRequestor.request(reqMsg);
                        if (replyMsg == null) {
                            logMethod("timeout exceed");
                            throw new UpgradeServiceServerException();
                        }

                        GetFilesResponse response = UpgradeServiceHelper.extractGetFilesResponse(replyMsg);
                        logMethod("response: " + response);
                        return response;
                    } catch (UpgradeServiceMessageException ex) {
                        logException(ex);
                        throw ex;
                    }
                },
                ExecutorProvider.ioBound()
        );
    }

    @Override
    public CompletableFuture<RemoveFilesResponse> removeFiles(RemoveFilesRequest request) {
        logMethod("request: " + request);
        Objects.requireNonNull(request);

        return CompletableFuture.supplyAsync(
                () -> {
                    try {
                        Message reqMsg = UpgradeServiceHelper.getRequestMessage(request);
                        Message replyMsg = ServerRequestor.request(reqMsg);
                        if (replyMsg == null) {
                            logMethod("timeout exceed");
                            throw new UpgradeServiceServerException();
                        }

                        RemoveFilesResponse response = UpgradeServiceHelper.extractRemoveFilesResponse(replyMsg);
                        logMethod("response: " + response);
                        return response;
                    } catch (UpgradeServiceMessageException ex) {
                        logException(ex);
                        throw ex;
                    }
                },
                ExecutorProvider.ioBound()
        );
    }

    @Override
    public void addUpgradeListener(UpgradeListener upgradeListener) {
        Objects.requireNonNull(upgradeListener);
        // Adding the same listener twice has no extra effect; the caller must keep its own
        // reference, since the set holds listeners weakly.
        upgradeListeners.add(upgradeListener);
    }

    @Override
    public void removeUpgradeListener(UpgradeListener upgradeListener) {
        Objects.requireNonNull(upgradeListener);
        upgradeListeners.remove(upgradeListener);
    }

    /**
     * Runs on the thread the server uses for async messages. A parse failure is logged and sent to
     * each listener's onError wrapped in a new exception, so listeners learn of the lost update.
     */
    private static void onUpgradeProgress(Message msg) {
        try {
            UpgradeProgress upgProgress = UpgradeServiceHelper.extractUpgradeProgress(msg);
            notifyUpgradeListeners(upgProgress);
        } catch (UpgradeServiceMessageException ex) {
            logException(ex);
            notifyUpgradeListeners(new UpgradeServiceMessageException(ex));
        }
    }

    private static void onUpgradeComplete(Message msg) {
        try {
            UpgradeResult upgradeResult = UpgradeServiceHelper.extractUpgradeResultAsync(msg);
            logMethod("upgradeResult: " + upgradeResult);
            notifyUpgradeListeners(upgradeResult);
        } catch (UpgradeServiceMessageException ex) {
            logException(ex);
            notifyUpgradeListeners(new UpgradeServiceMessageException(ex));
        }
    }

    private static void onConnectionLost() {
        // Called on every connection-state change; only a change that leaves the server
        // disconnected becomes an onError call.
        if (!Server.get().isConnected()) {
            logMethod("");
            Exception ex = new UpgradeServiceServerException();
            notifyUpgradeListeners(ex);
        }
    }

    /**
     * These three overloads choose the listener callback by argument type: progress goes to
     * onProgress, a result to onComplete, an exception to onError.
     */
    private static void notifyUpgradeListeners(UpgradeProgress upgProgress) {
        upgradeListeners.forEach(ls -> ls.onProgress(upgProgress));
    }

    private static void notifyUpgradeListeners(UpgradeResult upgradeResult) {
        upgradeListeners.forEach(ls -> ls.onComplete(upgradeResult));
    }

    private static void notifyUpgradeListeners(Exception ex) {
        upgradeListeners.forEach(ls -> ls.onError(ex));
    }

    private void initialize() {
        // The synchronized map serialises add and remove across threads. The set must exist before
        // the callbacks below are registered, because they read it as soon as a message arrives.
        upgradeListeners = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

        Server.get().addAsyncListener(UPGRADE_PROGRESS_ENDPOINT, UpgradeServiceImpl::onUpgradeProgress);
        Server.get().addAsyncListener(UPGRADE_RESULT_ENDPOINT, UpgradeServiceImpl::onUpgradeComplete);
        Server.get().addConnectionStateListener(UpgradeServiceImpl::onConnectionLost);
    }
}
