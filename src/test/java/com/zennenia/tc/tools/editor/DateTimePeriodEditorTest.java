package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Main;
import com.zennenia.tc.SwingSearch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The begin and end of a period with validation on: the listeners see the period once it is
 * corrected. Runs without a display, the server or the database.
 */
class DateTimePeriodEditorTest {

    @Test
    void listenersSeeTheEndDraggedAlongWhenTheBeginMovesPastIt() {
        Main.setPickerFormats();
        DateTimePeriodEditor editor = new DateTimePeriodEditor(true, true);
        List<Boolean> seenValid = new ArrayList<>();
        editor.addEntityListener(p -> seenValid.add(!p.beginDateTime.after(p.endDateTime)));

        Calendar dayAfterTomorrow = Calendar.getInstance();
        dayAfterTomorrow.add(Calendar.DAY_OF_MONTH, 2);
        // the begin chooser is the first one
        SwingSearch.find(editor, DateTimeChooser.class).setData(dayAfterTomorrow);

        assertEquals(List.of(true), seenValid);
    }
}
