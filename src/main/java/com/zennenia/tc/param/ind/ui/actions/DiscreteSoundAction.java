/*
 * Holds one sound action setting: the sound (null for none), whether it plays continuously, a
 * repetition count that DiscreteSoundActionPanel writes as 0 when continuous, and the gap in
 * milliseconds.
 */
package com.zennenia.tc.param.ind.ui.actions;

import com.zennenia.tc.param.ind.repos.rows.IndicationSound;

public class DiscreteSoundAction {
    public IndicationSound indicationSound;
    public boolean continuously;
    public int repeatCount;
    public int deltaMilliseconds;

    public DiscreteSoundAction(
            IndicationSound indicationSound,
            boolean continuously,
            int repeatCount,
            int deltaMilliseconds
    ) {
        this.indicationSound = indicationSound;
        this.continuously = continuously;
        this.repeatCount = repeatCount;
        this.deltaMilliseconds = deltaMilliseconds;
    }
}
