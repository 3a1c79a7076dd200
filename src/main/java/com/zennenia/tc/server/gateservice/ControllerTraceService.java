/*
 * Builds a fixed-size async message that switches controller tracing on or off for one device and
 * sends it through the shared Server, returning its result.
 */
package com.zennenia.tc.server.gateservice;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerResult;

public class ControllerTraceService {
    private static final int TRACE_ENABLED = 1;
    private static final int TRACE_DISABLED = 0;

    // async header followed by dev id and enabled flag
    private static final int CONTROLLER_TRACE_MESSAGE_LENGTH = 24;

    public ServerResult turnOnControllerLogging(int devId) {
        return sendControllerTraceMessage(devId, TRACE_ENABLED);
    }

    public ServerResult turnOffControllerLogging(int devId) {
        return sendControllerTraceMessage(devId, TRACE_DISABLED);
    }

    /**
     * Writes the async header, then the device id, then the flag (1 on, 0 off), in that order into
     * a 24-byte buffer.
     */
    private ServerResult sendControllerTraceMessage(int devId, int traceEnabled) {
        try {
            Message message = new Message(CONTROLLER_TRACE_MESSAGE_LENGTH);

            // Header
            message.putAsyncHeader(439);

            // Device Id - param 1
            message.putInt(devId);

            // Trace enabled - param 2
            message.putInt(traceEnabled);

            return Server.get().sendAsync(message);

        } catch (Message.EndOfBufferException ex) {
            Common.logException(ex);
            throw new IllegalStateException("Unable to create controller trace message", ex);
        }
    }
}
