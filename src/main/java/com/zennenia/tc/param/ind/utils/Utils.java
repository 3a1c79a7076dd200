package com.zennenia.tc.param.ind.utils;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.BindingsRepository;
import com.zennenia.tc.param.ind.repos.rows.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;

import java.awt.Component;
import java.awt.Container;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Indications parameters editing tab helper methods.
 */
public class Utils {

    /**
     * Default instances are shared singletons; the isInDefault* methods compare by reference, so a
     * default recognised as built-in is only ever this exact object, never a copy with equal
     * fields.
     */
    private static final IndicationProfile DEFAULT_PROFILE =
            new IndicationProfile(
                    0L, -2,
                    IndicationProfile.ProfileType.SIGUR_READER_WIEGAND, Common.getStr("IndEditTab.ProfilesTab.DefaultProfile"), true);

    /**
     * Default sound ids run 0, 1, 2 with memory ids -2, -3, -4, so each stays distinct from the
     * others.
     */
    private static final IndicationSound DEFAULT_GRANTED =
            new IndicationSound(
                    0L, -2,
                    Common.getStr("IndEditTab.SoundsTab.DefaultGrantedSound"),
                    new UrlInputStreamFactory(Utils.class.getResource("/resources/sound/ind_access_granted.dss")), true);

    private static final IndicationSound DEFAULT_DENIED =
            new IndicationSound(
                    1L, -3,
                    Common.getStr("IndEditTab.SoundsTab.DefaultDeniedSound"),
                    new UrlInputStreamFactory(Utils.class.getResource("/resources/sound/ind_access_denied.dss")), true);

    private static final IndicationSound DEFAULT_BEEP =
            new IndicationSound(
                    2L, -4,
                    Common.getStr("IndEditTab.SoundsTab.DefaultBeepSound"),
                    new UrlInputStreamFactory(Utils.class.getResource("/resources/sound/ind_beep.dss")), true);

    //Default actions
    private static final IndicationAction DEFAULT_ACTION_IDLE =
            new IndicationAction(
                    0L, -2,
                    "", 0,
                    IndicationAction.LedType.CONTINUOUS, 500,500,
                    -1, 0xff000000,
                    1,
                    IndicationAction.SndType.NONE, 0, 0,
                    0,
                    null,
                    0, 0);

    /**
     * Its memory id is taken from DEFAULT_GRANTED, so DEFAULT_GRANTED must be initialised first;
     * static fields initialise in textual order, and moving this above the sound would read a null
     * field.
     */
    private static final IndicationAction DEFAULT_IN1_ACTIVE =
            new IndicationAction(
                    1L, -3,
                    Common.getStr("IndEditTab.ActionsTab.DefaultGrantedAction"), 0x0F,
                    IndicationAction.LedType.FIXED,  500,500,
                    0xff00ff00, 0xff000000,
                    1,
                    IndicationAction.SndType.DISCRETE, 500,500,
                    1,
                    DEFAULT_GRANTED.memoryId(),
                    1, 0);

    /**
     * Same pattern as IN1 but with a red LED colour, the denied sound and a final argument of 200
     * instead of 0.
     */
    private static final IndicationAction DEFAULT_IN2_ACTIVE =
            new IndicationAction(
                    2L, -4,
                    Common.getStr("IndEditTab.ActionsTab.DefaultDeniedAction"), 0x0F,
                    IndicationAction.LedType.FIXED,  500,500,
                    0xffff0000, 0xff000000,
                    1,
                    IndicationAction.SndType.DISCRETE, 500,500,
                    1,
                    DEFAULT_DENIED.memoryId(),
                    1, 200);

    /**
     * Beep action uses mask 0x10 and LED type NONE, unlike the 0x0F of the granted and denied
     * actions.
     */
    private static final IndicationAction DEFAULT_IN3_ACTIVE =
            new IndicationAction(
                    3L, -5,
                    Common.getStr("IndEditTab.ActionsTab.DefaultBeepAction"), 0x10,
                    IndicationAction.LedType.NONE,  500,500,
                    0xff000000, 0xff000000,
                    1,
                    IndicationAction.SndType.DISCRETE, 500,500,
                    1,
                    DEFAULT_BEEP.memoryId(),
                    0, 0);

    /**
     * The alarm has no sound (null memory id) and is shared by the TORN_OFF and TEMP bindings.
     */
    private static final IndicationAction DEFAULT_ALARM =
            new IndicationAction(
                    4L, -6,
                    Common.getStr("IndEditTab.ActionsTab.DefaultAlarmAction"), 0x0E,
                    IndicationAction.LedType.MULTIPLE_CONTINUOUS,  500,500,
                    0xffff0000, 0xffffffff,
                    1,
                    IndicationAction.SndType.NONE, 500,500,
                    1,
                    null,
                    1, 0);

    /**
     * Bindings refer to profiles and actions by memory id, so every action they name must appear
     * in getDefaultActions. Event codes rise from 32768, then 32796 to 32804 in steps of 2.
     */
    private static final BindingsRepository.Binding IDLE = new BindingsRepository.Binding(
            0L, DEFAULT_PROFILE.memoryId(), 32768, DEFAULT_ACTION_IDLE.memoryId(), new Priority(0));

