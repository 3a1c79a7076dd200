/*
 * Runs one fingerprint enrollment attempt through the server for a device id and direction. run()
 * first gives up if the server is disconnected or the device is unset. It then sends an
 * ENROLL_FINGER request with a SupremaServerReplyListener whose callbacks write into this object's
 * isStopped, enrollingState and template. Finally it announces BRING_FINGER and polls until a
 * template arrives or the attempt is stopped. Each state change reaches entity listeners such as
 * the personal dialog.
 */
package com.zennenia.tc.Integration.Suprema.personal.enroller;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.BiometricEnroller;
import com.zennenia.tc.tools.BiometricEnrollerServerReplyListener;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.nio.ByteBuffer;

public class SupremaFPEthernetEnroller extends BiometricEnroller<ByteBuffer> {
    private final int id;
    private final String direction;

    public SupremaFPEthernetEnroller(int id, String direction) {
        this.id = id;
        this.direction = direction;
    }

    @Override
    public void run() {
        // Each early exit sets isStopped, so a caller polling isStopped can drop this instance and
        // create a new one.
        if (!Server.get().isConnected()) {
            isStopped = true;
            return;
        }
        if ((id < 0) || direction.isEmpty()) {
            isStopped = true;
            return;
        }
        try {
            BiometricEnrollerServerReplyListener<ByteBuffer> serverReplyListener = new SupremaServerReplyListener();
            // The reply listener runs on whatever thread delivers server replies. These three
            // callbacks are the only way its results reach this enroller.
            serverReplyListener.addStopConsumer((Boolean stopped) -> isStopped = stopped);
            serverReplyListener.addEnrollingStateListener((EnrollingState state) -> {
                enrollingState = state;
                notifyEntityListeners(enrollingState);
            });
            serverReplyListener.addTemplateChangeListener((ByteBuffer template) -> this.template = template);
            // Ask the server to start fingerprint enrollment on the selected device
            Message message = new Message();
            message.putRequestHeader(423);
            message.putInt(3);
            message.putStr("ENROLL_FINGER");
            message.putInt(id);
            message.putStr(direction);
            // Cleared before the send; the reply listener may set it again at any time through the
            // stop consumer.
            isStopped = false;
            Server.get().sendRequest(message, 60000, serverReplyListener);
        } catch (Exception e) {
            Common.logException(e);
            isStopped = true;
            return;
        }
        try {
            // This prompt is shown only after the request was sent successfully.
            enrollingState = EnrollingState.BRING_FINGER;
            enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
            notifyEntityListeners(enrollingState);
            while (true) {
                // On success the reply listener sets template without stopping, so the loop ends
                // through this branch. It then announces ENROLLED_FINGER again, in the theme
                // colour.
                if (template != null) {
                    enrollingState = EnrollingState.ENROLLED_FINGER;
                    enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
                    notifyEntityListeners(enrollingState);
                    return;
                } else {
                    Thread.sleep(500);
                }
                // This check runs after the sleep, so an error reply ends the loop within one
                // polling interval.
                if (isStopped) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            Common.logException(e);
            return;
        }
    }

}
