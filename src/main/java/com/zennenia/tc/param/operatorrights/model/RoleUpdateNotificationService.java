/*
 * Builds a message carrying only an async header and sends it through the shared server, resending
 * once before reporting failure.
 */
package com.zennenia.tc.param.operatorrights.model;

import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncException;
import com.zennenia.tc.server.ServerResult;

public class RoleUpdateNotificationService {

    /**
     * Notifies server that role has been updated
     *
     * @throws ServerAsyncException if an error occurs while sending notification
     */
    void notifyServerRoleUpdated() throws ServerAsyncException {
        final Message message = new Message(16);
        try {
            message.putAsyncHeader(443);
        } catch (final Message.EndOfBufferException e) {
            // A header overflow is rethrown unchecked, so the declared exception covers only send
            // failures.
            throw new RuntimeException(e);
        }

        final var server = Server.get();
        var serverResult = server.sendAsync(message);
        if (serverResult != ServerResult.OK) {
            // Only one retry is made, and it resends the same message object.
            serverResult = server.sendAsync(message);
        }
        if (serverResult != ServerResult.OK) {
            // Carries the second attempt's result whenever the retry was made.
            throw new ServerAsyncException(serverResult);
        }
    }
}
