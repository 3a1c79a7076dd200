package com.zennenia.tc.tools;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Page sizes as the floor editor reads and shows them: lengths in metres, typed with a unit.
 */
class MetricToolsTest
{
    @Test
    void typedPageSizeMatchesTheStandardSizeExactly()
    {
        // FloorEditDialog recognises a predefined page size by == on the doubles.
        assertEquals(MetricTools.StandartSize.A4.getWidth(), MetricTools.stringToValue("210 mm", MetricTools.Unit.M));
        assertEquals(MetricTools.StandartSize.A4.getHeight(), MetricTools.stringToValue("29,7cm", MetricTools.Unit.M));
        assertEquals(MetricTools.StandartSize.A4.getWidth(), MetricTools.stringToValue("210", MetricTools.Unit.MM));
    }

    @Test
    void valueIsShownInTheGivenUnitOrOneChosenBySize()
    {
        assertEquals("210 mm", MetricTools.valueToString(0.21, MetricTools.Unit.MM));
        assertEquals("21 cm", MetricTools.valueToString(0.21, null));
        assertEquals("1.5 m", MetricTools.valueToString(1.5, null));
        assertEquals(0.21, MetricTools.stringToValue(MetricTools.valueToString(0.21, null), MetricTools.Unit.M));
    }

    @Test
    void textThatIsNoLengthIsRejected()
    {
        assertThrows(IllegalArgumentException.class, () -> MetricTools.stringToValue("210 inch", MetricTools.Unit.MM));
        assertThrows(IllegalArgumentException.class, () -> MetricTools.stringToValue("mm", MetricTools.Unit.MM));
    }
}
