package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerResult;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.Getter;
import lombok.NonNull;

/**
 * <p>Network module for reading and writing the controller configuration. Communicates with
 * global server asynchronously.</p>
 *
 */
public class ControllerConfigAsyncClient {

    // ==============================================================================================
    // CONSTANTS
    // ==============================================================================================

    /** Operation was successful. */
    public static final int STATUS_OK = 0;

    /** Operation was successful but there are warnings. */
    public static final int STATUS_OK_WITH_WARNINGS = 1;

    /** Error of some kind. */
    public static final int STATUS_ERRORS = 2;

    /**
     * Upper bound on waiting for a reply to one request.
     */
    private static final int TIMEOUT_MS = 10_000;

    // ==============================================================================================
    // INTERFACE
    // ==============================================================================================

    /**
     * <p>Reading controller config.</p>
     *
     * @param devId ID of the device in the synchronization database.
     *
     * @return Reading result.
     */
    public @NonNull Reply read(int devId) {
        if(!Server.get().isConnected())
            return Reply.error(Common.getStr("Common.noSphinxd"));

        Common.log("Reading the controller configuration");

        try {
            Message message = new Message(getReadRequestMessageBufferLength());
            // Header order is special code, priority, request gate, then device id; reads reply on
            // gate 445.
            message.putInt(0);   // special code
            message.putInt(0);  // execution priority
            message.putInt(444);
            message.putInt(devId);
            return sendAndWait(message, 445, devId);
        } catch (Exception e) {
            return Reply.error(ServerResult.INTERNAL_ERROR.getMsgText() + " " + e);
        }
    }

    /**
     * Calculates required message buffer length for the {@link #read(int)} operation.
     *
     * @return Required buffer length.
     */
    private int getReadRequestMessageBufferLength() {
        // Five ints plus one byte of slack, one int more than the four written.
        return 5 * Integer.BYTES + 1;
    }

    /**
     * <p>Writing controller config.</p>
     *
     * @param devId ID of the device in the synchronization database.
     * @param jsonPayload Device configuration in the JSON format.
     *
     * @return Writing result.
     */
    public @NonNull Reply write(int devId, @NonNull String jsonPayload) {
        // Enforced here explicitly instead of relying on the annotation alone.
        if(jsonPayload == null) {
            throw new NullPointerException("jsonPayload is marked non-null but is null");
        }
        if (!Server.get().isConnected()) {
            return Reply.error(Common.getStr("Common.noSphinxd"));
        }

        Common.log("Writing the controller configuration");

        try {
            Message message = new Message(getWriteRequestMessageBufferLength(jsonPayload));
            message.putInt(0); // special code
            message.putInt(0); // execution priority
            // Write requests use gate 451 and replies come on gate 452.
            message.putInt(451);
            message.putInt(devId);
            message.putStr(jsonPayload);
            return sendAndWait(message, 452, devId);
        } catch (Exception e) {
            return Reply.error(ServerResult.INTERNAL_ERROR.getMsgText() + " " + e);
        }
    }

    /**
     * Calculates required message buffer length for the {@link #write(int, String)} operation.
     *
     * @param jsonPayload Configuration payload to count.
     *
     * @return Required buffer length.
     */
    private int getWriteRequestMessageBufferLength(String jsonPayload) {
        // Payload is sized as UTF-8 bytes plus one terminator byte, not as char count.
        int payloadLength = jsonPayload.getBytes(StandardCharsets.UTF_8).length + 1;
        int fixedPayloadLength = Integer.BYTES;
        // Four header ints, one int for the string length, the payload, and one extra byte.
        return 4 * Integer.BYTES + fixedPayloadLength + payloadLength + 1;
    }

    private Reply sendAndWait(Message message, int replyGate, int devId) {
        CompletableFuture<Reply> replyFuture = new CompletableFuture<>();

        ServerAsyncListener replyListener = replyMessage -> {
            Reply parsedReply = parseReply(replyMessage);
            if (parsedReply.devId == devId) {
                replyFuture.complete(parsedReply);
            }
        };

        // The listener is registered before sending, so a fast reply cannot arrive before anyone
        // listens.
        Server.get().addAsyncListener(replyGate, replyListener);
        try {
            ServerResult result = Server.get().sendAsync(message);
            if (result != ServerResult.OK) {
                return Reply.error(result.getMsgText());
            }
            Common.log("The request was sent successfully");

            // Replies for other devices on the same gate are ignored; the first matching one
            // counts.
            Reply reply = replyFuture.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            Common.log("The response was received successfully");
            return reply;
        } catch (TimeoutException e) {
            return Reply.error(ServerResult.REPLY_TIMEDOUT.getMsgText());
        } catch (Exception e) {
            return Reply.error(ServerResult.INTERNAL_ERROR.getMsgText() + " " + e);
        } finally {
            // Always removed, even on timeout or send failure, so stale listeners do not pile up
            // on the gate.
            Server.get().delAsyncListener(replyGate, replyListener);
        }
    }

    private Reply parseReply(Message message) {
        Reply newReply = new Reply();

        try {
            newReply.devId = message.extractInt();
            newReply.status = message.extractInt();
            newReply.jsonPayload = message.extractStr();
        } catch (Message.EndOfBufferException e) {
            newReply.errorMessage = ServerResult.INTERNAL_ERROR.getMsgText() + " " + e;
        }

        return newReply;
    }

    // ==============================================================================================
    // REPLY
    // ==============================================================================================

    @Getter
    public static class Reply {

        /**
         * -1 marks fields a reply never filled in, so error replies count as neither success nor
         * error.
         */
        private int devId = -1;

        private int status = -1;

        private String jsonPayload = null;

        private String errorMessage = null;

        public boolean isSuccess() {
            return status == STATUS_OK || status == STATUS_OK_WITH_WARNINGS;
        }

        public boolean hasWarnings() {
            return status == STATUS_OK_WITH_WARNINGS;
        }

        /**
         * Local failures built by error() leave status at -1 and return false here; check
         * errorMessage for them.
         */
        public boolean isError() {
            return status == STATUS_ERRORS;
        }

        private static Reply error(String errorMessage) {
            Reply reply = new Reply();
            reply.errorMessage = errorMessage;
            return reply;
        }
    }
}
