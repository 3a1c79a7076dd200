package com.zennenia.tc.param.monitoringparam;

import com.zennenia.tc.param.monitoringparam.editor.NotShowEmployeeEditor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The evacuation report interval of the monitoring settings: the seconds loaded into its editor
 * read back unchanged, whichever unit the editor shows them in.
 */
class EvacReportIntervalTest {

    @Test
    void storedSecondsReadBackInAnyUnit() throws Exception {
        NotShowEmployeeEditor editor = new NotShowEmployeeEditor();
        // 7200 s is whole hours, 300 s whole minutes and 90 s neither; each must read back as the
        // same seconds.
        for (int seconds : new int[]{7200, 300, 90}) {
            editor.setData(seconds);
            assertEquals(seconds, editor.getData());
        }
    }
}
