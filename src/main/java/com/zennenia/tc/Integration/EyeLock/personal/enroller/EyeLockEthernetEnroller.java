/*
 * Runs one EyeLock enrollment against a given host and retries the capture until an error-free
 * template arrives or the enroller is stopped. run() starts EyeLockEnroll, whose listener stores
 * each result in the shared template field, then polls every 100 ms and reports each outcome to
 * entity listeners as an enrolling state.
 */
package com.zennenia.tc.Integration.EyeLock.personal.enroller;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.EyeLock.EyeLockEnroll;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.BiometricEnroller;
import com.zennenia.tc.tools.ui.ColorHandler;

public class EyeLockEthernetEnroller extends BiometricEnroller<EyeLockEnroll.EyeLockTemplate> {

    private final String eyeLockHost;

    public EyeLockEthernetEnroller(String eyeLockHost) {
        this.eyeLockHost = eyeLockHost;
    }

    @Override
    public void run() {
        // Without a server connection it marks itself stopped at once, so a polling owner can
        // start another enroller later.
        if (!Server.get().isConnected()) {
            isStopped = true;
            return;
        }

        isStopped = false;

        final EyeLockEnroll eyeLockEnroll = new EyeLockEnroll(eyeLockHost);
        eyeLockEnroll.setEyeLockTemplateListener((template) -> {
            this.template = template;
        });
        eyeLockEnroll.processTemplate();

        try {
            enrollingState = BiometricEnroller.EnrollingState.EL_BRING_EYES;
            enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
            notifyEntityListeners(enrollingState);

            while (true) {
                if (template != null) {
                    // Error 0 is success: the state is reported and shown for 3 s, and run()
                    // returns with template still set.
                    if (template.error == 0) {
						enrollingState = BiometricEnroller.EnrollingState.EL_EYES_ENROLLED;
						enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
						notifyEntityListeners(enrollingState);

						Thread.sleep(3000);
						return;
                    } else if (template.error == -1) {
                        enrollingState = BiometricEnroller.EnrollingState.EL_UNKNOWN_ERROR;
                    } else if (template.error == 1) {
                        enrollingState = BiometricEnroller.EnrollingState.EL_DEVICE_NOT_FOUND;
                    } else if (template.error == 2) {
                        enrollingState = BiometricEnroller.EnrollingState.EL_ONLY_ONE_EYE_PHOTO;
                    } else if (template.error == 3) {
                        enrollingState = BiometricEnroller.EnrollingState.EL_NO_EYES_PHOTO;
                    }

                    // Codes other than -1 to 3 keep the previous state, which is then reported in
                    // the error color. Clearing template lets the next result be seen, and
                    // processTemplate() retries after a 3 s pause.
                    template = null;
					enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
					notifyEntityListeners(enrollingState);

					Thread.sleep(3000);

                    eyeLockEnroll.processTemplate();
                }

                Thread.sleep(100);
                // Checked after each pause, so setStopped() ends the loop within about 100 ms
                // unless a 3 s pause is running.
                if (isStopped) break;
            }
        } catch (InterruptedException e) {
            Common.logException(e);
        }
    }
}
