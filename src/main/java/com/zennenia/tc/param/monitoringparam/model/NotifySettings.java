/*
 * Immutable set of four sound names, one per notification case: monitoring alert, operator panel
 * request, waiting escort and user notification. Each field has its own Locale key, but all share
 * the SoundEffectEditor, and equality compares all four names.
 */
package com.zennenia.tc.param.monitoringparam.model;

import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.Locale;

import java.util.Objects;

@Locale("ParamEditTab.SoundTitle")
public class NotifySettings {

    @Locale("SoundCondition.MONITORING_ALERT")
    @ComponentEditor("SoundEffectEditor")
    public final String alertSoundName;

    @Locale("SoundCondition.OPR_PANEL_REQUEST")
    @ComponentEditor("SoundEffectEditor")
    public final String oprSoundName;

    @Locale("SoundCondition.WAITING_ESCORT")
    @ComponentEditor("SoundEffectEditor")
    public final String escortSoundName;

    @Locale("SoundCondition.USER_NTFY")
    @ComponentEditor("SoundEffectEditor")
    public final String userNotifySoundName;

    /**
     * Arguments are stored in the order alert, operator, escort, user notification; swapping two
     * strings still compiles but assigns the wrong sounds.
     */
    public NotifySettings(String alertSoundName, String oprSoundName, String escortSoundName, String userNotifySoundName) {
        this.alertSoundName = alertSoundName;
        this.oprSoundName = oprSoundName;
        this.escortSoundName = escortSoundName;
        this.userNotifySoundName = userNotifySoundName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotifySettings that = (NotifySettings) o;
        // Objects.equals lets any name be null; two nulls count as equal.
        return Objects.equals(alertSoundName, that.alertSoundName) && Objects.equals(oprSoundName, that.oprSoundName) && Objects.equals(escortSoundName, that.escortSoundName) && Objects.equals(userNotifySoundName, that.userNotifySoundName);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects share a hash.
        return Objects.hash(alertSoundName, oprSoundName, escortSoundName, userNotifySoundName);
    }
}
