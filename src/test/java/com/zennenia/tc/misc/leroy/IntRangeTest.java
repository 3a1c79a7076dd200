/*
 * Crosses a 0 to 100 range with two overlapping ranges, expecting one merged range while the input
 * objects keep their right ends.
 */
package com.zennenia.tc.misc.leroy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Intersection of minute ranges, as the Leroy reports take it of a shift's working time.
 */
class IntRangeTest {

    @Test
    void crossOfOverlappingRangesLeavesTheCallersRangesUnchanged() {
        IntRange early = new IntRange(0, 10);
        IntRange late = new IntRange(5, 20);
        List<IntRange> shift = new ArrayList<>(List.of(late, early));

        Collection<IntRange> crossed = IntRange.cross(new IntRange(0, 100), shift);

        assertEquals("[00:00-00:20]", IntRange.toHHMMString(crossed));
        assertEquals(10, early.right);
        assertEquals(20, late.right);
        // 27 is what counting both ends gives: 11 minutes for 0 to 10 plus 16 for 5 to 20.
        assertEquals(27, IntRange.getSumLength(shift));
    }
}
