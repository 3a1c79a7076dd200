/*
 * Holds JSON templates for reader indication action configurations, each describing one sound and
 * an array of LEDs with color steps. Templates that have a sound carry one %d for sound_id and
 * must be passed through String.format with one integer. Templates whose sound type is NONE have a
 * null sound_id and no placeholder. The MR100 and AP templates list LED 1 only, while the MK100
 * ones list LEDs 1 and 2. DefaultIndicationActionsLoader formats the MR100 and MK100 templates and
 * stores the results as IND_ACTIONS configurations.
 */
package com.zennenia.tc.adminui.dbservice.defaultIndicationLoaders;

/**
 * Package-private holder of constants; every field is a static final String, so it is used without
 * an instance.
 */
class IndicationActionConfigurationFormer {

    /**
     * The sound plays once as DISCRETE with duration 500 and pause 200. LED 1 has type NONE and
     * repeat_count 0, with two 500-duration color steps of the same code.
     */
    public static final String SYSTEM_START_MR100 =
            "{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":200},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":0,\"type\":\"NONE\","
            + "\"colors\":[{\"duration\":500,\"code\":-16777216},{\"duration\":500,\"code\":-16777216}]}]}";

    /**
     * Same sound block as SYSTEM_START_MR100; only LED 1 differs, switching to type FIXED with
     * repeat_count 1.
     */
    public static final String APPLYING_SETTINGS_MR100 =
            "{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":200},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":1,\"type\":\"FIXED\","
            + "\"colors\":[{\"duration\":500,\"code\":-16777216},{\"duration\":500,\"code\":-16777216}]}]}";

    /**
     * Has no placeholder: the sound is type NONE with a null sound_id and zero duration and pause.
     * LED 1 is FIXED once; its first color step has duration 0 and a different code from the
     * second, 500-duration step.
     */
    public static final String BLE_CONNECTION_MR100 =
            "{\"sound\":{\"duration\":0,\"sound_id\":null,\"repeat_count\":0,\"type\":\"NONE\",\"pause\":0},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":1,\"type\":\"FIXED\","
            + "\"colors\":[{\"duration\":0,\"code\":-42496},{\"duration\":500,\"code\":-16777216}]}]}";



    /**
     * Same as SYSTEM_START_MR100 plus a LED 2 entry of type NONE; the loader's format call
     * supplies exactly one integer for the single %d.
     */
    public static final String SYSTEM_START_MK100 =
            "{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":200},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":0,\"type\":\"NONE\","
            + "\"colors\":[{\"duration\":500,\"code\":-16777216},{\"duration\":500,\"code\":-16777216}]},"
            + "{\"number\":2,\"repeat_count\":0,\"type\":\"NONE\","
            + "\"colors\":[{\"duration\":500,\"code\":-16777216},{\"duration\":500,\"code\":-16777216}]}]}";

    /**
     * LED 1 matches APPLYING_SETTINGS_MR100, and LED 2 is the same NONE entry that
     * SYSTEM_START_MK100 and BLE_CONNECTION_MK100 use.
     */
    public static final String APPLYING_SETTINGS_MK100 =
            "{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":200},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":1,\"type\":\"FIXED\","
            + "\"colors\":[{\"duration\":500,\"code\":-16777216},{\"duration\":500,\"code\":-16777216}]},"
            + "{\"number\":2,\"repeat_count\":0,\"type\":\"NONE\","
            + "\"colors\":[{\"duration\":500,\"code\":-16777216},{\"duration\":500,\"code\":-16777216}]}]}";

    /**
     * LED 1 matches BLE_CONNECTION_MR100, and like that template this one has no %d, so formatting
     * it without arguments leaves the text unchanged.
     */
    public static final String BLE_CONNECTION_MK100 =
            "{\"sound\":{\"duration\":0,\"sound_id\":null,\"repeat_count\":0,\"type\":\"NONE\",\"pause\":0},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":1,\"type\":\"FIXED\","
            + "\"colors\":[{\"duration\":0,\"code\":-42496},{\"duration\":500,\"code\":-16777216}]},"
            + "{\"number\":2,\"repeat_count\":0,\"type\":\"NONE\","
            + "\"colors\":[{\"duration\":500,\"code\":-16777216},{\"duration\":500,\"code\":-16777216}]}]}";

    /**
     * Here LED 1 is NONE and LED 2 carries the indication: type CONTINUOUS, repeat_count 1, with
     * the same two color steps as LED 1 in the BLE templates.
     */
    public static final String KEY_PRESS_MK100 =
            "{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":200},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":0,\"type\":\"NONE\","
            + "\"colors\":[{\"duration\":500,\"code\":-16777216},{\"duration\":500,\"code\":-16777216}]},"
            + "{\"number\":2,\"repeat_count\":1,\"type\":\"CONTINUOUS\","
            + "\"colors\":[{\"duration\":0,\"code\":-42496},{\"duration\":500,\"code\":-16777216}]}]}";

    /**
     * LED 2 is CONTINUOUS with repeat_count 0, and both of its color steps use the same code,
     * unlike KEY_PRESS_MK100, whose two steps differ.
     */
    public static final String ADDITIONAL_MODE_MK100 =
            "{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":200},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":0,\"type\":\"NONE\","
            + "\"colors\":[{\"duration\":500,\"code\":-16777216},{\"duration\":500,\"code\":-16777216}]},"
            + "{\"number\":2,\"repeat_count\":0,\"type\":\"CONTINUOUS\","
            + "\"colors\":[{\"duration\":0,\"code\":-65536},{\"duration\":500,\"code\":-65536}]}]}";

    /**
     * Both LEDs run the same FIXED pattern once: a 500-duration step in one code followed by a
     * 500-duration step in another.
     */
    public static final String PIN_ENTRY_CANCELED_MK100 =
            "{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":200},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":1,\"type\":\"FIXED\","
            + "\"colors\":[{\"duration\":500,\"code\":-65536},{\"duration\":500,\"code\":-16777216}]},"
            + "{\"number\":2,\"repeat_count\":1,\"type\":\"FIXED\","
            + "\"colors\":[{\"duration\":500,\"code\":-65536},{\"duration\":500,\"code\":-16777216}]}]}";



    /**
     * The AP templates use pause 0 in the sound block and type MULTIPLE_FIXED for LED 1. This one
     * and FAILED_TO_CHANGE_AP_MODE use repeat_count 3, while the other two use 1.
     */
    public static final String AP_MODE_CHANGE_UNLOCKED =
            "{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":0},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":3,\"type\":\"MULTIPLE_FIXED\","
            + "\"colors\":[{\"duration\":500,\"code\":-16711936},{\"duration\":500,\"code\":-1}]}]}";

    /**
     * Differs from AP_MODE_CHANGE_UNLOCKED only in repeat_count 1 and the first color code.
     */
    public static final String AP_MODE_CHANGE_LOCKED =
            "{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":0},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":1,\"type\":\"MULTIPLE_FIXED\","
            + "\"colors\":[{\"duration\":500,\"code\":-65536},{\"duration\":500,\"code\":-1}]}]}";

    /**
     * Matches AP_MODE_CHANGE_LOCKED except for the first color code, which equals the one in
     * AP_MODE_CHANGE_UNLOCKED.
     */
    public static final String AP_MODE_CHANGE_NORMAL =
            "{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":0},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":1,\"type\":\"MULTIPLE_FIXED\","
            + "\"colors\":[{\"duration\":500,\"code\":-16711936},{\"duration\":500,\"code\":-1}]}]}";

    /**
     * Uses repeat_count 3 like AP_MODE_CHANGE_UNLOCKED, but its two color codes match the LED
     * steps of PIN_ENTRY_CANCELED_MK100.
     */
    public static final String FAILED_TO_CHANGE_AP_MODE =
            "{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":0},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":3,\"type\":\"MULTIPLE_FIXED\","
            + "\"colors\":[{\"duration\":500,\"code\":-65536},{\"duration\":500,\"code\":-16777216}]}]}";

    /**
     * Has no %d: the sound is NONE with a null sound_id, yet it has repeat_count 1 and pause 500.
     * LED 1 is MULTIPLE_CONTINUOUS with repeat_count 0 and a 2000-duration first step.
     */
    public static final String AP_IS_UNLOCKED_SSDP =
            "{\"sound\":{\"duration\":0,\"sound_id\":null,\"repeat_count\":1,\"type\":\"NONE\",\"pause\":500},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":0,\"type\":\"MULTIPLE_CONTINUOUS\","
            + "\"colors\":[{\"duration\":2000,\"code\":-16711936},{\"duration\":500,\"code\":-1}]}]}";

    /**
     * Same as AP_IS_UNLOCKED_SSDP except for the first color code, which matches the one
     * AP_MODE_CHANGE_LOCKED uses.
     */
    public static final String AP_IS_LOCKED_SSDP =
            "{\"sound\":{\"duration\":0,\"sound_id\":null,\"repeat_count\":1,\"type\":\"NONE\",\"pause\":500},"
            + "\"leds\":[{\"number\":1,\"repeat_count\":0,\"type\":\"MULTIPLE_CONTINUOUS\","
            + "\"colors\":[{\"duration\":2000,\"code\":-65536},{\"duration\":500,\"code\":-1}]}]}";
 }
