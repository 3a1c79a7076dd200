/*
 * Holds one indication action row: a named, prioritized pairing of LED settings and sound
 * settings, keyed by an integer id within the memory id kept by Row. Both constructors end in the
 * full one, which rejects a null name or type. changes lists the column of every field that
 * differs, while equals compares only the fields the current LED and sound types use, so two equal
 * rows can still report changes. isContinuous is worked out from the two types and their repeat
 * counts.
 */
package com.zennenia.tc.param.ind.repos.rows;

import com.zennenia.tc.Common;

import java.util.ArrayList;
import java.util.Objects;

public class IndicationAction extends Row {


    /**
     * Sentinel id for which primaryKey returns PRIMARY_KEY_UNDEFINED instead of a one-element key.
     */
    public static final int ID_CREATED = -1;
    /**
     * Column names that changes reports; COLUMN_ID is declared but changes never adds it, because
     * the id is not compared there.
     */
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_PRIORITY = "PRIORITY";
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


    /**
     * Each constant's toString returns the display text that Common.getStr gives for its own key,
     * not the constant name.
     */
    public enum LedType {

        NONE { public String toString() { return Common.getStr("IndEditTab.ActionsTab.Led.Type.None"); }             },
        FIXED { public String toString() { return Common.getStr("IndEditTab.ActionsTab.Led.Type.Fixed"); }           },
        CONTINUOUS { public String toString() { return Common.getStr("IndEditTab.ActionsTab.Led.Type.Continuous"); } },

        MULTIPLE_FIXED { public String toString() { return Common.getStr("IndEditTab.ActionsTab.Led.Type.MultipleFixed"); }           },
        MULTIPLE_CONTINUOUS { public String toString() { return Common.getStr("IndEditTab.ActionsTab.Led.Type.MultipleContinuous"); } },

    }


    /**
     * Display text comes from Common.getStr, as in LedType.
     */
    public enum SndType {

        NONE { public String toString() { return Common.getStr("IndEditTab.ActionsTab.Snd.Type.None"); }         },
        DIGITAL { public String toString() { return Common.getStr("IndEditTab.ActionsTab.Snd.Type.Digital"); }   },
        DISCRETE { public String toString() { return Common.getStr("IndEditTab.ActionsTab.Snd.Type.Discrete"); } },

    }


    // ~ Вспомогательная информация
    private final int mId;
    private final String mName;
    private final int mPriority;



    // ~ Индикация светодиода
    private final LedType mLedType;
    private final int mLedTime1;
    private final int mLedTime2;
    private final int mLedColor1;
    private final int mLedColor2;
    private final int mLedRepCount;



    // ~ Индикация динамика
    private final SndType mSndType;
    private final int mSndDigTime1;
    private final int mSndDigTime2;
    private final int mSndDigRepCount;
    /**
     * Boxed so it can be null, as the short constructor sets it; comparisons use Objects.equals
     * for that reason.
     */
    private final Long mSndWavMemId;
    private final int mSndWavRepCount;
    private final int mSndWavDelta;



    /**
     * Fills every other setting with fixed defaults: priority 15, both LED and sound types NONE,
     * times of 500, repeat counts of 1, no wave id and a wave delta of 200.
     */
    public IndicationAction(long memoryId, int id, String name) {
        this(memoryId, id, name,
                15,
                LedType.NONE,
                500, 500,
                0xFF000000, 0xFF000000,
                1,
                SndType.NONE,
                500, 500,
                1,
                null,
                1, 200);
    }


