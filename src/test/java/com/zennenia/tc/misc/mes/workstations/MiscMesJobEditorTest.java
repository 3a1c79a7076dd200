package com.zennenia.tc.misc.mes.workstations;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The act editors of a job are shown in date order, the latest one expanded.
 */
class MiscMesJobEditorTest {

    @Test
    void actsWithTheSameTimestampAreAllShown() {
        List<MiscMesJobEditor.MiscMesEditor> shown = new ArrayList<>();
        // The overrides skip job loading and UI refreshes. addEditor only records which editors
        // would be shown.
        MiscMesJobEditor editor = new MiscMesJobEditor() {
            @Override
            public void setJob(MiscMesJob dataSource) {
            }

            @Override
            protected void update() {
            }

            @Override
            protected void addEditor(MiscMesEditor e, boolean isExpanded) {
                shown.add(e);
            }
        };
        // Both acts get the same date, so ordering by date alone must not drop either editor as a
        // duplicate.
        Date sameSecond = new Date(1_700_000_000_000L);
        // a tare act and a load act recorded at the same second
        editor.actEditors.put(new MiscMesJobEditor.MiscMesEditor("Tare"), sameSecond);
        editor.actEditors.put(new MiscMesJobEditor.MiscMesEditor("Load"), sameSecond);

        editor.addActEditors();

        assertEquals(2, shown.size());
    }
}
