/*
 * Runs each settings exchange off the calling thread on the I/O-bound executor: it builds the
 * request Message, sends it through ServerRequestor and decodes the reply. A null reply is treated
 * as a server timeout. Anything thrown inside the task fails the returned future, so callers
 * receive it wrapped in a CompletionException and read its cause.
 */
package com.zennenia.tc.hwtab.confedit.settings.model;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.settings.model.exception.SettingsException;
import com.zennenia.tc.hwtab.confedit.settings.model.request.GetSettingsRequest;
import com.zennenia.tc.hwtab.confedit.settings.model.request.SaveSettingsRequest;
import com.zennenia.tc.hwtab.confedit.settings.model.responce.GetSettingsResponse;
import com.zennenia.tc.hwtab.confedit.settings.model.responce.SaveSettingsResponse;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public class SettingsServiceImpl implements SettingsService {

    @Override
    public CompletableFuture<GetSettingsResponse> getCurrentSettings(final GetSettingsRequest request) {
        // Logging happens before the null check, so a null request is logged and then rejected
        // with a NullPointerException on the caller's thread rather than through the future.
        Common.logMethod("request: " + request);
        Objects.requireNonNull(request);

        return CompletableFuture.supplyAsync(
                () -> {
                    final Message requestMessage = SettingsServiceHelper.getRequestMessage(request);
                    final Message replyMessage = ServerRequestor.request(requestMessage);

                    // ServerRequestor reports an unanswered request as null; this becomes a
                    // SettingsException carrying the localized timeout text.
                    if (replyMessage == null) {
                        Common.logMethod("timeout exceed");

                        throw new SettingsException(Common.getStr("MK100.SettingsException.ServerTimeout"));
                    }

                    final GetSettingsResponse response = SettingsServiceHelper.extractGetSettingsResult(replyMessage);

                    Common.logMethod("response: " + response);

                    return response;
                }, ExecutorProvider.ioBound());
    }

    @Override
    public CompletableFuture<SaveSettingsResponse> saveSettings(SaveSettingsRequest request) {
        Common.logMethod("request: " + request);
        Objects.requireNonNull(request);

        return CompletableFuture.supplyAsync(
                () -> {
                    try {
                        final Message requestMessage = SettingsServiceHelper.getRequestMessage(request);
                        final Message replyMessage = ServerRequestor.request(requestMessage);
                        if (replyMessage == null) {
                            Common.logMethod("timeout exceed");

                            throw new SettingsException(Common.getStr("MK100.SettingsException.ServerTimeout"));
                        }

                        final SaveSettingsResponse response = SettingsServiceHelper.extractSaveSettingsResult(replyMessage);

                        Common.logMethod("response: " + response);

                        return response;
                    } catch (SettingsException e) {
                        Common.logException(e);
                        throw e;
                    }

                }, ExecutorProvider.ioBound());

    }
}
