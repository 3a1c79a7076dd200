package com.zennenia.tc.event.condhelpers;

/**
 * Edits the set of fire alarm events a condition reacts to (PARAM2 of an ON_FIREALARM condition):
 * bit 1 = alarm start, bit 2 = alarm end.
 */
public class FireAlarmSetEditor extends TwoEventSetEditor
{
    public FireAlarmSetEditor()
    {
        // The labels follow the bit order above: alarm start first, then alarm end.
        super("FireAlarmSetEditor.Events", "FireAlarmSetEditor.StartAlarm", "FireAlarmSetEditor.FinishAlarm");
    }
}