    public IndicationAction(
            long memoryId,
            int id, String name,
            int priority,
            LedType ledType,
            int ledTime1, int ledTime2,
            int ledColor1, int ledColor2,
            int ledRepCount,
            SndType sndType,
            int sndDigTime1, int sndDigTime2,
            int sndDigRepCount,
            Long sndWavMemId,
            int sndWavRepCount,
            int sndWavDelta) {

        super(memoryId);

        mId = id;
        // Objects.requireNonNull throws NullPointerException here and for both types, so name,
        // ledType and sndType are never null afterwards.
        mName = Objects.requireNonNull(name);
        mPriority = priority;

        mLedType = Objects.requireNonNull(ledType);
        mLedTime1 = ledTime1;
        mLedTime2 = ledTime2;
        mLedColor1 = ledColor1;
        mLedColor2 = ledColor2;
        mLedRepCount = ledRepCount;

        mSndType = Objects.requireNonNull(sndType);
        mSndDigTime1 = sndDigTime1;
        mSndDigTime2 = sndDigTime2;
        mSndDigRepCount = sndDigRepCount;
        mSndWavMemId = sndWavMemId;
        mSndWavRepCount = sndWavRepCount;
        mSndWavDelta = sndWavDelta;
    }


    @Override
    public Object[] primaryKey() {
        // For example, id -1 gives the shared empty array, while id 7 gives a new array holding 7.
        return mId == ID_CREATED ? PRIMARY_KEY_UNDEFINED : new Object[] { mId };
    }


    @Override
    public Object[] changes(Row comparedRow) {
        ArrayList<Object> result = new ArrayList<>();

        // A row of another type yields no changes rather than an error.
        if (!(comparedRow instanceof IndicationAction)) return new Object[0];

        // Unlike equals, every field is checked whatever the LED and sound types are, so a changed
        // second LED colour is listed even when the LED type is NONE.
        if (!((IndicationAction) comparedRow).mName.equals(mName)) result.add(COLUMN_NAME);
        if (((IndicationAction) comparedRow).mPriority != mPriority) result.add(COLUMN_PRIORITY);
        if (((IndicationAction) comparedRow).mLedType != mLedType) result.add(COLUMN_LED_TYPE);
        if (((IndicationAction) comparedRow).mLedTime1 != mLedTime1) result.add(COLUMN_LED_TIME_1);
        if (((IndicationAction) comparedRow).mLedTime2 != mLedTime2) result.add(COLUMN_LED_TIME_2);
        if (((IndicationAction) comparedRow).mLedColor1 != mLedColor1) result.add(COLUMN_LED_COLOR_1);
        if (((IndicationAction) comparedRow).mLedColor2 != mLedColor2) result.add(COLUMN_LED_COLOR_2);
        if (((IndicationAction) comparedRow).mLedRepCount != mLedRepCount) result.add(COLUMN_LED_REP_COUNT);
        if (((IndicationAction) comparedRow).mSndType != mSndType) result.add(COLUMN_SND_TYPE);
        if (((IndicationAction) comparedRow).mSndDigTime1 != mSndDigTime1) result.add(COLUMN_SND_DIG_TIME_1);
        if (((IndicationAction) comparedRow).mSndDigTime2 != mSndDigTime2) result.add(COLUMN_SND_DIG_TIME_2);
        if (((IndicationAction) comparedRow).mSndDigRepCount != mSndDigRepCount) result.add(COLUMN_SND_DIG_REP_COUNT);
        // Objects.equals treats two nulls as equal, so clearing an already empty wave id is not a
        // change.
        if (!Objects.equals(((IndicationAction) comparedRow).mSndWavMemId, mSndWavMemId)) result.add(COLUMN_SND_WAV_ID);
        if (((IndicationAction) comparedRow).mSndWavRepCount != mSndWavRepCount) result.add(COLUMN_SND_WAV_REP_COUNT);
        if (((IndicationAction) comparedRow).mSndWavDelta != mSndWavDelta) result.add(COLUMN_SND_WAV_DELTA);


        return result.toArray();
    }


    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getPriority() {
        return mPriority;
    }

    public LedType getLedType() {
        return mLedType;
    }

    public int getLedTime1() {
        return mLedTime1;
    }

    public int getLedTime2() {
        return mLedTime2;
    }

    public int getLedColor1() {
        return mLedColor1;
    }

    public int getLedColor2() {
        return mLedColor2;
    }

    public int getLedRepCount() {
        return mLedRepCount;
    }

