/*
 * Decodes the server's reply to an enrollment request. The first byte is a result code. Code 0
 * carries an int length followed by that many template bytes; these go to template listeners, and
 * ENROLLED_FINGER is reported in the success colour. Any other code, a timeout or a truncated
 * reply marks the listener stopped and notifies stop listeners. Error codes and the timeout also
 * report a state in the error colour. Once stopped, later replies are ignored.
 */
package com.zennenia.tc.Integration.Suprema.personal.enroller;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.tools.BiometricEnroller;
import com.zennenia.tc.tools.BiometricEnrollerServerReplyListener;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.nio.ByteBuffer;

public class SupremaServerReplyListener extends BiometricEnrollerServerReplyListener<ByteBuffer> {
    @Override
    public void onReplyReceived(Message message) {
        if (isStopped) {
            return;
        }
        try {
            byte result = message.extractByte();
            BiometricEnroller.EnrollingState enrollingState2;
            // Example: a reply of byte 0, int 4, then four bytes gives a 4-byte ByteBuffer
            // wrapping exactly those bytes. Success does not set isStopped.
            if (result == 0) {
                int templateSize = message.extractInt();
                notifyTemplateListeners(ByteBuffer.wrap(message.extractBin(templateSize)));
                BiometricEnroller.EnrollingState enrollingState = BiometricEnroller.EnrollingState.ENROLLED_FINGER;
                enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.SUCCESS.getColor();
                notifyEnrollingStateListeners(enrollingState);
                return;
            }
            // Codes 2, 3 and any unlisted code such as 6 all become NETWORK_DEVICE_BUSY. Every
            // nonzero code, including 1, ends the attempt below.
            if (result == 1) {
                enrollingState2 = BiometricEnroller.EnrollingState.BRING_FINGER;
            } else if (result == 2) {
                enrollingState2 = BiometricEnroller.EnrollingState.NETWORK_DEVICE_BUSY;
            } else if (result == 3) {
                enrollingState2 = BiometricEnroller.EnrollingState.NETWORK_DEVICE_BUSY;
            } else if (result == 4) {
                enrollingState2 = BiometricEnroller.EnrollingState.NETWORK_DEVICE_UNSUPPORTED;
            } else if (result == 5) {
                enrollingState2 = BiometricEnroller.EnrollingState.LOW_QUALITY_FINGER;
            } else if (result == 7) {
                enrollingState2 = BiometricEnroller.EnrollingState.NETWORK_DEVICE_TIMEOUT;
            } else {
                enrollingState2 = BiometricEnroller.EnrollingState.NETWORK_DEVICE_BUSY;
            }
            // Stop listeners fire before the state, so the enroller's isStopped is already true
            // when the dialog sees the error.
            isStopped = true;
            notifyStoppedListeners();
            enrollingState2.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
            notifyEnrollingStateListeners(enrollingState2);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
            isStopped = true;
            notifyStoppedListeners();
        }
    }

    @Override
    public void onReplyTimedout() {
        isStopped = true;
        notifyStoppedListeners();
        BiometricEnroller.EnrollingState enrollingState = BiometricEnroller.EnrollingState.NETWORK_DEVICE_TIMEOUT;
        enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
        notifyEnrollingStateListeners(enrollingState);
    }

}
