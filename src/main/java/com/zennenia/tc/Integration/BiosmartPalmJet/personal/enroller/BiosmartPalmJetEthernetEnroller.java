/*
 * Starts a palm enrollment through the server and waits for its result. run checks the connection
 * and arguments, registers callbacks on a PalmJet reply listener, sends the request with the id
 * and direction, then polls until a template arrives or a stop is signalled. The listener's
 * callbacks write isStopped, enrollingState and template, and the polling loop reads template and
 * isStopped.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.BiometricEnroller;
import com.zennenia.tc.tools.BiometricEnrollerServerReplyListener;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.nio.ByteBuffer;

public class BiosmartPalmJetEthernetEnroller extends BiometricEnroller<ByteBuffer> {
    private final int id;
    private final String direction;

    public BiosmartPalmJetEthernetEnroller(int id, String direction) {
        this.id = id;
        this.direction = direction;
    }

    @Override
    public void run() {
        if (!Server.get().isConnected()) {
            this.isStopped = true;
            return;
        }

        // A negative id or an empty direction ends the run before anything is sent to the server.
        if (id < 0 || direction.isEmpty()) {
            this.isStopped = true;
            return;
        }

        try {
            final BiometricEnrollerServerReplyListener<ByteBuffer> listener = new PalmJetServerReplyListener();
            listener.addStopConsumer(value -> this.isStopped = value);
            listener.addEnrollingStateListener((state) -> {
                this.enrollingState = state;
                super.notifyEntityListeners(this.enrollingState);
            });

            listener.addTemplateChangeListener(template -> this.template = template);

            Message message = new Message();
            message.putRequestHeader(423);
            message.putInt(3);
            message.putStr("ENROLL_PALM");
            message.putInt(id);
            message.putStr(direction);

            // Cleared before the send, so a listener stop that arrives very early is kept.
            this.isStopped = false;
            Server.get().sendRequest(message, 60000, listener);
        } catch (Exception e) {
            Common.logException(e);
            this.isStopped = true;
            return;
        }


        try {
            this.enrollingState = BiometricEnroller.EnrollingState.BRING_PALM;
            // The color is assigned on the enum constant itself, so every other holder of
            // BRING_PALM sees the same value.
            this.enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
            super.notifyEntityListeners(this.enrollingState);

            while (true) {
                // The template is checked before the stop flag, so when both are set in the same
                // cycle the enrollment is still reported as done.
                if (this.template != null) {
                    this.enrollingState = BiometricEnroller.EnrollingState.ENROLLED_PALM;
                    this.enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
                    super.notifyEntityListeners(this.enrollingState);
                    break;
                }
                // A stop is noticed at most one 500 ms sleep after it is set.
                Thread.sleep(500);
                if (this.isStopped) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            Common.logException(e);
        }
    }
}