    public SndType getSndType() {
        return mSndType;
    }

    public int getSndDigTime1() {
        return mSndDigTime1;
    }

    public int getSndDigTime2() {
        return mSndDigTime2;
    }

    public int getSndDigRepCount() {
        return mSndDigRepCount;
    }

    public Long getSndWavMemId() {
        return mSndWavMemId;
    }

    public int getSndWavRepCount() {
        return mSndWavRepCount;
    }

    public int getSndWavDelta() {
        return mSndWavDelta;
    }


    /**
     * True for either continuous LED type, or when the sound mode in use has a repeat count of
     * zero; for example DIGITAL with a digital repeat count of 0 gives true, but a wave repeat
     * count of 0 does not count when the type is DIGITAL.
     */
    public boolean isContinuous() {
        return mLedType == LedType.CONTINUOUS || mLedType == LedType.MULTIPLE_CONTINUOUS ||
                (mSndType == SndType.DIGITAL && mSndDigRepCount == 0) ||
                (mSndType == SndType.DISCRETE && mSndWavRepCount == 0);
    }


    @Override
    public int hashCode() {
        // Hashes only the fields that equals always compares, so equal rows hash alike.
        return Objects.hash(memoryId(), mId, mName);
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;

        if (!(obj instanceof IndicationAction)) return false;

        // The memory id and the id are compared before anything else, so rows in different
        // memories are never equal.
        if (((IndicationAction) obj).memoryId() != memoryId()) return false;
        if (((IndicationAction) obj).mId != mId) return false;
        if (!((IndicationAction) obj).mName.equals(mName)) return false;
        if (((IndicationAction) obj).mPriority != mPriority) return false;
        if (((IndicationAction) obj).mLedType != mLedType) return false;

        // Cases fall through on purpose: MULTIPLE_FIXED checks repeat count, time 2, colour 2,
        // time 1 and colour 1; MULTIPLE_CONTINUOUS checks the last four; FIXED checks time 1 and
        // colour 1; CONTINUOUS checks colour 1 only; NONE checks no LED field.
        switch (mLedType) {
            case MULTIPLE_FIXED:
                if (mLedRepCount != ((IndicationAction) obj).mLedRepCount) return false;
            case MULTIPLE_CONTINUOUS:
                if (mLedTime2 != ((IndicationAction) obj).mLedTime2) return false;
                if (mLedColor2 != ((IndicationAction) obj).mLedColor2) return false;
            case FIXED:
                if (mLedTime1 != ((IndicationAction) obj).mLedTime1) return false;
            case CONTINUOUS:
                if (mLedColor1 != ((IndicationAction) obj).mLedColor1) return false;
            case NONE: ;
        }

        // The sound type must match before its fields are compared, so each switch below reads the
        // same fields on both rows.
        if (((IndicationAction) obj).mSndType != mSndType) return false;

        switch (mSndType) {
            case DIGITAL:
                if (mSndDigTime1 != ((IndicationAction) obj).mSndDigTime1) return false;
                if (mSndDigTime2 != ((IndicationAction) obj).mSndDigTime2) return false;
                if (mSndDigRepCount != ((IndicationAction) obj).mSndDigRepCount) return false;
                break;
            case DISCRETE:
                if (!Objects.equals(((IndicationAction) obj).mSndWavMemId, mSndWavMemId)) return false;
                if (((IndicationAction) obj).mSndWavRepCount != mSndWavRepCount) return false;
                // The delta counts only when the wave repeats more than once or without end; for a
                // repeat count of 1, rows that differ only in delta are equal.
                if ((mSndWavRepCount == 0 || mSndWavRepCount > 1) && ((IndicationAction) obj).mSndWavDelta != mSndWavDelta) return false;
            // DISCRETE falls into this empty case, so no other sound field is compared after it.
            case NONE: ;
        }

        return true;
    }


    @Override
    public String toString() {
        // For example, a row named Alarm with priority 15 shows as "Alarm (15)".
        return mName + " (" + mPriority + ")";
    }

}
