/*
 * Asynchronous contract for device upgrades and for listing, uploading and removing upgrade files.
 * Each operation returns a CompletableFuture that completes with its reply. UpgradeListener
 * instances can be registered and removed for upgrade events.
 */
package com.zennenia.tc.hwtab.upgrade;

import com.zennenia.tc.hwtab.upgrade.model.request.GetVersionsRequest;
import com.zennenia.tc.hwtab.upgrade.model.request.RemoveFilesRequest;
import com.zennenia.tc.hwtab.upgrade.model.request.UpgradeRequestMcu;
import com.zennenia.tc.hwtab.upgrade.model.request.UpgradeRequestVersion;
import com.zennenia.tc.hwtab.upgrade.model.request.UploadFileRequest;
import com.zennenia.tc.hwtab.upgrade.model.response.GetFilesResponse;
import com.zennenia.tc.hwtab.upgrade.model.response.GetVersionsResponse;
import com.zennenia.tc.hwtab.upgrade.model.response.RemoveFilesResponse;
import com.zennenia.tc.hwtab.upgrade.model.response.UpgradeResult;
import com.zennenia.tc.hwtab.upgrade.model.response.UploadFileResponse;

import java.util.concurrent.CompletableFuture;

public interface UpgradeService {

    CompletableFuture<GetVersionsResponse> getVersions(GetVersionsRequest request);

    /**
     * The two upgrade overloads are chosen by request type at compile time; the version request
     * completes with no value, while the MCU request yields an UpgradeResult.
     */
    CompletableFuture<Void> upgrade(UpgradeRequestVersion request);

    CompletableFuture<UpgradeResult> upgrade(UpgradeRequestMcu request);

    CompletableFuture<UploadFileResponse> uploadFile(UploadFileRequest request);

    CompletableFuture<GetFilesResponse> getFiles();

    CompletableFuture<RemoveFilesResponse> removeFiles(RemoveFilesRequest request);

    void addUpgradeListener(UpgradeListener l);

    void removeUpgradeListener(UpgradeListener l);
}
