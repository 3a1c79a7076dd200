/*
 * Row for an indication action: a name, a list of LED settings, a sound setting, a read-only flag
 * and an ActionType. Flat getters expose the first LED and the sound as the column values listed
 * at the end, and changes compares those values column by column. equals compares only the
 * settings that the current LED type and sound type use, so two actions that differ in an unused
 * field still count as equal. The digital and WAV repeat counts both read repeatCount, and the
 * second digital time and the WAV delta both read pause.
 */
package com.zennenia.tc.param.ind.repos.rows.indicationaction;

import com.zennenia.tc.param.ind.repos.rows.Row;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

@Getter
public class IndicationAction extends Row {

    public static final int ID_CREATED = -1;

    private final int id;
    private final String name;
    private final List<IndicationActionLed> leds;
    private final IndicationActionSound sound;
    private final boolean isReadOnly;
    private final ActionType type;


    public IndicationAction(long memoryId, int id, String name, ActionType type) {
        // Builds a placeholder action with one LED numbered 1 of type NONE, two black colors of
        // 500 each and a repeat count of 1. Its sound is NONE with duration 500, pause 200, repeat
        // count 1 and sound id ID_CREATED, and the action is writable.
        this(memoryId, id, name, Collections.singletonList(new IndicationActionLed(
                1, IndicationActionLed.LedType.NONE, Arrays.asList(
                new IndicationActionLed.LedColor(Color.BLACK.getRGB(), 500),
                new IndicationActionLed.LedColor(Color.BLACK.getRGB(), 500)), 1)),
                new IndicationActionSound(
                        IndicationActionSound.SndType.NONE, 500, 200, 1, ID_CREATED),
                false, type);
    }

    public IndicationAction(long memoryId, int id, String name, List<IndicationActionLed> led,
                            IndicationActionSound sound, boolean isReadOnly, ActionType type) {
        super(memoryId);
        this.id = id;
        this.name = Objects.requireNonNull(name);
        // The list is kept as passed; the LED getters below need it to hold at least one LED whose
        // colors list has at least two entries.
        this.leds = led;
        this.sound = sound;
        this.isReadOnly = isReadOnly;
        this.type = type;
    }


    @Override
    public Object[] primaryKey() {
        return id == ID_CREATED ? PRIMARY_KEY_UNDEFINED : new Object[]{id};
    }

    @Override
    public Object[] changes(Row compared) {
        ArrayList<Object> changes = new ArrayList<>();

        if (!(compared instanceof IndicationAction))
            return new Object[0];

        if (!((IndicationAction) compared).name.equals(name))
            changes.add(COLUMN_NAME);
        // Every column goes through the flat getters, so only the first LED is inspected. Because
        // both repeat counts read one field, a changed repeatCount adds both SND_DIG_REP_COUNT and
        // SND_WAV_REP_COUNT; a changed pause likewise adds both SND_DIG_TIME_2 and SND_WAV_DELTA.
        if (((IndicationAction) compared).getLedType() != getLedType())
            changes.add(COLUMN_LED_TYPE);
        if (((IndicationAction) compared).getLedTime1() != getLedTime1())
            changes.add(COLUMN_LED_TIME_1);
        if (((IndicationAction) compared).getLedTime2() != getLedTime2())
            changes.add(COLUMN_LED_TIME_2);
        if (((IndicationAction) compared).getLedColor1() != getLedColor1())
            changes.add(COLUMN_LED_COLOR_1);
        if (((IndicationAction) compared).getLedColor2() != getLedColor2())
            changes.add(COLUMN_LED_COLOR_2);
        if (((IndicationAction) compared).getLedRepCount() != getLedRepCount())
            changes.add(COLUMN_LED_REP_COUNT);
        if (((IndicationAction) compared).getSndType() != getSndType())
            changes.add(COLUMN_SND_TYPE);
        if (((IndicationAction) compared).getSndDigTime1() != getSndDigTime1())
            changes.add(COLUMN_SND_DIG_TIME_1);
        if (((IndicationAction) compared).getSndDigTime2() != getSndDigTime2())
            changes.add(COLUMN_SND_DIG_TIME_2);
        if (((IndicationAction) compared).getSndDigRepCount() != getSndDigRepCount())
            changes.add(COLUMN_SND_DIG_REP_COUNT);
        if (((IndicationAction) compared).getSndWavMemId() != getSndWavMemId())
            changes.add(COLUMN_SND_WAV_ID);
        if (((IndicationAction) compared).getSndWavRepCount() != getSndWavRepCount())
            changes.add(COLUMN_SND_WAV_REP_COUNT);
        if (((IndicationAction) compared).getSndWavDelta() != getSndWavDelta())
            changes.add(COLUMN_SND_WAV_DELTA);

        return changes.toArray();
    }

    public IndicationActionLed.LedType getLedType() { return getFirstLed().getType(); }

    public int getLedTime1() { return getFirstLed().getColors().get(0).getDuration(); }

    public int getLedTime2() { return getFirstLed().getColors().get(1).getDuration(); }

    public int getLedColor1() { return getFirstLed().getColors().get(0).getCode(); }

    public int getLedColor2() { return getFirstLed().getColors().get(1).getCode(); }

    public int getLedRepCount() { return getFirstLed().getRepeatCount(); }

    public IndicationActionSound.SndType getSndType() { return getSound().getType(); }

    public int getSndDigTime1() { return getSound().getDuration(); }

