/*
 * Lets the dialog set the inherited emission timeout through a constructor.
 */
package com.zennenia.tc.mr;

import com.dralevel.reader.pcsc.hce.HceEmissionTask;

abstract class HceEmissionTaskWithTimeout extends HceEmissionTask{
    HceEmissionTaskWithTimeout(long timeout) {
        this.timeout = timeout;
    }
}