    private static final BindingsRepository.Binding IN1 = new BindingsRepository.Binding(
            1L, DEFAULT_PROFILE.memoryId(), 32796, DEFAULT_IN1_ACTIVE.memoryId(), new Priority(0));

    private static final BindingsRepository.Binding IN2 =  new BindingsRepository.Binding (
            2L, DEFAULT_PROFILE.memoryId(), 32798, DEFAULT_IN2_ACTIVE.memoryId(), new Priority(0));

    private static final BindingsRepository.Binding IN3 =  new BindingsRepository.Binding (
            3L, DEFAULT_PROFILE.memoryId(), 32800, DEFAULT_IN3_ACTIVE.memoryId(), new Priority(0));

    private static final BindingsRepository.Binding TORN_OFF =  new BindingsRepository.Binding (
            4L, DEFAULT_PROFILE.memoryId(), 32802, DEFAULT_ALARM.memoryId(), new Priority(0));

    private static final BindingsRepository.Binding TEMP =  new BindingsRepository.Binding (
            5L, DEFAULT_PROFILE.memoryId(), 32804, DEFAULT_ALARM.memoryId(), new Priority(0));

    /**
     * Get default profiles list.
     * @return array of default profiles
     */
    static public IndicationProfile[] getDefaultProfiles() {
        // A new array is built on each call, so callers may change the array but the elements are
        // the shared default instances.
        return new IndicationProfile[]{DEFAULT_PROFILE};
    }

    /**
     * States whether given profile is among default ones.
     * To check this compares instance identity.
     * @param profile - profile instance
     * @return true - if given instance is among default ones , false - otherwise
     */
    static public boolean isInDefaultProfiles(IndicationProfile profile) {
        // Throws NullPointerException on null input rather than returning false.
        Objects.requireNonNull(profile);
        // The loop compares by identity, so an equal but separately built profile gives false.
        for(IndicationProfile p : getDefaultProfiles()) {
            if(profile == p) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get default sounds list.
     * @return array of default sounds
     */
    static public IndicationSound[] getDefaultSounds() {
        return new IndicationSound[]{DEFAULT_GRANTED, DEFAULT_DENIED, DEFAULT_BEEP};
    }


    /**
     * States whether given sound is among default ones.
     * To check this compares instance identity.
     *
     * @param sound - sound instance
     * @return true - if given instance is among default ones , false - otherwise
     */
    static public boolean isInDefaultSounds(IndicationSound sound) {
        // Throws NullPointerException on null input rather than returning false.
        Objects.requireNonNull(sound);
        for(IndicationSound s : getDefaultSounds()) {
            if(sound == s) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get default actions list.
     * @return array of default actions
     */
    static public IndicationAction[] getDefaultActions() {
        return new IndicationAction[]{DEFAULT_ACTION_IDLE, DEFAULT_IN1_ACTIVE, DEFAULT_IN2_ACTIVE, DEFAULT_IN3_ACTIVE, DEFAULT_ALARM};
    }


    /**
     * States whether given action is among default ones.
     * To check this compares instance identity.
     *
     * @param action - action instance
     * @return true - if given instance is among default ones , false - otherwise
     */
    static public boolean isInDefaultActions(IndicationAction action) {
        // Throws NullPointerException on null input rather than returning false.
        Objects.requireNonNull(action);
        for(IndicationAction a : getDefaultActions()) {
            if(action == a) {
                return true;
            }
        }
        return false;
    }


    /**
     * Get default bindings list.
     * @return array of default bindings
     */
    static public BindingsRepository.Binding[] getDefaultBindings() {
        // Binding ids 0 to 5 follow the order of this array.
        return new BindingsRepository.Binding[] {IDLE, IN1, IN2, IN3, TORN_OFF, TEMP};
    }

    /**
     * The name in the form used for stored and exported items: trimmed, with the characters a file
     * name cannot hold (\\ / : * ? " < > | and control characters) replaced by '_', since a sound
     * is exported as a file named after it. Names stored before were not checked, so lookups try
     * the raw name first and then this form.
     */
    static public String checkName(String name) {
        if (name == null) {
            return "";
        }
        return name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /**
     * Calls component.setEnabled, also iterates through all it's children and
     * set their enabled attribute too.
     */
    static public void setEnabledRecursive(boolean enabled, Container container) {
        // The container is enabled first, then every descendant, so nested panels end up in the
        // same state.
        container.setEnabled(enabled);
        Component[] components = container.getComponents();
        for (Component component : components) {
            component.setEnabled(enabled);
            if (component instanceof Container) {
                // Recursion depth follows the nesting depth of the component tree.
                setEnabledRecursive(enabled,(Container) component);
            }
        }
    }

    /**
     * Spinner seconds to milliseconds, rounded; a negative value gives -1.
     */
    static public int secondsToMs(double seconds) {
        return seconds < 0 ? -1 : (int) Math.round(seconds * TimeUnit.SECONDS.toMillis(1));
    }
}
