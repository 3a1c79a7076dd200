package com.zennenia.tc.db.orm.entities;

import org.junit.jupiter.api.Test;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Whether a rule's period overlaps a requested period (the rule lists of the tabs filter by it).
 */
class AccessRuleOverviewTest {

    private static Date day(int d) {
        // The deprecated Date constructor takes the year minus 1900 and a month counted from 0;
        // only the day varies.
        return new Date(2024 - 1900, 0, d);
    }

    private static AccessRuleOverview rule(int from, int to, int powerIdx) {
        AccessRuleOverview rule = new AccessRuleOverview(1, 0, "r");
        rule.setStartDate(day(from));
        rule.setEndDate(day(to));
        rule.setPowerIdx(powerIdx);
        return rule;
    }

    @Test
    void overlapCoversTouchingInsideAndAroundPeriods() {
        AccessRuleOverview rule = rule(5, 10, 12);
        // Periods that only touch an end day still count as overlapping, so both ends are
        // inclusive.
        assertTrue(rule.intersec(day(1), day(5)));
        assertTrue(rule.intersec(day(10), day(20)));
        assertTrue(rule.intersec(day(6), day(7)));
        assertTrue(rule.intersec(day(1), day(20)));
        assertFalse(rule.intersec(day(11), day(20)));
        assertFalse(rule.intersec(day(1), day(4)));
    }

    @Test
    void reversedOrMissingPeriodNeverOverlapsButPowerIndex15Always() {
        // A request period that ends before it starts never overlaps.
        assertFalse(rule(5, 10, 12).intersec(day(8), day(6)));
        // A rule whose end comes before its start never overlaps either.
        assertFalse(rule(10, 5, 12).intersec(day(1), day(20)));
        // Power index 15 does not make a missing start overlap.
        assertFalse(rule(5, 10, 15).intersec(null, day(20)));
        // With power index 15, a period that lies outside the rule's dates still overlaps.
        assertTrue(rule(5, 10, 15).intersec(day(11), day(20)));
    }
}
