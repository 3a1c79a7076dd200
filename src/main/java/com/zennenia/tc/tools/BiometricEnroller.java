/*
 * Base for biometric enrollers whose work runs on a separate thread. enrollBiometricsTemplate
 * starts a thread running this object's run method, and volatile fields carry the current state,
 * the stop flag and the captured template between that thread and callers. EnrollingState lists
 * the steps and outcomes of enrolling, and each constant turns into localized text for display.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.EntityNotifier;

import java.awt.Color;

import lombok.Getter;

/**
 * Abstract class, that represents a biometric enroller. It contains {@code template}, enrolling state and {@code isStopped} flag.
 *
 * @param <T> template type
 */
public abstract class BiometricEnroller<T> implements Runnable, EntityNotifier<BiometricEnroller.EnrollingState> {

    public enum EnrollingState {
        SELECT_IP_DEVICE, BRING_FINGER, BRING_PALM, BRING_PALM_STEP, PALM_MATCH_OK, PALM_MATCH_NO,
        LOW_QUALITY_FINGER, LOW_QUALITY_PALM,
        ENROLLED_FINGER, ENROLLED_PALM, NETWORK_DEVICE_BUSY, NETWORK_DEVICE_NOT_FOUND,
        NETWORK_DEVICE_UNSUPPORTED, NETWORK_DEVICE_TIMEOUT, ANVIZ_FEATURE1, ANVIZ_FEATURE2,
        ASSIGN, FINGERPRINTS_NOT_MATCH, FINGERPRINTS_MATCH, USB_DEVICE_ERROR,
        EL_BRING_EYES, EL_EYES_ENROLLED, EL_UNKNOWN_ERROR, EL_DEVICE_NOT_FOUND, EL_ONLY_ONE_EYE_PHOTO, EL_NO_EYES_PHOTO,
        IRIS_START_RECORDING_TEMPLATE, IRIS_TEMPLATE_RECEIVED, IRIS_SUCCESS_RECORD_TEMPLATE, IRIS_RECORDING_IS_NOT_SUCCESS,
        IRIS_TEMPLATE_ALREADY_EXISTS, IRIS_DEVICE_ERROR;

        /**
         * These are public mutable fields on enum constants, so a value set through one constant
         * is seen by every user of that constant.
         */
        public Color enrollingStateColor;
        public int step;

        public String toString() {
            // Only BRING_PALM_STEP passes its step number into the localized string, so its
            // message can show which palm step is current.
            if (this == BiometricEnroller.EnrollingState.BRING_PALM_STEP) {
                return Common.getStr("EnrollingState." + this.name(), this.step);
            } else {
                return Common.getStr("EnrollingState." + this.name());
            }
        }

        /**
         * Supplies an extra line of text for the six states listed; every other state returns an
         * empty string, never null.
         */
        public String getSecondLine() {
            switch (this) {
                case NETWORK_DEVICE_BUSY:
                    return Common.getStr("EnrollingState.NetworkDeviceBusy2");
                case NETWORK_DEVICE_TIMEOUT:
                    return Common.getStr("EnrollingState.NetworkDeviceTimeout2");
                case FINGERPRINTS_NOT_MATCH:
                    return Common.getStr("EnrollingState.FingerprintsNotMatch2");
                case EL_EYES_ENROLLED:
                    return Common.getStr("EnrollingState.ElEyesEnrolled2");
                case EL_ONLY_ONE_EYE_PHOTO:
                    return Common.getStr("EnrollingState.ElOnlyOneEyePhoto2");
                case EL_NO_EYES_PHOTO:
                    return Common.getStr("EnrollingState.ElNoEyesPhoto2");
                default:
                    return "";
            }
        }
    }

    /**
     * Contains current {@link EnrollingState}.
     */
    protected volatile EnrollingState enrollingState = EnrollingState.BRING_FINGER;
    /**
     * Whether the enrolling process is stopped.
     */
    @Getter
    protected volatile boolean isStopped = true;
    /**
     * Template holder.
     */
    @Getter
    protected volatile T template = null;

    /**
     * This method starts a parallel thread with a biometric enrolling process.
     */
    public void enrollBiometricsTemplate() {
        // Returns at once; the enrolling work runs in run() on the new thread, and each call
        // starts another thread over the same fields.
        Thread thread = new Thread(this);
        thread.start();
    }


    /**
     * Stops the enrolling process.
     * Sets {@link BiometricEnroller#isStopped} to {@code true}.
     */
    public void setStopped() {
        // An already stopped enroller is left as is; this method only sets the flag and never
        // clears it.
        if (isStopped) {
            return;
        }
        isStopped = true;
    }

}
