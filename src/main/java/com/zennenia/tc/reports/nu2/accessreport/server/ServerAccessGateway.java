/*
 * Sends access requests to the server and registers listeners for access replies and connection
 * changes, all through Server.get(). send encodes a request with the codec, logs it, and sends it.
 * It turns both runtime errors and a non-OK send result into AccessServiceException. Each add
 * method returns a Runnable that removes exactly the listener it registered.
 */
package com.zennenia.tc.reports.nu2.accessreport.server;

import com.zennenia.tc.reports.nu2.accessreport.calculation.AccessCalculationLog;
import com.zennenia.tc.reports.nu2.accessreport.calculation.AccessServiceException;
import com.zennenia.tc.reports.nu2.accessreport.server.dto.ServerAccessRequestDto;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerResult;

import java.util.Objects;
import java.util.function.Consumer;

public class ServerAccessGateway {

    private final ServerAccessMessageCodec messageCodec;
    private final AccessCalculationLog log;

    public ServerAccessGateway(
            ServerAccessMessageCodec messageCodec,
            AccessCalculationLog log
    ) {
        this.messageCodec = Objects.requireNonNull(messageCodec);
        this.log = Objects.requireNonNull(log);
    }

    public void send(ServerAccessRequestDto request) throws AccessServiceException {
        Objects.requireNonNull(request);
        ServerResult result;
        // Encoding, logging and sending share one try, so a runtime failure from any of them
        // surfaces as AccessServiceException with the cause attached. An AccessServiceException
        // thrown by encodeRequest passes through unwrapped.
        try {
            Message requestMessage = messageCodec.encodeRequest(request);
            log.logOutgoingMessage(requestMessage);
            result = Server.get().sendAsync(requestMessage);
        } catch (RuntimeException exception) {
            throw new AccessServiceException("Failed to send access request", exception);
        }
        // A send that returns normally but with any result other than OK still fails, this time
        // with no cause attached.
        if (result != ServerResult.OK) {
            throw new AccessServiceException("Failed to send access request");
        }
    }

    public Runnable addAccessReplyListener(Consumer<Message> listener) {
        Objects.requireNonNull(listener);
        // The adapter is kept in a local so the removal Runnable passes the very same object back;
        // a new method reference written there would be a different instance.
        ServerAsyncListener serverListener = listener::accept;
        Server.get().addAsyncListener(ServerAccessMessageCodec.ACCESS_REPORT_REPLY, serverListener);
        return () -> Server.get().delAsyncListener(ServerAccessMessageCodec.ACCESS_REPORT_REPLY, serverListener);
    }

    public Runnable addConnectionStateListener(Runnable listener) {
        Objects.requireNonNull(listener);
        // Same pattern as the reply listener: the one adapter instance is both registered here and
        // removed later.
        ServerConnectionStateListener serverListener = listener::run;
        Server.get().addConnectionStateListener(serverListener);
        return () -> Server.get().delConnectionStateListener(serverListener);
    }

    public boolean isConnected() {
        return Server.get().isConnected();
    }
}
