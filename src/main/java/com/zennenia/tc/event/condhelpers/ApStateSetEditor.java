package com.zennenia.tc.event.condhelpers;

/**
 * Edits the set of AP state changes a condition reacts to (PARAM1 of an ON_APSTATECHA condition):
 * bit 1 = change to offline, bit 2 = change to online.
 */
public class ApStateSetEditor extends TwoEventSetEditor
{
    public ApStateSetEditor()
    {
        // The labels follow the bit order above: offline first, then online.
        super("ApStateSetEditor.Events", "ApStateSetEditor.ToOffline", "ApStateSetEditor.ToOnline");
    }
}
