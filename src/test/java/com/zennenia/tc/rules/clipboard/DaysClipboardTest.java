package com.zennenia.tc.rules.clipboard;

import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import org.junit.jupiter.api.Test;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Copy and paste of day schedules on the rules tab: the shortcuts of a days table reach the tab
 * as copy/paste requests, and the copied schedules do not follow later edits of the originals.
 */
class DaysClipboardTest {

    @Test
    void shortcutsOfTheDaysTableReachTheListener() {
        List<String> calls = new ArrayList<>();
        JTable table = new JTable();
        DaysClipboard clipboard = new DaysClipboard(table, new DaysClipboardListener() {
            @Override
            public void onCopy() {
                calls.add("copy");
            }

            @Override
            public void onPaste() {
                calls.add("paste");
            }
        });

        // The listener is chosen by the action command string "Copy" or "Paste".
        clipboard.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "Copy"));
        clipboard.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "Paste"));
        // A "Cut" command reaches neither callback.
        clipboard.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "Cut"));

        assertEquals(List.of("copy", "paste"), calls);
        // the popup menu of the table offers the same two commands
        assertEquals(2, table.getComponentPopupMenu().getComponentCount());
    }

    @Test
    void copiedDaysAreSnapshotsAndDropWhenAnotherOwnerTakesTheClipboard() throws Exception {
        DayRule day = new DayRule();
        day.getIn().add(new DayTimeRange("08:00", "17:59"));
        Vector<DayRule> days = new Vector<>();
        days.add(day);

        TransferableDayRule copied = new TransferableDayRule(days);
        // The original is emptied after copying. The pasted day must still hold the interval, so
        // the copy cannot share the original's lists.
        day.getIn().clear();

        assertTrue(copied.isDataFlavorSupported(TransferableDayRule.vectorDayRule));
        Vector<DayRule> pasted = copied.getTransferData(TransferableDayRule.vectorDayRule);
        assertEquals(1, pasted.size());
        assertEquals(List.of(new DayTimeRange("08:00", "17:59")), pasted.get(0).getIn());
        // This checks identity, not equality: the pasted day is a different object.
        assertFalse(pasted.get(0) == day);

        // After losing ownership the transferable gives null instead of the old days.
        copied.lostOwnership(null, null);
        assertNull(copied.getTransferData(TransferableDayRule.vectorDayRule));
    }
}