    public int getSndDigTime2() { return getSound().getPause(); }

    public int getSndDigRepCount() { return getSound().getRepeatCount(); }

    /**
     * A null sound id maps to -1, the same value as ID_CREATED, so an unset id and the placeholder
     * id compare equal.
     */
    public long getSndWavMemId() { return getSound().getSoundId() == null ? -1 : getSound().getSoundId(); }

    public int getSndWavRepCount() { return getSound().getRepeatCount(); }

    public int getSndWavDelta() { return getSound().getPause(); }

    /**
     * Every LED getter above goes through this, so an empty leds list makes them all throw.
     */
    public IndicationActionLed getFirstLed() { return leds.get(0); }

    public boolean isContinuous() {
        // True when the LED type is CONTINUOUS or MULTIPLE_CONTINUOUS, or when either sound kind
        // has a repeat count of 0. A FIXED LED with a DIGITAL sound repeating 0 times therefore
        // counts as continuous.
        return getLedType() == IndicationActionLed.LedType.CONTINUOUS
                || getLedType() == IndicationActionLed.LedType.MULTIPLE_CONTINUOUS
                || (getSndType() == IndicationActionSound.SndType.DIGITAL && getSndDigRepCount() == 0)
                || (getSndType() == IndicationActionSound.SndType.DISCRETE && getSndWavRepCount() == 0);
    }

    @Override
    public int hashCode() {
        // Hashes only the fields that equals always compares, so equal rows hash alike.
        return Objects.hash(memoryId(), id, name);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null)
            return false;

        if (this == obj)
            return true;

        if (! (obj instanceof IndicationAction))
            return false;

        if (((IndicationAction) obj).memoryId() != memoryId())
            return false;

        if (((IndicationAction) obj).getId() != getId())
            return false;

        if (!((IndicationAction) obj).getName().equals(getName()))
            return false;

        if (((IndicationAction) obj).getLedType() != getLedType())
            return false;

        // Cases have no break, so each type also runs the checks of the cases below it:
        // MULTIPLE_FIXED checks repeat count, time 2, color 2, time 1 and color 1, and
        // MULTIPLE_CONTINUOUS starts at time 2. FIXED starts at time 1, CONTINUOUS checks color 1
        // alone, and NONE checks nothing.
        switch (getLedType()) {
            case MULTIPLE_FIXED:
                if (getLedRepCount() != ((IndicationAction) obj).getLedRepCount())
                    return false;
            case MULTIPLE_CONTINUOUS:
                if (getLedTime2() != ((IndicationAction) obj).getLedTime2())
                    return false;
                if (getLedColor2() != ((IndicationAction) obj).getLedColor2())
                    return false;
            case FIXED:
                if (getLedTime1() != ((IndicationAction) obj).getLedTime1())
                    return false;
            case CONTINUOUS:
                if (getLedColor1() != ((IndicationAction) obj).getLedColor1())
                    return false;
            default:
                break;
        }

        if (((IndicationAction) obj).getSndType() != getSndType())
            return false;

        // A NONE sound compares no sound settings beyond the type check above.
        switch (getSndType()) {
            case DIGITAL:
                if (getSndDigTime1() != ((IndicationAction) obj).getSndDigTime1())
                    return false;
                if (getSndDigTime2() != ((IndicationAction) obj).getSndDigTime2())
                    return false;
                if (getSndDigRepCount() != ((IndicationAction) obj).getSndDigRepCount())
                    return false;
                break;
            case DISCRETE:
                if (getSndWavMemId() != ((IndicationAction) obj).getSndWavMemId())
                    return false;
                // With a repeat count of 1 on both sides, pauses of 100 and 300 still compare
                // equal; with a count of 0 or 3 they must match.
                if (((IndicationAction) obj).getSndWavRepCount() != getSndWavRepCount())
                    return false;
                // the delay between repeats only matters when the sound repeats
                if ((getSndWavRepCount() == 0 || getSndWavRepCount() > 1)
                        && ((IndicationAction) obj).getSndWavDelta() != getSndWavDelta())
                    return false;
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public String toString() {
        return name;
    }



    public enum ActionType {
        SIGUR_READER,
        OSDP,
    }

    /**
     * Column names returned by changes; it never reports ID, READONLY or TYPE.
     */
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_LED_TYPE = "LED_TYPE";
    public static final String COLUMN_LED_TIME_1 = "LED_L1";
    public static final String COLUMN_LED_TIME_2 = "LED_L2";
    public static final String COLUMN_LED_COLOR_1 = "LED_C1";
    public static final String COLUMN_LED_COLOR_2 = "LED_C2";
    public static final String COLUMN_LED_REP_COUNT = "LED_REP_COUNT";
    public static final String COLUMN_SND_TYPE = "SND_TYPE";
    public static final String COLUMN_SND_DIG_TIME_1 = "SND_DIG_L1";
    public static final String COLUMN_SND_DIG_TIME_2 = "SND_DIG_L2";
    public static final String COLUMN_SND_DIG_REP_COUNT = "SND_DIG_REP_COUNT";
    public static final String COLUMN_SND_WAV_ID = "SND_WAV_ID";
    public static final String COLUMN_SND_WAV_REP_COUNT = "SND_WAV_REP_COUNT";
    public static final String COLUMN_SND_WAV_DELTA = "SND_WAV_REP_DELTA";
    public static final String COLUMN_READONLY = "READONLY";
    public static final String COLUMN_TYPE = "TYPE";

}
