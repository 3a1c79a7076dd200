/*
 * Implemented by components that report the currently chosen Wiegand mode.
 */
package com.zennenia.tc.param.mifare;

import com.dralevel.reader.pcsc.WiegandMode;

public interface MifareWiegandModeProvider {
    WiegandMode getMifareWiegandMode();
}
