package com.zennenia.tc.Integration.Iris.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Iris.personal.server.IrisServerReplyListener;
import com.zennenia.tc.Integration.Iris.personal.server.IrisServerSendRequest;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.BiometricEnroller;

import java.nio.ByteBuffer;

import lombok.RequiredArgsConstructor;

/**
 * Enrollment handler for IRIS biometric readers over Ethernet.
 * <p>
 * Uses the singleton {@link Server} instance for server communication.
 * Handles the enrollment flow for IRIS readers connected via Ethernet.
 * </p>
 */
@RequiredArgsConstructor
public class IrisEthernetEnroller extends BiometricEnroller<ByteBuffer> {

    /**
     * A negative id makes run return without enrolling.
     */
    private final int deviceId;
    private final String direction;

    @Override
    public void run() {
        // Returns quietly with no state change or listener call when offline or when the device or
        // direction is unusable.
        if (!Server.get().isConnected() || deviceId < 0 || direction.isEmpty()) {
            return;
        }

        // Listeners are told recording has started before the request goes out, so they see this
        // state even if sending fails.
        enrollingState = EnrollingState.IRIS_START_RECORDING_TEMPLATE;
        notifyEntityListeners(enrollingState);
        try {
            IrisServerSendRequest serverRequestSender = getIrisServerSendRequest();
            serverRequestSender.sendRequest(deviceId, direction);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
            // A request that cannot be built is logged and rethrown unchecked, ending the run.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates and configures the server send request with reply listener.
     *
     * @return configured IrisServerSendRequest
     */
    private IrisServerSendRequest getIrisServerSendRequest() {
        IrisServerReplyListener serverReplyListener = new IrisServerReplyListener();
        // Later states and the template arrive through the reply listener, after run has returned.
        serverReplyListener.addEnrollingStateListener(state -> {
            enrollingState = state;
            notifyEntityListeners(enrollingState);
        });
        serverReplyListener.addTemplateChangeListener(template -> this.template = template);
        return new IrisServerSendRequest(serverReplyListener);
    }
}
