package com.zennenia.tc.tools;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The value lists that the repositories splice into their SQL after IN / NOT IN.
 */
class SqlUtilsTest
{
    @Test
    void idsAndMappedValuesBecomeAParenthesisedList()
    {
        assertEquals("DELETE FROM EVACTIONEMP WHERE EMP IN (3,1,2)",
                "DELETE FROM EVACTIONEMP WHERE EMP IN " + SqlUtils.toIdString(List.of(3, 1, 2)));
        // The form DeviceRepository uses for serial numbers: the mapper quotes each value itself.
        assertEquals("('A1','B''2')",
                SqlUtils.toIdString(new LinkedHashSet<>(List.of("A1", "B'2")), s -> "'" + s.replace("'", "''") + "'"));
    }

    @Test
    void stringsAreQuotedWithTheirQuotesDoubled()
    {
        assertEquals("('Who was where','O''Brien''s log')",
                SqlUtils.toStringOfStrings(List.of("Who was where", "O'Brien's log")));
    }

    @Test
    void emptyCollectionGivesAnEmptyListThatCallersMustNotSend()
    {
        assertEquals("()", SqlUtils.toIdString(List.of()));
    }
}
