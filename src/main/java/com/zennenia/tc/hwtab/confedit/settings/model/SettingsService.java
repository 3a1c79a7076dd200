/*
 * Asynchronous contract for reading and writing the two mode settings of a device port; each call
 * returns a future that completes with the decoded reply or fails with the cause.
 */
package com.zennenia.tc.hwtab.confedit.settings.model;

import com.zennenia.tc.hwtab.confedit.settings.model.request.GetSettingsRequest;
import com.zennenia.tc.hwtab.confedit.settings.model.request.SaveSettingsRequest;
import com.zennenia.tc.hwtab.confedit.settings.model.responce.GetSettingsResponse;
import com.zennenia.tc.hwtab.confedit.settings.model.responce.SaveSettingsResponse;

import java.util.concurrent.CompletableFuture;

public interface SettingsService {

    CompletableFuture<GetSettingsResponse> getCurrentSettings(final GetSettingsRequest request);

    CompletableFuture<SaveSettingsResponse> saveSettings(final SaveSettingsRequest request);
}
