package com.zennenia.tc.misc.mes.debug;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The materials table of the MES telegram editor: it edits the editor's own list in place, and
 * weight and pieces typed as text must be whole numbers.
 */
class MiscMesTypeMaterialTableModelTest {

    @Test
    void editsGoIntoTheSharedListAndBadNumbersLeaveItUnchanged() {
        ArrayList<MiscMesTypeMaterial> materials = new ArrayList<>();
        // The model works on this list itself, so a row appended after construction must show up
        // in the row count.
        MiscMesTypeMaterialTableModel model = new MiscMesTypeMaterialTableModel(materials);
        // the editor's "add" button appends to its list; the table sees the row without a copy
        materials.add(new MiscMesTypeMaterial("", 0, 0));
        assertEquals(1, model.getRowCount());

        model.setValueAt("COAL", 0, 0);
        model.setValueAt("1200", 0, 1);
        model.setValueAt("3", 0, 2);
        assertEquals("COAL", materials.get(0).getType());
        // Weight reads back as an Integer, so the text "1200" was parsed to a whole number when it
        // was set.
        assertEquals(1200, model.getValueAt(0, 1));
        assertEquals(3, materials.get(0).getPieces());

        // "12.5" is not a whole number. The parse fails before the stored weight is changed.
        assertThrows(NumberFormatException.class, () -> model.setValueAt("12.5", 0, 1));
        assertEquals(1200, materials.get(0).getWeight());
    }
}
