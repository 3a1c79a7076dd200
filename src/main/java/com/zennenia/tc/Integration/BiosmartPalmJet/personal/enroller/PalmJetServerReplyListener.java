/*
 * Turns a server reply to a palm enrollment request into listener events. The first byte is a
 * status. Status 0 is followed by an int length and that many template bytes, which are wrapped
 * and sent to template listeners before ENROLLED_PALM is reported in the success color. Any other
 * status, a truncated reply or a timeout sets isStopped and notifies stop listeners. Once stopped,
 * later replies are ignored.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.tools.BiometricEnroller;
import com.zennenia.tc.tools.BiometricEnrollerServerReplyListener;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.nio.ByteBuffer;

public class PalmJetServerReplyListener
extends BiometricEnrollerServerReplyListener<ByteBuffer> {
    @Override
    public void onReplyReceived(Message replyMessage) {
        // Drops replies that arrive after an error or timeout; a success does not set this flag.
        if (this.isStopped) return;
        try {
            byte errorCode = replyMessage.extractByte();
            BiometricEnroller.EnrollingState state;
            if (errorCode == 0) {
                int templateSize = replyMessage.extractInt();
                byte[] template = replyMessage.extractBin(templateSize);
                this.notifyTemplateListeners(ByteBuffer.wrap(template));
                state = BiometricEnroller.EnrollingState.ENROLLED_PALM;
                // The colour is written onto the shared enum constant, so it stays set for every
                // later use of that constant.
                state.enrollingStateColor = ColorHandler.ForegroundColor.SUCCESS.getColor();
                this.notifyEnrollingStateListeners(state);
                return;
            } else {
                // Status 1 gives BRING_PALM, 2 gives NETWORK_DEVICE_BUSY, 3 gives
                // NETWORK_DEVICE_NOT_FOUND and 7 gives NETWORK_DEVICE_TIMEOUT; any other value,
                // such as 4, also falls back to NETWORK_DEVICE_BUSY.
                if (errorCode == 1) {
                    state = BiometricEnroller.EnrollingState.BRING_PALM;
                }
                else if (errorCode == 2) {
                    state = BiometricEnroller.EnrollingState.NETWORK_DEVICE_BUSY;
                }
                else if (errorCode == 3) {
                    state = BiometricEnroller.EnrollingState.NETWORK_DEVICE_NOT_FOUND;
                }
                else if (errorCode == 7) {
                    state = BiometricEnroller.EnrollingState.NETWORK_DEVICE_TIMEOUT;
                }
                else {
                    state = BiometricEnroller.EnrollingState.NETWORK_DEVICE_BUSY;
                }
                // Stop listeners are told before the error state is published.
                this.isStopped = true;
                this.notifyStoppedListeners();
                state.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
                this.notifyEnrollingStateListeners(state);
            }
        }
        catch (Message.EndOfBufferException endOfBufferException) {
            Common.logException(endOfBufferException);
            this.isStopped = true;
            this.notifyStoppedListeners();
        }
    }

    @Override
    public void onReplyTimedout() {
        this.isStopped = true;
        this.notifyStoppedListeners();
        BiometricEnroller.EnrollingState state = BiometricEnroller.EnrollingState.NETWORK_DEVICE_TIMEOUT;
        state.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
        this.notifyEnrollingStateListeners(state);
    }
}
